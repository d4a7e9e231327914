package com.velrazo.croberts.mantis.model.holster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** The holster drill: E packets from a DFMX go through DataPipeV2 into native-lib and back to the listeners. */
@RunWith(RobolectricTestRunner.class)
public class HolsterControllerTest implements HolsterController.HolsterListener {
    private static final int G = 2048;      // raw counts per g at the pipe's 16 g range
    private static final int DPS = 16;      // about the raw counts per degree per second at 2000 deg/s
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> meters = new ArrayList<>();
    private final List<RecoilShot> draws = new ArrayList<>();
    private boolean bypassed;
    private int gunType;
    private Drill drill;
    private int packetIndex;

    @Before
    public void holsterDrillRecordingOnADfmx() {
        DataController dc = DataController.getInstance();
        dc.context = RuntimeEnvironment.getApplication();
        bypassed = AppConfig.calibrationBypassed;
        gunType = ShooterSettings.getInstance().getGunType();
        drill = dc.drill;
        AppConfig.calibrationBypassed = true;
        MantisDevice.connect(new MantisDevice(null, -50, "DFMX"));
        ShooterSettings.getInstance().setGunType(0);
        dc.drill = Drill.findById(34);
        dc.startRecording();
        dc.setMarkOpen(true);                   // the holster prompt, as HolsterDrawFragment.onSessionStarted
        HolsterController.getInstance().addListener(this);
    }

    @After
    public void stop() {
        HolsterController.getInstance().removeListener(this);
        DataController.getInstance().recording = false;
        DataController.getInstance().drill = drill;
        MantisDevice.connect(new MantisDevice(null, 0, ""));
        ShooterSettings.getInstance().setGunType(gunType);
        AppConfig.calibrationBypassed = bypassed;
        Calibrator.getInstance().resetState();
    }

    /** An E packet of six equal samples (raw counts, in the packet's Y, X, Z order) as the sensor sends it. */
    public static byte[] ePacket(int index, int ay, int az, int gx) {
        ByteBuffer packet = ByteBuffer.allocate(75).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 'E').put((byte) index);
        for (int i = 0; i < 6; i++) {
            packet.putShort((short) 0).putShort((short) gx).putShort((short) 0)
                    .putShort((short) ay).putShort((short) 0).putShort((short) az);
        }
        return packet.array();
    }

    private void packets(int count, int ay, int az, int gx) {
        for (int n = 0; n < count; n++) {
            DataPipe.getInstance().parsePacket(ePacket(packetIndex++, ay, az, gx));
        }
    }

    /** The sensor's Y reads +1 g with the muzzle down, as DataPipeV2.isHolsterStill takes it. */
    private void holster() {
        packets(2, 0, G, 0);                    // lying flat, out of the holster
        states.clear();
        meters.clear();
        packets(17, G, 0, 0);                   // still, pointing down: 102 samples
    }

    /** A smooth draw (no jolt the shot detector would take for a shot), first moving 24 samples in. */
    private void draw() {
        packets(4, G, 0, 0);                    // reaction: 24 samples
        packets(2, G, 0, 60 * DPS);             // hand on the grip: 12 samples
        packets(6, G * 6 / 5, 0, 60 * DPS);     // lifted out: 36 samples
        for (int angle = 0; angle <= 90; angle += 15) {  // muzzle up to level, 15 degrees a packet
            double a = Math.toRadians(angle);
            packets(1, (int) (G * Math.cos(a)), (int) (G * Math.sin(a)), 400 * DPS);
        }
        packets(4, 0, G, 100 * DPS);            // swinging onto the target: 24 samples
        packets(20, 0, G, 0);                   // steady on the target
    }

    private void shoot() {
        DataPipe.getInstance().forceDetect = true;
        packets(1, 0, G, 0);
    }

    @Test
    public void drawFromTheSignalIsTimedInItsPhasesOntoTheShot() {
        holster();
        assertEquals(List.of(1), states);
        List<Integer> filling = new ArrayList<>();
        for (int p = 1; p <= 100; p++) filling.add(p);
        assertEquals("the meter fills in 0.5 s, 100 meaning full", filling, meters);

        DataController.getInstance().setMarkOpen(false);   // the beep, as HolsterDrawFragment.beginHolsterRound
        int mark = DataPipe.getInstance().getTotalSamples();
        HolsterController.getInstance().beginHolsterDrawTimer(mark);
        draw();
        assertEquals("the gun left the holster", List.of(1, 0), states);
        assertEquals(0, (int) meters.get(meters.size() - 1));
        shoot();

        assertEquals(1, draws.size());
        RecoilShot shot = draws.get(0);
        assertSame(DataController.getInstance().session.getLastShot(), shot);
        int horizontal = mark + 102;            // the 75 degree packet
        assertEquals(0.12f, shot.gripTime, 1e-4);
        assertEquals(0.36f, shot.holsterPullTime, 1e-4);    // to the 60 degree packet
        assertEquals(0.03f, shot.horizontalTime, 1e-4);
        assertEquals(0.18f, shot.holsterTargetTime, 1e-4);
        assertTrue(shot.flags > horizontal + 36);
        assertEquals((shot.flags - horizontal) / 200f, shot.horizontalToShotTime, 1e-4);
        assertEquals((shot.flags - mark) / 200f, shot.holsterTotalTime, 1e-4);
        assertEquals(shot.holsterTotalTime, shot.split, 0);
        assertEquals(List.of(shot), HolsterController.getInstance().getShots());

        shoot();                                // a second shot needs a new signal
        assertEquals(1, draws.size());
    }

    @Test
    public void shotBeforeTheSignalReportsNoDraw() {
        holster();
        DataController.getInstance().setMarkOpen(false);   // the round begins, the beep still playing
        draw();
        shoot();

        assertEquals(0, draws.size());
        RecoilShot shot = (RecoilShot) DataController.getInstance().session.getLastShot();
        assertEquals(0, shot.holsterTotalTime, 0);
        assertTrue(HolsterController.getInstance().getShots().isEmpty());
    }

    @Override
    public void onState(int state) {
        states.add(state);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onMeter(int percent) {
        meters.add(percent);
    }

    @Override
    public void onShot(RecoilShot shot) {
        draws.add(shot);
    }
}
