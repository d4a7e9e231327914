/*
 * Runs a holster-draw drill screen. It waits for the holster meter to read full, announces
 * stand-by, waits a random delay, then beeps, flashes a go marker and starts the draw timer in
 * HolsterController. HolsterController callbacks (onMeter, onShot) set the holsterReady and
 * standByActive flags, and together these decide when showStandByPrompt starts a countdown. Most
 * delayed steps go through one Handler, so clearing it in onSessionStarted, onSessionReset or
 * onDestroyView cancels them all at once. In testing mode a local broadcast starts each round in
 * place of the countdown, and the draw timer starts with that broadcast rather than at the end of
 * the beep.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.Locale;

public class HolsterDrawFragment extends ProblemFragment implements HolsterController.HolsterListener {
    /**
     * Holds the stand-by countdown, the 7 s no-shot fallback and the 5 s reveal of the
     * not-detecting button, so removeCallbacksAndMessages(null) cancels all three together.
     */
    private Handler handler = new Handler();

    private TextView helpDialogText;
    private View helpDialog;
    private ImageView pausePlayButton;
    private View goView;
    private View notDetectionHolsterBtn;
    private ProgressBar readyIndicator;
    /**
     * Set by onSessionStarted and cleared by showStandByPrompt; while it is true, a full reading
     * in onMeter starts the stand-by countdown.
     */
    private boolean standByActive;
    private TextView readyLabel;
    private ProgressBar holsterMeter;
    private View readyOverlay;
    private int attemptCount = 0;
    private MediaPlayer beepPlayer;
    private MediaPlayer lowBeepPlayer;
    /**
     * Kept apart from handler so that clearing handler never cancels a pending fade-out of the go
     * marker.
     */
    private Handler goHandler = new Handler();
    /**
     * Written only by onMeter: true at a reading of 100 or more, false below that.
     */
    private boolean holsterReady = false;
    private View readyContainer;
    private HolsterScreensFragment screensFragment;

    /**
     * Posts to the UI thread because callers include HolsterController callbacks and handler
     * runnables. INVISIBLE keeps the views' layout space, unlike GONE.
     */
    private void setReadyViewsVisible(final boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    readyContainer.setVisibility(View.VISIBLE);
                    readyOverlay.setVisibility(View.VISIBLE);
                } else {
                    readyContainer.setVisibility(View.INVISIBLE);
                    readyOverlay.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onSessionStarted() {
        super.onSessionStarted();
        DataController.getInstance().setMarkOpen(true);

        // Drops any pending countdown or 7 s fallback so a stale round cannot fire after this
        // restart.
        handler.removeCallbacksAndMessages(null);
        setReadyViewsVisible(true);
        standByActive = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readyLabel.setText(R.string.holster_the_firearm);
                readyIndicator.setVisibility(View.INVISIBLE);
                // If the meter is already full, the stand-by starts now instead of waiting for the
                // next onMeter update.
                if (holsterReady) {
                    showStandByPrompt();
                }
            }
        });
        // Posted on handler, so a restart or reset within the 5 s cancels this reveal.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(DataController.getInstance().isConnected()){
                    notDetectionHolsterBtn.setVisibility(View.VISIBLE);
                }
            }
        }, 5000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        HolsterController.getInstance().addListener(this);
    }

    @Override
    public void onSessionStopped() {
        super.onSessionStopped();
        // A nonzero HolsterTroubleshooting count drops by one on each stop; at 0 it is left
        // unchanged.
        int hTroubleshooting = Prefs.getInt("HolsterTroubleshooting", 0);
        if(hTroubleshooting != 0){
            hTroubleshooting--;
            Prefs.putInt("HolsterTroubleshooting", hTroubleshooting);
        }
        onSessionReset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HolsterController.getInstance().loadSession(currentSession());
    }

    /**
     * Registered in onCreateView only in testing mode, where the broadcast takes the place of the
     * random countdown.
     */
    private BroadcastReceiver beepStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            beginHolsterRound();
        }
    };

    public void beginHolsterRound() {
        // If the firearm left the holster during the countdown, the round is abandoned and the
        // holster prompt returns.
        if(!holsterReady && !AppConfig.testingMode){
            onSessionStarted();
            return;
        }
        DataController.getInstance().setMarkOpen(false);
        attemptCount++;
        setReadyViewsVisible(false);

        playBeepAndShowGo();
        if(AppConfig.testingMode) {
            Log.i("chase", "Beep Line Count " + DataPipe.getInstance().getTotalSamples());
            HolsterController.getInstance().beginHolsterDrawTimer(DataPipe.getInstance().getTotalSamples());
        } else {
            // If no shot arrives within 7 s, return to the holster prompt. onShot reaches onSessionStarted
            // sooner, which clears this timer.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSessionStarted();
                }
            }, 7000L);
        }
    }

    public void fadeOutGoView(){
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        goView.startAnimation(fadeOut);
        goView.setVisibility(View.GONE);
    }

    public void playBeepAndShowGo(){
        Activity activity = getActivity();
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is set again on each round, replacing the previous one. Outside
                // testing mode the timer starts when the beep ends and gets the sample count at
                // that moment as its start point.
                beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        if(!AppConfig.testingMode){
                            HolsterController.getInstance().beginHolsterDrawTimer(DataPipe.getInstance().getTotalSamples());
                        }
                    }
                });
                beepPlayer.start();
                goView.setVisibility(View.VISIBLE);
                // The go marker stays fully visible for 500 ms and then fades over 1 s.
                goHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeOutGoView();
                    }
                }, 500);
            }
        });
    }

    public void showHelpDialog() {
        dismissed = true;
        // Page 0 of the child screens gets the first help text; every other page gets the second.
        if(screensFragment.getCurrentPage() == 0){
            helpDialogText.setText(getString(R.string.holster_info_1));
        } else {
            helpDialogText.setText(getString(R.string.holster_info_2));
        }
        helpDialog.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);

        helpDialog.startAnimation(fadeIn);
    }

    public void showStandByPrompt() {
        // Cleared first so that further full-meter updates in onMeter do not start a second
        // stand-by countdown. Only onSessionStarted sets it again.
        standByActive = false;
        // When not recording it returns with standByActive already false, so no countdown starts
        // until the next onSessionStarted.
        if(!DataController.getInstance().recording) {
            return;
        }
        if(!holsterReady){
            onSessionStarted();
            return;
        }
        DataController.getInstance().speak(getString(R.string.holster_stand_by_spoken_text));
        readyLabel.setText(R.string.holster_stand_by);
        setReadyViewsVisible(true);
        readyIndicator.setVisibility(View.VISIBLE);
        // random stand-by delay between 1.5 and 5.5 seconds
        int waitTime = (int)(Math.random() * 4000.0) + 1500;
        // In testing mode the beepStartedReceiver broadcast starts the round instead.
        if(AppConfig.testingMode) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                beginHolsterRound();
            }
        }, waitTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_holster_draw, container, false);

        readyLabel = (TextView)v.findViewById(R.id.ready_label);
        readyOverlay = v.findViewById(R.id.ready_overlay);
        readyIndicator = (ProgressBar) v.findViewById(R.id.readyIndicator);
        readyContainer = v.findViewById(R.id.ready_container);
        notDetectionHolsterBtn = v.findViewById(R.id.notDetectionHolsterBtn);
        holsterMeter = (ProgressBar) v.findViewById(R.id.holster_meter);
        pausePlayButton = (ImageView) v.findViewById(R.id.pause_play_btn);
        // Created once per view and released in onDestroyView; beep_02 marks the start of a round
        // and low_beep acknowledges a shot.
        beepPlayer = MediaPlayer.create(getContext(),R.raw.beep_02);
        lowBeepPlayer = MediaPlayer.create(getContext(), R.raw.low_beep);
        goView = v.findViewById(R.id.go);
        helpDialog = v.findViewById(R.id.help_dialog);
        ThemeColors.setPopupBackground(helpDialog);
        helpDialogText = (TextView) v.findViewById(R.id.help_dialog_text);
        // Looked up in the child fragment manager so that showHelpDialog can pick its text by the
        // current page.
        screensFragment = (HolsterScreensFragment) getChildFragmentManager().findFragmentById(R.id.fragment_list);

        helpDialog.setVisibility(View.GONE);
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        pausePlayButton.setVisibility(View.GONE);

        // Stays hidden until the 5 s check in onSessionStarted finds a connection.
        notDetectionHolsterBtn.setVisibility(View.GONE);

        notDetectionHolsterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialogText.setText(R.string.not_holstering_debug_prompt);
                helpDialog.setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(500);

                helpDialog.startAnimation(fadeIn);
            }
        });

        if(AppConfig.testingMode) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(beepStartedReceiver,
                    new IntentFilter("testingEBeepStarted"));
        }

        v.findViewById(R.id.button_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        v.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the help dialog also hides the not-detecting button until the next 5
                // s reveal.
                notDetectionHolsterBtn.setVisibility(View.GONE);
                Utilities.fadeOut(helpDialog);
            }
        });

        return v;
    }

    @Override
    public void onMeter(int percent) {
        // While hasSession() is true, meter updates are ignored and neither the readiness flag nor
        // the meter changes.
        if(hasSession()) return;
        final int finalPercent = percent;
        // Only 100 or more counts as holstered. Any lower reading cancels readiness, and the next
        // stand-by or round then falls back to onSessionStarted.
        if(percent > 99){
            holsterReady = true;
        } else {
            holsterReady = false;
        }

        // The flag is already set before this runs, so the check reads the value from this update.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holsterMeter.setProgress(finalPercent);
                if(holsterReady && standByActive) {
                    showStandByPrompt();
                }
            }
        });
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();
        // Cancels any countdown, fallback or button reveal that is still pending.
        handler.removeCallbacksAndMessages(null);
        // onSessionReset can run before onCreateView has assigned the views, so the ready views are only
        // touched once they exist.
        if(readyContainer != null){
            setReadyViewsVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        HolsterController.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Pending runnables are cancelled first because they touch views that go away here.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(beepStartedReceiver);
        // Released here because onCreateView creates new players each time the view is built.
        if (beepPlayer != null) beepPlayer.release();
        if (lowBeepPlayer != null) lowBeepPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void onState(int state) {

    }

    @Override
    protected void onShotChanged(Shot shot, boolean isFirstShot) {

    }

    @Override
    public void onShot(final RecoilShot shot) {
        // While hasSession() is true, shots are ignored and no restart happens.
        if(hasSession()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ShooterSettings.getInstance().isAudioFeedbackVerbose()) {
                    // Locale.US keeps the decimal point as a period; for example, 1.26 is spoken
                    // as "1.3".
                    String time = String.format(Locale.US, "%.1f", shot.holsterTotalTime);
                    DataController.getInstance().speak(time);
                } else {
                    lowBeepPlayer.start();
                }
            }
        });
        // Returns to the holster prompt and, by clearing handler, cancels the 7 s fallback from
        // beginHolsterRound.
        onSessionStarted();
    }

    @Override
    public void onRefresh() {}
}
