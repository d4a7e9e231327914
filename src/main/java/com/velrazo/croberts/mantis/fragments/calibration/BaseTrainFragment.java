/*
 * Base training screen that shows a calibration overlay until the Calibrator reports success, then
 * hides it and, when a course is pending, starts recording one second later. While resumed it
 * registers with DataController, PacketDropMonitor and Calibrator. onPause unregisters all three
 * and cancels both delayed tasks, so callbacks only reach a foreground fragment. Subclasses must
 * call bindViews before the fragment resumes, because onResume and most callbacks use the views it
 * looks up without null checks. Most callbacks post their view work through runOnUiThread and
 * return early when no activity is attached, while packet-drop callbacks tint a warning icon by
 * drop rate and can open a help panel.
 */
package com.velrazo.croberts.mantis.fragments.calibration;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.bluetooth.PacketDropMonitor;
import com.velrazo.croberts.mantis.fragments.TroubleshooterResultsFragment;
import com.velrazo.croberts.mantis.session.ConnectionController;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

public abstract class BaseTrainFragment extends Fragment implements DataController.SessionListener, Calibrator.CalibratorListener, PacketDropMonitor.Listener {

    private TextView problemsText;
    private View calibrationModal;
    private ProgressBar progressBar;

    private TroubleshooterResultsFragment troubleshooterResultsFragment;
    /**
     * Holds only the delayed reveal of the troubleshooting link. onCalibrated and onPause clear
     * it, so the link does not appear after calibration or while paused.
     */
    private Handler calibrationHandler = new Handler();
    private ImageView packetDropIcon;
    private View packetDropHelp;
    /**
     * Set when the packet help panel opens and never cleared here. After that, low drop rates keep
     * the icon visible in green instead of hiding it.
     */
    private boolean helpShown;
    private TextView packetHelpText;
    /**
     * Holds the pending auto-start of recording. It is cleared before each repost and on pause, so
     * at most one start is queued.
     */
    private Handler autoStartHandler = new Handler();

    /**
     * Hides the packet-drop warning when a session starts. The null checks guard against views
     * that bindViews has not bound yet.
     */
    @Override
    public void onSessionStarted() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (packetDropIcon != null) {
                    packetDropIcon.setVisibility(View.GONE);
                }
                if (packetHelpText != null) {
                    packetHelpText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        DataController.getInstance().listeners.add(this);
        PacketDropMonitor.getInstance().setListener(this);
        Calibrator.getInstance().setListener(this);
        // If calibration already finished, onCalibrated runs at once, so an earlier result still
        // hides the modal and can trigger auto-start.
        if (Calibrator.getInstance().isCalibrated()) {
            Logger.logDebug("BaseTrainFragment", "Already calibrated");
            onCalibrated();
        } else {
            calibrationModal.setVisibility(View.VISIBLE);
            // Fades in the troubleshooting link after 8000 ms. If calibration completes first,
            // onCalibrated removes this callback and the link never shows.
            calibrationHandler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     Utilities.fadeIn(problemsText);
                 }
             }, 8000
            );
        }
    }

    /**
     * Shows the icon for each counted drop, then tints it by the windowed drop percentage
     * truncated to int. Below 8 the icon is hidden and the alert reset, unless help was already
     * shown, in which case it turns green. From 8 to 17 it uses trigger_move, and from 18 up it
     * turns red. For example 17.9 truncates to 17 and takes the middle color, while 7.99 becomes 7
     * and counts as low.
     */
    @Override
    public void onDropCounted() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                packetDropIcon.setVisibility(View.VISIBLE);

                int percent = (int) PacketDropMonitor.getInstance().getWindowDropPercent();
                if (percent < 8) {
                    if (!helpShown) {
                        // Low drop rate and the user has not opened help yet: clear the monitor
                        // alert and hide both the icon and the help prompt.
                        PacketDropMonitor.getInstance().resetAlert();
                        packetHelpText.setVisibility(View.GONE);
                        packetDropIcon.setVisibility(View.GONE);
                    } else {
                        packetDropIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.MULTIPLY);
                    }
                }
                else if (percent < 18) {
                    packetDropIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.trigger_move), PorterDuff.Mode.MULTIPLY);
                } else {
                    packetDropIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.heat_red), PorterDuff.Mode.MULTIPLY);
                }
            }
        });
    }

    /**
     * Reveals the tappable help prompt. Tapping it or the icon opens the packet help panel through
     * showPacketHelp.
     */
    @Override
    public void onHighPacketDrop() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                packetHelpText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Clears the packet-drop indicators first, then hands navigation to the shared back listener.
     * If no listener is set, only the indicators change.
     */
    protected void goBack() {
        onSessionReset();
        if (DataController.getInstance().backListener != null) {
            DataController.getInstance().backListener.onBackPressed();
        }
    }

    /**
     * Chooses a message and a short result tag from the connection and calibration state, then
     * passes both, with the Calibrator log, to the troubleshooter fragment. When disconnected,
     * only the not-connected text is used. The software case applies when the hardware is already
     * calibrated or the device lacks advanced features, and adds a reset note on V1 devices. Every
     * other case counts as firmware.
     */
    private void buildTroubleshootText() {
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.calibration_troubleshoot_explanation));

        message.append("\n\n");
        String result = "";
        if (!MantisConnector.getInstance().isConnected()) {
            // Disconnected: the report starts over without the general explanation
            message = new StringBuilder();
            message.append(getString(R.string.calibration_troubleshoot_not_connected));
            result = "\n# CALIBRATING Device Disconnected";
        } else if (MantisConnector.getInstance().isHardwareCalibrated() || !MantisDevice.getInstance().supportsAdvancedFeatures()) {
            message.append(getString(R.string.calibration_troubleshoot_software));
            if (MantisDevice.getInstance().isV1()) {
                message.append("\n\n");
                message.append(getString(R.string.calibration_troubleshoot_reset_v1));
            }

            result = "\n# CALIBRATING Failed Software";
        } else {
            message.append(getString(R.string.calibration_troubleshoot_firmware));
            result = "\n# CALIBRATING Failed Firmware";
        }

        // Every case, including the disconnected one, ends with the request to report data.
        message.append("\n\n");
        message.append(getString(R.string.calibration_troubleshoot_report_data));

        // Needs bindViews to have found the troubleshooter fragment, or this dereferences null.
        troubleshooterResultsFragment.showResults(message.toString(), result, Calibrator.getInstance().getLog());

    }

    /**
     * Cancels the pending troubleshooting link, queues an auto-start when a course is pending, and
     * fades the modal out if it still shows.
     */
    @Override
    public void onCalibrated() {
        calibrationHandler.removeCallbacksAndMessages(null);
        if (ConnectionController.getInstance().hasPendingCourse()) {
            Logger.logDebug("BaseTrainFragment", "AUTO START on calibration");
            // Clearing earlier callbacks first means repeated calibration reports queue only one
            // startRecording, 1000 ms after the latest report.
            autoStartHandler.removeCallbacksAndMessages(null);
            autoStartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataController.getInstance().startRecording();
                }
            }, 1000);

        }
        // Once the modal is GONE this block is skipped, so repeated reports do not replay the
        // fade. Without an activity the modal stays up, but the auto-start queued above remains
        // pending.
        if (calibrationModal.getVisibility() != View.GONE) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A 500 ms fade from opaque to transparent. Setting GONE right after it takes
                    // the modal out of layout and makes the check above skip later calls.
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    calibrationModal.startAnimation(anim);
                    calibrationModal.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Posts calibration progress to the bar on the UI thread and drops it when no activity is
     * attached.
     */
    @Override
    public void onProgress(final int progress) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * Subclasses call this with their inflated root before onResume. The icon starts green, and
     * the troubleshooter child fragment is found and hidden. The problem text opens the
     * troubleshooting report, the help prompt and the icon open the packet help, done fades that
     * help out, and back calls goBack.
     */
    protected void bindViews(View rootView) {
        packetDropHelp = rootView.findViewById(R.id.packet_drop_help);
        packetDropIcon = rootView.findViewById(R.id.packet_drop);
        packetHelpText = rootView.findViewById(R.id.packet_help);

        packetDropIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.MULTIPLY);

        calibrationModal = rootView.findViewById(R.id.calibrationModal);
        progressBar = rootView.findViewById(R.id.calibrating_progress_bar);
        problemsText = rootView.findViewById(R.id.problems_calibrating);
        ThemeColors.setPopupBackground(calibrationModal);
        // The cast requires the child fragment with this id to be a TroubleshooterResultsFragment
        // whose view already exists, since the next line hides that view.
        troubleshooterResultsFragment = (TroubleshooterResultsFragment)getChildFragmentManager().findFragmentById(R.id.notCalibratingFragment);
        troubleshooterResultsFragment.getView().setVisibility(View.GONE);

        problemsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildTroubleshootText();
            }
        });

        packetHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPacketHelp();
            }
        });

        packetDropIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPacketHelp();
            }
        });

        rootView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.fadeOut(packetDropHelp);
            }
        });

        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

    }

    /**
     * Fades the help panel in from transparent and marks help as seen. From then on, low drop
     * rates keep the icon green rather than hiding it.
     */
    public void showPacketHelp() {
        packetDropHelp.setVisibility(View.VISIBLE);
        packetDropHelp.setAlpha(0.0f);
        packetDropHelp.animate()
                .alpha(1.0f);
        helpShown = true;
        packetHelpText.setVisibility(View.GONE);
    }

    /**
     * Same hiding as at session start and session reset, guarded the same way against unbound
     * views.
     */
    @Override
    public void onSessionStopped() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (packetDropIcon != null) {
                    packetDropIcon.setVisibility(View.GONE);
                }
                if (packetHelpText != null) {
                    packetHelpText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Fades the calibration modal back in. The 8-second troubleshooting delay is not rescheduled
     * here, only in onResume.
     */
    @Override
    public void onReset() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.fadeIn(calibrationModal);
            }
        });
    }

    /**
     * Also called directly by goBack before navigating away, so it must work without a running
     * session.
     */
    @Override
    public void onSessionReset() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (packetDropIcon != null) {
                    packetDropIcon.setVisibility(View.GONE);
                }
                if (packetHelpText != null) {
                    packetHelpText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Reverses every registration made in onResume and drops both pending tasks, so neither the
     * link reveal nor an auto-start fires after the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        Calibrator.getInstance().setListener(null);
        PacketDropMonitor.getInstance().setListener(null);
        DataController.getInstance().listeners.remove(this);
        calibrationHandler.removeCallbacksAndMessages(null);
        autoStartHandler.removeCallbacksAndMessages(null);
    }
}
