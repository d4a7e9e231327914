/*
 * Walks a firmware update from the confirm screen through DFUActivity, with an X10 connected at a
 * fixed Bluetooth address. Setup puts the X10 model and a remote device from the application's
 * Bluetooth adapter on the MantisConnector singleton, and teardown clears both so later tests see
 * no device. The test checks the service intent that DFUActivity starts. It then sends progress
 * broadcasts of the kind DfuBaseService sends, through LocalBroadcastManager. It ends by handing
 * the activity result back to the confirm screen.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DFUService;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The firmware update: confirm, then DFUActivity hands the package to the Nordic DFU service and follows its progress. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    /**
     * Shared by the connected device and each progress broadcast, so the service intent and the
     * broadcasts name the same device.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:10";

    @Before
    public void connectedX10() {
        Context app = RuntimeEnvironment.getApplication();
        DataController.getInstance().context = app;
        MantisDevice.connect(new MantisDevice(null, -50, "X10"));
        MantisConnector.getInstance().connectedDevice =
                ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS);
    }

    @After
    public void forget() {
        MantisConnector.getInstance().connectedDevice = null;
        MantisDevice.connect(new MantisDevice(null, 0, ""));
    }

    /**
     * Sends one progress broadcast with the percent in EXTRA_DATA, then runs the main looper for
     * 1.1 s of clock time so that work posted in response has run before the caller asserts.
     */
    private static void progress(int percent) {
        Intent broadcast = new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void confirmedUpdateSendsTheX10PackageAndFollowsItsProgress() {
        FirmwareUpdateActivity confirm = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        confirm.findViewById(R.id.button_confirm).performClick();
        // The confirm screen starts DFUActivity for a result, and that result is delivered back to
        // it at the end of the test.
        Intent started = shadowOf(confirm).getNextStartedActivityForResult().intent;
        assertEquals(DFUActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<DFUActivity> dfu = Robolectric.buildActivity(DFUActivity.class, started).setup();
        // Setting up DFUActivity starts DFUService with the device address and the X10 package
        // resource id; the 0 in getIntExtra is only the default if the extra is missing.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFUService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.x10_dfu_package, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        DFUActivity screen = dfu.get();
        TextView status = screen.findViewById(R.id.subtitle_field);
        // At 16 the bar takes the percent and the subtitle switches to dfu_update_3.
        progress(16);
        assertEquals(16, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(screen.getString(R.string.dfu_update_3), status.getText().toString());
        progress(17);
        assertEquals("only the listed steps change the text", screen.getString(R.string.dfu_update_3), status.getText().toString());

        // One back press only warns; the update goes on.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Press back button again to leave update", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Done: the screen reconnects the sensor 5 s later and reports success, so the sensor stays connected.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertFalse(screen.isFinishing());
        // The screen is still open right after the completed broadcast; after four more seconds,
        // about 5.1 s in all with the helper's 1.1 s, it is finishing with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        MantisConnector.getInstance().batteryPercent = 80;     // the sensor, back on the new firmware
        // Passing RESULT_OK back to the confirm screen makes it finish too, and the battery value
        // set just before must still read 80 afterward.
        shadowOf(confirm).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(confirm.isFinishing());
        assertEquals("not disconnected", 80, MantisConnector.getInstance().batteryPercent);
    }
}
