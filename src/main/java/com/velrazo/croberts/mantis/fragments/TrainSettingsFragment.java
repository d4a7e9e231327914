/*
 * Shows the selected drill and the shooter's settings, and offers start, stop and reset controls
 * for a recording session. onCreateView inflates the layout, caches the views and wires the click
 * handlers. onResume registers the fragment as a DataController session listener and redraws from
 * the shared singletons, and onPause unregisters it. Each settings toggle writes to
 * ShooterSettings or AlgorithmRegistry and then calls refreshSettingsUi to redraw. Session
 * callbacks switch which of the start view, stop button and reset button is visible, posting the
 * view changes through runOnUiThread.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.NotesActivity;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.bluetooth.SessionLog;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.DrillController;
import com.velrazo.croberts.mantis.session.Firearm;
import com.velrazo.croberts.mantis.session.ReportDataSender;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

public class TrainSettingsFragment extends Fragment implements DataController.SessionListener, OnClickListener {
    private TextView titleText;
    private TextView descriptionText;
    private View drillDescription;
    /**
     * Translucent overlay, 75% alpha over the theme gray, that dims the screen until a session is
     * started or shots exist; onResume and the start button decide its visibility.
     */
    private View fader;
    private ImageView directionImage;
    private ImageView handImage;
    private ImageView ammunitionImage;
    private TextView firearmText;
    private TextView directionText;
    private TextView handText;
    private TextView ammunitionText;
    private View startButton;
    private View startView;
    private ImageView notesButton;
    private View stopButton;
    private View resetButton;
    /**
     * Tutorial popup shown only in stage 1 of an intro course; its okay button hides it again.
     */
    private RelativeLayout tutorialView;
    /**
     * Popup shown after the fifth shot in stage 1 of an intro course; while it is visible the stop
     * button also sets the recording flag before stopping.
     */
    private RelativeLayout introCourseStepView;
    /**
     * Time controls that replace quickSettingsView when the drill is a hold-analysis drill; see
     * refreshProgram.
     */
    private View adjustTimeView;
    private WebView videoView;
    private TextView playButton;
    private TextView removeTimeButton;
    private TextView timeLabel;
    private TextView addTimeButton;
    private View quickSettingsView;
    private ViewGroup toggleHandView;
    private String logTag = "TrainSettingsFragment";
    /**
     * Report link whose visibility follows the size of the session log; see
     * updateSendDataVisibility.
     */
    private TextView sendDataText;

    /**
     * Click handler for the add-time button, routed through onClick; DrillController owns the time
     * value and this only redraws the label.
     */
    private void addTime() {
        DrillController.getInstance().increaseTime();
        updateTimeLabel();
    }

    /**
     * Redraws the drill title, description and video from DataController.drill, and does nothing
     * when no drill is selected.
     */
    private void refreshProgram() {
        Drill program = DataController.getInstance().drill;
        if (program == null) return;
        loadVideo();

        titleText.setText(program.getName());
        descriptionText.setText(program.getDescription());
        // Hold-analysis drills are handed to DrillController so the add and remove time buttons
        // work on that drill, and the time view takes the place of the quick settings.
        if ( program.isHoldAnalysis()) {
            DrillController.getInstance().setDrill(program);
            adjustTimeView.setVisibility(View.VISIBLE);
            quickSettingsView.setVisibility(View.GONE);
            updateTimeLabel();
        }
    }

    private void updateSendDataVisibility() {
        if (sendDataText == null) {
            Logger.logDebug(logTag, "sendData is null!");
            return;
        }
        // The link is shown only when the log string is longer than five characters, so an empty
        // or nearly empty log hides it.
        if (SessionLog.getInstance().getLog().length() > 5) {
            sendDataText.setVisibility(View.VISIBLE);
        } else {
            sendDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Called when start is pressed; it hides the video and shows the drill text in its place.
     */
    private void showTextContainer() {
        loadVideo();
        videoView.setVisibility(View.GONE);
        getView().findViewById(R.id.text_container).setVisibility(View.VISIBLE);
    }

    /**
     * Counterpart of addTime; any lower limit on the time is up to DrillController.
     */
    private void removeTime() {
        DrillController.getInstance().decreaseTime();
        updateTimeLabel();
    }

    /**
     * Rebuilds every settings label and icon from the current ShooterSettings, DetectionAlgorithm
     * and device, then sets the start, stop and reset state. Each toggle click calls it, and so
     * does onResume.
     */
    private void refreshSettingsUi() {
        Firearm firearm = ShooterSettings.getInstance().getSelectedGun();
        // If the gun is neither pistol nor rifle, neither branch runs and the firearm label keeps
        // its previous text.
        if (ShooterSettings.getInstance().isPistol()) {
            if (firearm == null) {
                firearmText.setText(R.string.Pistol);
            } else {
                firearmText.setText(firearm.getDisplayName());
            }
        } else if (ShooterSettings.getInstance().isRifle()) {
            if (firearm == null) {
                firearmText.setText(R.string.Rifle);
            } else {
                firearmText.setText(firearm.getDisplayName());
            }
        }

        Drill program = DataController.getInstance().drill;
        if ( program!=null ) {
            // A CO2 drill sets the fire type to 1 before the ammunition icon below is chosen.
            if (program.useCO2()) {
                ShooterSettings.getInstance().setFireType(1);
            }
        }


        DetectionAlgorithm algorithm = DetectionAlgorithm.getCurrent();
        // Live, dry and CO2 algorithms each have an icon. Any other algorithm clears the icon but
        // still shows its short name.
        if (algorithm.isLiveFire()) {
            ammunitionImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.bullet_live));
        } else if (algorithm.isDryFire()) {
            ammunitionImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.bullet_dry));
        } else if (algorithm.isCo2Fire()) {
            ammunitionImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.bullet_co2));
        } else {
            ammunitionImage.setImageDrawable(null);
        }
        ammunitionText.setText(algorithm.shortName);


        if (ShooterSettings.getInstance().isRightHanded()) {
            handText.setText(R.string.right);
            handImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.hand_right_1));
        } else {
            handText.setText(R.string.left);
            handImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.hand_left_1));
        }


        if (ShooterSettings.getInstance().isBackwards()) {
            directionText.setText(R.string.backward);
            // V1 devices use their own artwork for the mount direction, and every other device
            // uses the x3 images.
            if ( MantisDevice.getInstance().isV1()) {
                directionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_backwards));
            } else {
                directionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_backwards_x3));
            }
        } else {
            directionText.setText(R.string.forward);
            if ( MantisDevice.getInstance().isV1()) {
                directionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_forward));
            } else {
                directionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_forwards_x3));
            }
        }
        updateSendDataVisibility();
        // Three states decide the controls: while recording only stop is shown; when stopped with
        // shots only reset is shown; with no shots only the start view is shown. For example, not
        // recording with 3 shots shows reset.
        if (DataController.getInstance().recording) {
            startView.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.GONE);
        } else if (DataController.getInstance().session.getShotCount() > 0) {
            startView.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            startView.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        }
    }

    private void updateTimeLabel() {
        // The time is appended to a fixed English word, so a time of 30 reads "30 seconds".
        timeLabel.setText(DrillController.getInstance().time + " " + "seconds");
    }

    /**
     * Loads the embedded video for the drill but does not make it visible; showVideo does that
     * when play is pressed. Without a drill, the play button and video are hidden.
     */
    private void loadVideo() {
        Drill program = DataController.getInstance().drill;
        if ( program == null ) {
            playButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            return;
        }
        if (videoView != null) {
            // The live link is used when ShooterSettings reports live fire, and otherwise the dry
            // link.
            String videoId = (ShooterSettings.getInstance().isLive()) ? program.videoLinkLive : program.videoLinkDry;
            // An empty link or no network hides both the video and its play button, so nothing
            // points to a video that cannot load.
            if (videoId == null || videoId.equals("")
                    || !ServerRequest.isNetworkAvailable()) {
                videoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            } else {
                Logger.logDebug(logTag, "videoId: " + videoId);
                // The link is inserted into an iframe pointing at the YouTube embed path;
                // onCreateView turns on JavaScript so the embedded player can run.
                String videoStr = "<html><body style=\"margin:0px;padding:0px;\"><iframe width=\"300\" height=\"165\" src=\"https://www.youtube.com/embed/";
                videoStr += videoId;
                videoStr += "?rel=0\" frameborder=\"0\" allowfullscreen></body></iframe><html>";
                videoView.loadData(videoStr, "text/html", "utf-8");
            }
        }
    }

    private void openNotes() {
        startActivity(new Intent(getActivity(), NotesActivity.class));
    }

    /**
     * Swaps the drill text for the video; INVISIBLE keeps the text container's space in the
     * layout.
     */
    private void showVideo() {
        videoView.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.text_container).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSessionStarted() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tutorialView != null) {
                    tutorialView.setVisibility(View.GONE);
                }
                startView.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                notesButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.GONE);
                sendDataText.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The listener is added before the redraw, so session events that arrive after this point
     * update the views; onPause removes it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        DataController.getInstance().listeners.add(this);
        refreshProgram();
        refreshSettingsUi();
        // The fader is shown only when nothing is recording and the session has no shots, which is
        // the same case in which the start view is shown.
        if (!DataController.getInstance().recording &&
                DataController.getInstance().session.getShots().size() <= 0 ) {
            fader.setVisibility(View.VISIBLE);
        } else {
            fader.setVisibility(View.GONE);
        }

        advanceChallenge();


        // The drill can be null here, and is then handled like any drill other than 14. Any
        // exception is caught and logged, so onResume still completes.
        try {
            Drill program = DataController.getInstance().drill;
            if ( program != null && program.id == 14) {
                Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.large_throb);
                if (toggleHandView != null) {
                    toggleHandView.startAnimation(animation2);
                }
            } else {
                if (toggleHandView != null) {
                    if (toggleHandView.getAnimation() != null) { toggleHandView.getAnimation().cancel(); }
                    toggleHandView.setAnimation(null);
                }
            }
        } catch (RuntimeException ex1) {
            Logger.logError(logTag, "" + ex1, ex1);
        }
    }

    /**
     * For an intro course, stage 1 shows the tutorial and any later stage hides both popups; for
     * any other course both popups are hidden.
     */
    private void advanceChallenge() {
        if (ChallengeManager.currentCourse().isIntro()) {
            int stage = ChallengeManager.getStage();
            if (stage == 1 ) {
                if (tutorialView != null) {
                    tutorialView.setVisibility(View.VISIBLE);
                }
            }  else {
                if (tutorialView != null) {
                    tutorialView.setVisibility(View.GONE);
                }
                if (introCourseStepView != null) {
                    introCourseStepView.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (tutorialView != null) {
                tutorialView.setVisibility(View.GONE);
            }
            if (introCourseStepView != null) {
                introCourseStepView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSessionStopped() {

        if (DataController.getInstance().session.getShots().size() == 0) {
            onSessionReset();
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each view is null-checked because this can run after the view has been destroyed
                // while the listener is still registered.
                if (resetButton != null) {
                    resetButton.setVisibility(View.VISIBLE);
                }
                if (notesButton != null) {
                    notesButton.setVisibility(View.VISIBLE);
                }
                if (stopButton != null) {
                    stopButton.setVisibility(View.GONE);
                }
                if (introCourseStepView != null) {
                    introCourseStepView.setVisibility(View.GONE);
                }
                updateSendDataVisibility();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_train_settings, container, false);
        quickSettingsView = view.findViewById(R.id.view_quick_settings);
        adjustTimeView = view.findViewById(R.id.view_adjust_time);
        removeTimeButton = view.findViewById(R.id.button_remove_time);
        timeLabel = view.findViewById(R.id.label_time);
        addTimeButton = view.findViewById(R.id.button_add_time);
        drillDescription = view.findViewById(R.id.drill_description);
        fader = view.findViewById(R.id.fader);
        fader.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());
        fader.setAlpha(.75f);
        titleText = view.findViewById(R.id.title);
        descriptionText = view.findViewById(R.id.description);
        playButton = view.findViewById(R.id.play_btn);
        Drill drill = DataController.getInstance().drill;
        // The drill's steps are reset each time the view is created, so a drill that was reopened
        // starts from its first step.
        if ( drill != null ) {
            drill.resetSteps();
        }

        addTimeButton.setOnClickListener(this);
        removeTimeButton.setOnClickListener(this);
        // The play button ignores clicks when no drill is selected, so showVideo never shows an
        // empty player.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Drill drill = DataController.getInstance().drill;
                if ( drill == null ) return;
                showVideo();
            }
        });
        videoView = view.findViewById(R.id.video);
        videoView.setBackgroundColor(0);
        videoView.getSettings().setJavaScriptEnabled(true);

        toggleHandView = view.findViewById(R.id.toggle_hand);
        directionImage = view.findViewById(R.id.direction);
        handImage = view.findViewById(R.id.hand);
        ammunitionImage = view.findViewById(R.id.ammunition);
        directionText = view.findViewById(R.id.t_direction);
        handText = view.findViewById(R.id.t_hand);
        ammunitionText = view.findViewById(R.id.t_ammunition);
        firearmText = view.findViewById(R.id.t_firearm);
        startView = view.findViewById(R.id.start_view);
        ThemeColors.setThemedImageOrBackground(startView, R.drawable.start_gradient_light);
        notesButton = view.findViewById(R.id.notesBtn);
        if ( ShooterSettings.getInstance().isLightTheme()) {
            ThemeColors.tintImage(notesButton, Color.BLACK);
        }
        stopButton = view.findViewById(R.id.stopBtn);
        ThemeColors.setThemedImageOrBackground(view.findViewById(R.id.stopBtnImage), R.drawable.stop_shadow_light);
        resetButton = view.findViewById(R.id.resetBtn);
        ThemeColors.setThemedImageOrBackground(view.findViewById(R.id.resetBtnImage), R.drawable.reset_shadow_light);
        startButton = view.findViewById(R.id.startBtn);
        ThemeColors.setThemedImageOrBackground(view.findViewById(R.id.startBtnImage), R.drawable.start_green_light);

        tutorialView = view.findViewById(R.id.tut2);
        ThemeColors.setPopupBackground(tutorialView);
        introCourseStepView = view.findViewById(R.id.intro_course_step_1_view);
        View introText = view.findViewById(R.id.intro_course_text);
        ThemeColors.setPopupBackground(introText);
        sendDataText = view.findViewById(R.id.sendData);
        view.findViewById(R.id.tut2_okay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tutorialView != null) {
                    tutorialView.setVisibility(View.GONE);
                }
            }
        });

        // Start hides the fader and the description and swaps the video for the text before
        // recording begins; the button changes come back through onSessionStarted.
        startButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showTextContainer();
                fader.setVisibility(View.GONE);
                drillDescription.setVisibility(View.INVISIBLE);
                DataController.getInstance().startRecording();
            }
        });


        stopButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // In stage 1 of an intro course, onShotUpdate clears the recording flag at the
                // fifth shot. This sets the flag again before stopRecording while that popup is
                // showing.
                if (introCourseStepView.getVisibility() == View.VISIBLE) {
                    DataController.getInstance().recording = true;
                }
                DataController.getInstance().stopRecording();
            }
        });
        resetButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                DataController.getInstance().reset();
            }
        });
        notesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotes();
            }
        });

        // Builds a report whose header is the full session log and whose footer holds the drill
        // name and the shot count. It then starts the intent that ReportDataSender creates.
        sendDataText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    String footer = "\n" + "# Drill: " + DataController.getInstance().session.drillName;
                    footer += "\n" + "# Shots Detected: " + DataController.getInstance().session.getShotCount();
                    String header = SessionLog.getInstance().getLog();
                    ReportDataSender.getInstance().setHeader(header);
                    ReportDataSender.getInstance().setFooter(footer);
                    Intent intent = ReportDataSender.getInstance().createIntent(getActivity());
                    getActivity().startActivity(intent);
                } catch (OutOfMemoryError ex) {
                    Logger.logDebug(logTag, "OUT OF MEMORY");
                    Utilities.showToast(getString(R.string.failed_due_to_memory));
                }
            }
        });

        if (DataController.getInstance().recording) {
            startView.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.GONE);
        } else if (DataController.getInstance().session.getShotCount() > 0) {
            startView.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            startView.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        }
        // Special models hide the ammunition toggle and the firearm label; every other model gets
        // the ammunition toggle handler below.
        if (MantisDevice.getInstance().isSpecialModel()) {
            view.findViewById(R.id.toggle_ammunition).setVisibility(View.GONE);
            view.findViewById(R.id.t_firearm).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.toggle_ammunition).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetectionAlgorithm algorithm = DetectionAlgorithm.getCurrent();
                    // A toggleable live algorithm switches to fire type 2. A toggleable non-live
                    // algorithm restores the last used one and falls back to type 1 if that fails.
                    // A non-toggleable algorithm always goes to type 1.
                    if (algorithm.toggleable) {
                        if (algorithm.isLiveFire()) {
                            AlgorithmRegistry.getInstance().activateForFireType(2);
                        } else {
                            if (!AlgorithmRegistry.getInstance().restoreLastUsed()) {
                                AlgorithmRegistry.getInstance().activateForFireType(1);
                            }
                        }
                    } else {
                        AlgorithmRegistry.getInstance().activateForFireType(1);
                    }
                    refreshSettingsUi();
                }
            });
        }
        firearmText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Firearm selection is opened through the host's back listener, and nothing
                // happens if none is set.
                if (DataController.getInstance().backListener != null) {
                    DataController.getInstance().backListener.showFirearmSelection();
                }
            }
        });

        view.findViewById(R.id.toggle_hand).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tap on the hand toggle stops the throb animation that onResume starts for
                // drill 14.
                toggleHandView.clearAnimation();
                ShooterSettings.getInstance().setRightHanded(!ShooterSettings.getInstance().isRightHanded());
                refreshSettingsUi();
            }
        });

        // Dfmx devices hide both the direction and the hand toggles; other devices flip the mount
        // direction on each tap.
        if (MantisDevice.getInstance().isDfmx()) {
            view.findViewById(R.id.toggle_direction).setVisibility(View.GONE);
            view.findViewById(R.id.toggle_hand).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.toggle_direction).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShooterSettings.getInstance().setBackwardsMount(!ShooterSettings.getInstance().isBackwards());
                    refreshSettingsUi();
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.button_add_time:
                addTime();
                break;
            case R.id.button_remove_time:
                removeTime();
                break;
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onSessionReset() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startView != null) {
                    startView.setVisibility(View.VISIBLE);
                }
                if (resetButton != null) {
                    resetButton.setVisibility(View.GONE);
                }
                if (stopButton != null) {
                    stopButton.setVisibility(View.GONE);
                }
                if (notesButton != null) {
                    notesButton.setVisibility(View.GONE);
                }
                updateSendDataVisibility();
            }
        });

    }

    @Override
    public void onShotUpdate(Shot shot) {
        // In stage 1 of an intro course, recording is stopped by clearing the flag once the count
        // is exactly five, and the step popup is then shown. A sixth shot would not match.
        if (ChallengeManager.currentCourse().isIntro()) {
            int stage = ChallengeManager.getStage();
            if (stage == 1 ) {
                if (DataController.getInstance().session.getShotCount() == 5) {
                    DataController.getInstance().recording = false;
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            introCourseStepView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }

        // With the simulator active, reaching 50 shots stops, resets and restarts recording in
        // that order, so each new session starts empty. It runs on the UI thread so the controls
        // change with it.
        if ( ShooterSettings.getInstance().isSimulatorActive() ) {
            if (DataController.getInstance().session.getShotCount() >= 50) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DataController.getInstance().stopRecording();
                        DataController.getInstance().reset();
                        DataController.getInstance().startRecording();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
    }
}
