package com.velrazo.croberts.mantis.model.shotgun;

import static org.junit.Assert.assertEquals;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.shotgun.AggregateHeatChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Recorded shotgun shots analysed as the train screens show them after each recoil update. */
@RunWith(RobolectricTestRunner.class)
public class ShotAnalyzerTest {
    /**
     * A shot as HDataPipe slices it (400 Hz, the shot 800 samples in): the gun held low, mounted
     * (y falls 10), swung to swingX (first the wrong way to dip, when dip is not 0), fired at
     * sample 800, then the recoil kicks y up by 5.
     */
    private static ShotgunShot record(float swingX, float dip, float split) {
        ShotgunShot shot = new ShotgunShot();
        shot.pitch = new ArrayList<>();
        shot.yaw = new ArrayList<>();
        int swingStart = dip == 0 ? 500 : 560;
        for (int i = 0; i < 1200; i++) {
            float x = 0;
            float y = 0;
            if (i < 300) {
                y = 10;
            } else if (i < 500) {
                y = 10 - (i - 300) / 20f;
            } else if (i < swingStart) {
                x = dip * (i - 500) / 60f;
            } else if (i < 800) {
                x = dip + (swingX - dip) * (i - swingStart) / (800f - swingStart);
            } else {
                x = swingX;
                y = i < 840 ? (i - 800) / 8f : Math.max(0, 5 - (i - 840) / 20f);
            }
            shot.pitch.add(y);
            shot.yaw.add(x);
        }
        shot.shotIndex = 800;
        shot.sampleRate = 400;
        shot.split = split;
        return shot;
    }

    @After
    public void tearDown() {
        DataController.getInstance().session = new ShotgunSession();
    }

    @Test
    public void lowGunShotsGetTheirStationLetterTimesFaultsAndVelocity() {
        DataController dc = DataController.getInstance();
        dc.context = RuntimeEnvironment.getApplication();
        ShotgunSettings.getInstance().setSport(5); // low gun: the shooter mounts for each target
        ShotgunSettings.getInstance().setShotgunPosition(3);
        ShotgunSession session = new ShotgunSession();
        dc.session = session;
        ShotgunController controller = ShotgunController.getInstance();
        controller.loadSession(session); // ShotgunTrainFragment.onResume: the training session

        // Each recoil update: ShotgunTrainFragment hands the session to the controller.
        session.addShot(record(15, 0, 0));
        controller.setSession(session);
        ShotgunShot clean = controller.history.lastShot();
        session.addShot(record(-15, 1.5f, 5)); // dips right before swinging left
        controller.setSession(session);
        ShotgunShot faulty = controller.history.lastShot();

        assertEquals(2, controller.history.getSets().size()); // a 5 s split starts a new target
        assertEquals(2, faulty.number);
        assertEquals("3R", clean.getPositionLabel()); // swung right
        assertEquals("", clean.getEventSummary());
        assertEquals("3L", faulty.getPositionLabel());
        assertEquals("WRONG DIRECTION", faulty.getEventSummary());
        assertEquals(0.51f, faulty.mountTime, 1e-4f);
        assertEquals("1.25", faulty.getFormattedTotal()); // mount, lock-on and shot times

        // The compare screen's velocity chart of the first shots (AggregateFragment).
        AggregateHeatChartView chart = new AggregateHeatChartView(dc.context, null);
        for (ShotgunSet set : controller.history.getSets()) {
            chart.addMatchingPoints(set);
        }
        chart.clearTraces();
        assertEquals(clean.physics.samples.size() - 1, chart.traceBuilder.getPointCount()); // a speed per step
        assertEquals(0.5f, chart.traceBuilder.getMaxVelocity(), 1e-4f); // the recoil kick
    }
}
