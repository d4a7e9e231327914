/*
 * Runs a Nordic DFU firmware update on the currently connected device and shows its progress.
 * onCreate picks the firmware zip by model and starts DFUService through DfuServiceInitiator. It
 * then drops the app's own MantisConnector link and reopens it 300 ms later. While the activity is
 * resumed, dfuListener receives the library's callbacks: it switches the progress bar between
 * indeterminate and percentage, changes the status text at fixed percentages, reconnects when DFU
 * mode is entered again, and on completion reconnects and finishes with RESULT_OK. Leaving with
 * back needs a confirmed second press and finishes with RESULT_CANCELED.
 */
package com.velrazo.croberts.mantis.activities;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DFUService;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFUActivity extends MantisBaseActivity
{
    private TextView subtitleView;
    private ProgressBar progressBar;

    /**
     * Set by the first back press and cleared 6 s later; while it is set, further presses skip the
     * toast and the timers.
     */
    private boolean exitPending = false;
    /**
     * Holds the two back-press timers.
     */
    private Handler handler = new Handler();
    /**
     * Becomes true 1 s after the first back press; only then does a press actually leave.
     */
    private boolean exitAllowed = false;
    /**
     * Counts onEnablingDfuMode calls since the last reconnect; it is 1 after every call.
     */
    private int enableCount = 0;

    /**
     * Ends the screen with RESULT_OK. It is called from a Handler callback, so setResult and
     * finish are posted to the UI thread. A call made once finishing has begun does nothing.
     */
    private void finishWithResult() {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Cross-fades the subtitle: a 500 ms fade-out, the text swap in onAnimationEnd, then a 500 ms
     * fade-in, about 1 s in all. The string is resolved before the animation starts.
     */
    private void showStatusText(final int resourceId) {
        final String text = getString(resourceId);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                subtitleView.setText(text);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(500);
                subtitleView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        subtitleView.startAnimation(fadeOut);
    }

    @Override
    public void onBackPressed() {
        // leaving needs a second back press between 1 and 6 seconds after the first
        if (!exitPending) {
            Utilities.showToast("Press back button again to leave update");
            exitPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitAllowed = true;
                }
            }, 1000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                    exitAllowed = false;
                }
            }, 6000);
        }

        // This is checked on the first press too, but exitAllowed is still false then, so the
        // first press never leaves. Example: presses at 0 s and 2 s leave; presses at 0 s and 0.5
        // s stay; after 6 s both flags reset and the next press starts over.
        if (exitAllowed) {
            setResult(RESULT_CANCELED);
            // Drops the pending 6 s reset so it cannot run after the activity has gone.
            handler.removeCallbacksAndMessages(null);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_dfu);
        subtitleView = (TextView) findViewById(R.id.subtitle_field);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Keeps the display on while the progress bar is shown, so the screen does not time out
        // during the update.
        progressBar.setKeepScreenOn(true);

        final BluetoothDevice device = MantisConnector.getInstance().connectedDevice;
        // The initiator targets the device by its Bluetooth address; setKeepBond(true) asks the
        // library to keep the existing bond after the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress());
        starter.setDeviceName(device.getName());
        starter.setKeepBond(true);
        // From Android O on, the library's service notification needs a channel, so the channel is
        // created before start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        // The firmware package depends on the model: X10 devices get x10_dfu_package and every
        // other device gets x3_dfu_package.
        if (MantisDevice.getInstance().isX10()) {
            starter.setZip(R.raw.x10_dfu_package);
        } else {
            starter.setZip(R.raw.x3_dfu_package);
        }
        starter.start(this, DFUService.class);

        // After DFU starts, the app's own connection is closed and then reopened 300 ms later to
        // the device object captured above.
        MantisConnector.getInstance().disconnect();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MantisConnector.getInstance().connect(device);
            }
        }, 300);
    }

    /**
     * Library callbacks for the running update. They are registered only between onResume and
     * onPause, so no UI updates arrive while the screen is paused.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String s) {
            Log.i("chase", "DFU: CONNECTING");
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onEnablingDfuMode(String s) {
            Log.i("chase", "DFU Enabling DFU");
            // on a repeated enable, reconnect the device
            if (enableCount > 0) {
                MantisConnector connector = MantisConnector.getInstance();
                // The device is read before disconnect, so the delayed connect targets the same
                // device.
                final BluetoothDevice device = connector.connectedDevice;
                connector.disconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MantisConnector.getInstance().connect(device);
                    }
                }, 500);
                // This resets the count before the increment below, so it returns to 1 and the
                // next call reconnects again. Trace: call 1 goes 0→1 with no reconnect; calls 2, 3
                // and later each reconnect after 500 ms.
                enableCount = 0;
            }
            enableCount++;

        }

        @Override
        public void onFirmwareValidating(String s) {
            Log.i("chase", "DFU Firmware Validating");
        }

        @Override
        public void onDeviceDisconnecting(String s) {
            Log.i("chase", "DFU Device Disconnecting");
        }

        @Override
        public void onError(String s, int i, int i1, String s1) {
            // Errors are only logged; nothing here finishes the screen.
            Log.i("chase", "DFU Error: " + s1);
        }

        @Override
        public void onDfuCompleted(String s) {
            super.onDfuCompleted(s);
            Log.i("chase", "DFU COMPLETED!!!");
            // After DFU the app link is closed and reopened 5 s later to
            // connector.connectedDevice, and then the screen finishes with RESULT_OK.
            final MantisConnector connector = MantisConnector.getInstance();
            connector.disconnect();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connector.connect(connector.connectedDevice);
                    finishWithResult();
                }
            }, 5000);
        }

        @Override
        public void onProgressChanged(String s, int progress, float speed, float avgSpeed, int bytes, int total) {
            // Any progress report ends the indeterminate state set by the connecting and starting
            // callbacks; progress is a percentage.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);

            // The status text changes only on the exact percentages 1, 16, 32, 48, 55, 70, 85 and
            // 99. If the library skips one of these values, the previous text stays. A repeated
            // report of the same value fades the same text again.
            if (progress == 1) {
                showStatusText(R.string.dfu_update_2);
            }
            if (progress == 16) {
                showStatusText(R.string.dfu_update_3);
            }
            if (progress == 32) {
                showStatusText(R.string.dfu_update_4);
            }
            if (progress == 48) {
                showStatusText(R.string.dfu_update_5);
            }
            if (progress == 55) {
                showStatusText(R.string.dfu_update_6);
            }
            if (progress == 70) {
                showStatusText(R.string.dfu_update_7);
            }
            if (progress == 85) {
                showStatusText(R.string.dfu_update_8);
            }
            if (progress == 99) {
                showStatusText(R.string.dfu_update_9);
            }
        }

        @Override
        public void onDfuProcessStarting(String s) {
            Log.i("chase", "DFU: Starting");
            progressBar.setIndeterminate(true);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
    }
}
