/*
 * Runs a ten-attempt shot-detection test against the connected sensor and turns the outcomes into
 * a written diagnosis. After the user picks regular drills or holster draws and confirms settings,
 * startTraining begins recording through the shared DataController. Delayed runnables on handler
 * then cycle showReady, promptTakeShot, promptClose and nextAttempt. The public onShotDetected,
 * failureCode and logSample take in data from outside while the activity is registered as
 * controller.activity between onResume and onPause. updateStatusLabel files each attempt under one
 * counter, and showResults passes buildDiagnosis, buildStats and the sample log to the results
 * fragment.
 */
package com.velrazo.croberts.mantis.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.bluetooth.PacketDropMonitor;
import com.velrazo.croberts.mantis.bluetooth.SensorSample;
import com.velrazo.croberts.mantis.fragments.ConfirmSettingsFragment;
import com.velrazo.croberts.mantis.fragments.TroubleshooterResultsFragment;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.SessionStore;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.TimerSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Helps the user troubleshoot their Mantis
 */
public class TroubleshootingActivity extends MantisBaseActivity
    implements View.OnClickListener, Calibrator.CalibratorListener {

  /**
   * Number of shot prompts in this run, raised in promptTakeShot; nextAttempt finishes at 10, and
   * updateStatusLabel sets it to 10 to end the run early.
   */
  private int attemptCount;

  //The troubleshooter results fragment
  private TroubleshooterResultsFragment resultsFragment;
  //The confirm settings fragment
  private ConfirmSettingsFragment confirmSettingsFragment;

  //Shows the troubleshooting video
  private WebView videoWebView;
  //The view that tells the user to connect their Bluetooth and calibrate
  private View connectModal;
  //The view that explains the test and what to do
  private View explanationView;
  //The label under the shot meter full of instructions, like take a shot
  private TextView stepLabel;
  //Feedback to the user on the status of their shots, like shot detected
  private TextView statusLabel;
  //Tells the user something is wrong, like the need to reconnect their Bluetooth
  private TextView connectText;

  //Lets the user choose between holster draws and regular drills
  private View x10View;
  //Instructions shown for holster draws
  private View holsterInstructionsView;

  //Regular drill troubleshooting
  private static int HOLSTER_OFF = 0x00;
  //Holster draw troubleshooting
  private static int HOLSTER_ON = 0x01;
  //The chosen mode, -1 until the user chooses
  private int holsterMode = -1;

  //Shared data controller
  private DataController controller = DataController.getInstance();
  //The current drill settings to troubleshoot
  private TimerSettings drillSettings = ShooterSettings.getInstance();

  /**
   * The failure code of the current attempt, 0 when there is none.
   */
  public int failureCode = 0;
  //True once a shot was detected in the current attempt
  public boolean shotDetected = false;

  /**
   * Per-attempt outcome tallies: updateStatusLabel adds to at most one of them per attempt, except
   * falsePositives, which onShotDetected raises; buildDiagnosis compares them and buildStats
   * prints them.
   */
  private int shotsDetected = 0;
  private int falsePositives = 0;
  private int spikesFailed = 0;
  private int algorithmFailed = 0;
  private int scoresFailed = 0;
  private int tweaksFailed = 0;
  private int packetDrops = 0;
  private int gangstersFailed = 0;
  private int lostData = 0;

  //Happens when there was a problem getting data, not even enough for any valid detections
  private boolean invalidData = false;

  //Sample counter written with each logged sample
  public int sampleCount;
  /**
   * Gates logSample; true from startTraining until finishTroubleshooting, so samples outside the
   * test are not written.
   */
  private boolean recording = false;
  /**
   * Makes each format's header line appear only before the first logged sample.
   */
  private boolean firstSample = true;
  /**
   * Holds open/close marks and formatted samples, and is handed to the results fragment at the
   * end.
   */
  private StringBuilder log = new StringBuilder();

  //Lets us play sounds
  private MediaPlayer beepPlayer, tripleBeepPlayer, lowBeepPlayer;

  /**
   * Progress and reset callbacks from the calibrator are ignored; only completion matters here.
   */
  @Override
  public void onProgress(int percent) {}
  @Override
  public void onReset() {}

  /**
   * Calibrator reports completion here, because onResume registers this activity as its listener.
   */
  @Override
  public void onCalibrated() {
    hideConnectModal();
  }

  /**
   * Connection is checked before calibration, so a disconnected device shows the connect message
   * even if calibrated; the modal hides only when both checks pass.
   */
  private void refreshState() {
    if (!MantisConnector.getInstance().isConnected()) {
      connectText.setText(R.string.troubleshoot_connect);
      showConnectModal();
      return;
    }
    if (!Calibrator.getInstance().isCalibrated()) {
      connectText.setText(R.string.calibrate_command);
      showConnectModal();
      return;
    }
    hideConnectModal();
  }

  /**
   * Starts with two blank lines so the tally block reads apart from the diagnosis it follows.
   */
  private String buildStats() {
    String s = "\n\n";

    s += "# Lost Data: " + lostData;
    s += "\n# Gangsters Failed: " + gangstersFailed;
    s += "\n# Spikes Failed: " + spikesFailed;
    s += "\n# Alg Failed: " + algorithmFailed;
    s += "\n# Scores Failed: " + scoresFailed;
    s += "\n# Donnas Failed: " + tweaksFailed;
    s += "\n# False Positives: " + falsePositives;
    s += "\n# Shots Detected: " + shotsDetected;
    s += "\n# BLE Is Connected: " + MantisConnector.getInstance().isConnected();

    // V1 devices report only the tag; others also report the DataController mode.
    if (MantisDevice.getInstance().isV1()) {
      s += "\n# V1";
    } else {
      s += "\n# V2 " + DataController.getInstance().getMode();
    }
    return s;
  }

  /**
   * Created with the activity, so it posts to the thread that built it; showResults and onDestroy
   * set it to null, which is the stop signal every step checks.
   */
  private Handler handler = new Handler();

  private void showReady() {
    // handler is null once results are shown or the activity is destroyed. Runnables that were
    // already running stop here instead of prompting again.
    if (handler == null) return;
    this.stepLabel.setText(R.string.ready);

    // After 1.5 s the shot prompt follows; hiding the status label removes the previous attempt's
    // result while "ready" shows.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            promptTakeShot();
          }
        },
        1500);
    this.statusLabel.setVisibility(View.INVISIBLE);
  }

  private String buildDiagnosis() {
    // The extra 1 means a category wins only if it failed at least once; with every counter at 0,
    // max is 1, no category matches, and false positives or detections decide.
    int max =
        Collections.max(Arrays.asList(gangstersFailed, spikesFailed, algorithmFailed, scoresFailed, tweaksFailed, 1));

    boolean needsMoreDetails = false;
    String diagnosis = "";
    // Branch order is the priority: disconnection, packet drops on more than one attempt, invalid
    // data, then failure categories, where a tie goes to the earlier branch (spikes 3 and scores 3
    // reports spikes).
    if (!MantisConnector.getInstance().isConnected()) {
      diagnosis = getString(R.string.disconnected_during_troubleshooter);
      needsMoreDetails = true;
    } else if (packetDrops > 1) {
      if (MantisDevice.getInstance().isV1()) {
        diagnosis = getString(R.string.troubleshooting_packet_drop_v1);
      } else {
        diagnosis = getString(R.string.troubleshooting_packet_drop_v2);
      }
      needsMoreDetails = true;
    } else if (invalidData) {
      diagnosis = getString(R.string.troubleshooter_problem_getting_valid_data);
      needsMoreDetails = true;
    } else if (this.gangstersFailed == max) {
      needsMoreDetails = true;
      diagnosis = getString(R.string.gangster_style_diagnosis);
    } else if (this.spikesFailed == max) {
      needsMoreDetails = true;

      if (drillSettings.isDryFire()) {
        if (MantisDevice.getInstance().isV1()) {
          diagnosis = getString(R.string.dry_fire_troubleshooting_thresholds);
          if (!drillSettings.usesHighSensitivity()) {
            diagnosis = diagnosis + "\n\n";
            diagnosis = diagnosis + getString(R.string.thresholds_enable_high_sensitivity);
          }
        } else {
          diagnosis = getString(R.string.dry_fire_troubleshooting_thresholds_v2);
        }
      } else {
        diagnosis = getString(R.string.live_fire_troubleshooting_thresholds);
        diagnosis += "\n\n";
        diagnosis += getString(R.string.live_fire_thresh_failed_suggestion);
      }
    } else if (this.scoresFailed == max) {
      needsMoreDetails = true;
      if (DetectionAlgorithm.getCurrent().minScore > 0) {
        diagnosis = getString(R.string.troubleshooter_min_score_set);
      } else {
        if (drillSettings.usesHighSensitivity() && MantisDevice.getInstance().isV1()) {
          diagnosis = getString(R.string.troubleshooter_high_sensitivity_failed_score);
        } else {
          diagnosis = getString(R.string.troubleshooting_scores);
        }
      }
    } else if (this.algorithmFailed == max) {
      diagnosis = getString(R.string.troubleshooter_nets_failed);
    } else if (this.tweaksFailed == max) {
      needsMoreDetails = true;
      // Building the diagnosis changes settings: this branch turns on the Donna disabled override,
      // and the false-positive branch turns it off.
      drillSettings.setDonnaDisabledOverride(true);
      diagnosis = getString(R.string.troubleshooting_tweaks_to_account);
    } else if (this.falsePositives > 0) {
      needsMoreDetails = true;
      drillSettings.setDonnaDisabledOverride(false);
      diagnosis = getString(R.string.troubleshooting_false_positives);
    } else if (this.shotsDetected == 10) {
      needsMoreDetails = true;
      diagnosis = getString(R.string.troubleshooting_everything_is_fine);
    } else {
      diagnosis = getString(R.string.troubleshooter_failed);
    }

    // Every branch except the algorithm and generic failure cases asks the user to report data.
    if (needsMoreDetails) {
      diagnosis += "\n\n";
      diagnosis += getString(R.string.troubleshooting_report_data);
    }

    return diagnosis;
  }

  /**
   * Stores the chosen mode and refreshes the connect modal, then fades the chooser out over 500 ms
   * before fading in the next view.
   */
  private void fadeOutX10(final boolean holster) {
    holsterMode = holster ? HOLSTER_ON : HOLSTER_OFF;
    refreshState();
    AlphaAnimation a = new AlphaAnimation(1.0F, 0.0F);
    a.setDuration(500L);

    a.setAnimationListener(
        new Animation.AnimationListener() {

          @Override
          public void onAnimationEnd(Animation animation) {
            x10View.setVisibility(View.GONE);

            if (holster) {
              Utilities.fadeIn(holsterInstructionsView);
              // Only the holster path writes this preference; the regular path leaves it
              // untouched.
              Prefs.putInt("HolsterTroubleshooting", 5);
            } else {
              Utilities.fadeIn(explanationView);
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationStart(Animation animation) {}
        });
    x10View.startAnimation(a);
  }

  /**
   * A lost connection ends the run right away, without filing the attempt under any counter.
   */
  private void nextAttempt() {
    if(!MantisConnector.getInstance().isConnected()) {
      finishTroubleshooting();
      return;
    }

    updateStatusLabel();

    // One cycle takes about 8.3 s: 1.5 s ready, 2.3 s shot window, 0.5 s after close, 4 s pause;
    // after the tenth attempt, or a forced 10, the run ends.
    if (this.attemptCount < 10) {
      if (handler != null) {
        handler.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                showReady();
              }
            },
            4000);
      }
    } else {
      finishTroubleshooting();
    }
  }

  /**
   * Low beep ends the shot window, and the close mark brackets that attempt's samples in the log;
   * the 500 ms delay still lets a late detection count before nextAttempt files the attempt.
   */
  private void promptClose() {
    this.lowBeepPlayer.start();
    this.log = this.log.append("\nClose Mark\n");
    this.stepLabel.setText(R.string.reset_the_firearm);

    if (handler != null) {
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              nextAttempt();
            }
          },
          500);
    }
  }

  /**
   * Detaching from the controller and nulling handler stop incoming callbacks and pending
   * runnables before the results render.
   */
  private void showResults() {
    controller.activity = null;
    if (handler != null) handler.removeCallbacksAndMessages(null);
    handler = null;
    this.statusLabel.setVisibility(View.GONE);
    this.stepLabel.setVisibility(View.GONE);
    // DataPipe's own log follows a separator, after this activity's marks and samples.
    this.log.append("\n\n# -------------\n\n" + DataPipe.getInstance().getLog());
    this.resultsFragment.showResults(buildDiagnosis(), buildStats(), this.log.toString());
  }

  /**
   * The explanation fades out while the controller and drop monitor reset, drill id 0 is chosen
   * and recording starts.
   */
  private void startTraining() {
    AlphaAnimation a = new AlphaAnimation(1.0F, 0.0F);
    a.setDuration(500L);

    a.setAnimationListener(
        new Animation.AnimationListener() {

          @Override
          public void onAnimationEnd(Animation animation) {
            explanationView.setVisibility(View.GONE);
            stepLabel.setVisibility(View.VISIBLE);
            stepLabel.setAlpha(0);
            stepLabel.animate().alpha(1).setDuration(500);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationStart(Animation animation) {}
        });
    this.explanationView.startAnimation(a);

    controller.reset();
    PacketDropMonitor.getInstance().reset();
    controller.drill = Drill.findById(0);
    controller.startRecording();
    recording = true;
    this.stepLabel.setText(R.string.reset_the_firearm);

    // The user gets 5 s to reset the firearm before the first ready prompt.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            showReady();
          }
        },
        5000);
  }

  /**
   * Per-attempt state is cleared before the beep, so a detection or failure code left from the
   * previous attempt cannot count for this window.
   */
  private void promptTakeShot() {
    if (handler == null) return;

    shotDetected = false;
    failureCode = 0;
    DataPipe.getInstance().setStopReason("");
    this.stepLabel.setText(R.string.take_a_shot);
    // Counted at the prompt, so nextAttempt's check against 10 comes after the tenth window.
    this.attemptCount += 1;

    // The shot window lasts 2.3 s, closed by promptClose.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            promptClose();
          }
        },
        2300);
    this.log = this.log.append("\nOpen Mark\n");
    this.beepPlayer.start();
  }

  /**
   * The session is replaced with a fresh SessionStore before recording stops and the controller
   * resets, then the results are shown.
   */
  private void finishTroubleshooting() {
    this.log = this.log.append("\nClose Mark\n");
    this.tripleBeepPlayer.start();
    recording = false;
    this.stepLabel.setText(R.string.done);

    controller.session = new SessionStore();
    controller.stopRecording();
    controller.reset();

    showResults();
  }

  /**
   * Resets text and a theme-dependent default color first, so the result shown is only this
   * attempt's.
   */
  private void updateStatusLabel() {
    statusLabel.setText("");
    statusLabel.setTextColor(Color.YELLOW);
    if(ShooterSettings.getInstance().isLightTheme()) {
      statusLabel.setTextColor(Color.GRAY);
    }

    this.statusLabel.setVisibility(View.VISIBLE);
    // Priority: a detection beats packet loss, which beats failure codes, checked in the order 2,
    // 4, 3, 5, 1; code 0 with no shot falls to the invalid-data case.
    if (shotDetected) {
      statusLabel.setText(R.string.shot_detected);
      statusLabel.setTextColor(Color.GREEN);
      shotsDetected++;
    } else if (PacketDropMonitor.getInstance().getDropPercent() > 8) {
      String s = getResources().getString(R.string.losing_percentage_data);
      statusLabel.setText(String.format(s, (int) PacketDropMonitor.getInstance().getDropPercent()));
      packetDrops++;
    } else if (failureCode == 2) {
      statusLabel.setText(R.string.vibrations_too_weak);
      spikesFailed++;
    } else if (failureCode == 4) {
      statusLabel.setText(R.string.score_too_low);
      scoresFailed++;
    } else if (failureCode == 3) {
      statusLabel.setText(R.string.algorithm_rejected_shot);
      algorithmFailed++;
    } else if (failureCode == 5) {
      statusLabel.setText(R.string.vibrations_too_weak);
      tweaksFailed++;
    } else if (failureCode == 1) {
      statusLabel.setText(getString(R.string.not_pointed_horizontally));
      gangstersFailed++;

      // A fifth code-1 failure forces attemptCount to 10, so nextAttempt ends the run.
      if (gangstersFailed > 4) attemptCount = 10;
    } else {
      // Neither a detection nor a failure code means no usable data, so the run ends and the
      // diagnosis reports invalid data.
      this.invalidData = true;
      attemptCount = 10;
      statusLabel.setTextColor(Color.RED);
      statusLabel.setText(getString(R.string.not_getting_data));
    }

    // Reset after each attempt, so the next drop percentage covers only its own interval.
    PacketDropMonitor.getInstance().reset();
  }

  /**
   * A second or later detection in one attempt counts as a false positive: three detections in one
   * window leave shotDetected true and add 2.
   */
  public void onShotDetected() {
    if (this.shotDetected) falsePositives++;
    shotDetected = true;
  }

  /**
   * Chooses one of three line formats: Dfmx devices add an index column, type "H" samples log
   * power, gyro and angles, and all others log six accel/gyro axes through Utilities.toKeyedHex.
   */
  public void logSample(SensorSample newSample) {
    if(!recording) return;

    final SensorSample sample = newSample;
    this.log.append("\n");

    if(MantisDevice.getInstance().isDfmx()) {
      if (this.firstSample) {
        this.log.append("# header | jm, gx, gz, abp, abr, dfm, pc\n");
      }
      // Locale.US keeps a decimal point in the numbers whatever the device locale; sampleCount is
      // written as is and not changed here.
      this.log.append(String.format(Locale.US, "%f, %f, %f, %f, %f, %d, %d",
          sample.getPower(), sample.getGyroX(), sample.getGyroZ(),
          sample.getAngleX(), sample.getAngleY(),
          sample.getIndex(), sampleCount));
    } else if(sample.getType().equals("H")) {
      if (this.firstSample) {
        this.log.append("# header | jm, gx, gz, abp, abr, pc\n");
      }

      this.log.append(String.format(Locale.US, "%f, %f, %f, %f, %f, %d",
          sample.getPower(), sample.getGyroX(), sample.getGyroZ(),
          sample.getAngleX(), sample.getAngleY(),
          sampleCount));

    } else {
      if (this.firstSample) {
        this.log.append("# header | ax, ay, az, gx, gy, gz, pc\n");
      }
      this.log.append(Utilities.toKeyedHex(String.format(Locale.US, "%f, %f, %f, %f, %f, %f, %d",
          sample.getAccelX(), sample.getAccelY(), sample.getAccelZ(),
          sample.getGyroX(), sample.getGyroY(), sample.getGyroZ(),
          sampleCount)));
    }

    this.firstSample = false;
  }

  /**
   * Returns early if the modal is already gone; otherwise the fade is posted to the view so it
   * runs on the UI thread.
   */
  public void hideConnectModal() {
    if (connectModal.getVisibility() == View.GONE) return;
    connectModal.post(new Runnable() {
      @Override
      public void run() {
        // Set visible first so the fade runs from a shown state to GONE.
        connectModal.setVisibility(View.VISIBLE);
        AlphaAnimation a = new AlphaAnimation(1.0F, 0.0F);
        a.setDuration(500L);

        a.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationEnd(Animation animation) {
            connectModal.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationStart(Animation animation) {}
        });
        connectModal.startAnimation(a);
      }
    });
  }

  /**
   * Refreshes the connect modal, then fades out the settings fragment's view and fades in the
   * explanation over 500 ms each.
   */
  public void showExplanation() {
    refreshState();

    AlphaAnimation a = new AlphaAnimation(1.0F, 0.0F);
    a.setDuration(500L);

    a.setAnimationListener(
        new Animation.AnimationListener() {

          @Override
          public void onAnimationEnd(Animation animation) {
            confirmSettingsFragment.getView().setVisibility(View.GONE);
            explanationView.setVisibility(View.VISIBLE);
            explanationView.setAlpha(0.F);
            explanationView.animate().alpha(1).setDuration(500);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationStart(Animation animation) {}
        });

    confirmSettingsFragment.getView().startAnimation(a);
  }

  /**
   * Has no visibility guard, so a repeat call restarts the fade-in from fully transparent.
   */
  public void showConnectModal() {
    connectModal.setAlpha(0.F);
    connectModal.setVisibility(View.VISIBLE);
    connectModal.animate().alpha(1.0F).setDuration(500);
  }

  /**
   * Dismissing the results and acknowledging the holster instructions both close the activity.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.dismiss_troubleshooter_results_btn:
        finish();
        break;
      case R.id.start_btn:
        startTraining();
        break;
      case R.id.regular_drills:
        fadeOutX10(false);
        break;
      case R.id.holster_draws:
        fadeOutX10(true);
        break;
      case R.id.holster_okay:
        finish();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.activity_troubleshooting);
    // Keeps the screen on through the whole timed test.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    this.beepPlayer = MediaPlayer.create(this, R.raw.beep_02);
    this.lowBeepPlayer = MediaPlayer.create(this, R.raw.low_beep);
    this.tripleBeepPlayer = MediaPlayer.create(this, R.raw.triple_beep);
    this.confirmSettingsFragment =
        (ConfirmSettingsFragment)
            getSupportFragmentManager()
                .findFragmentById(R.id.confirm_settings_frag);

    this.resultsFragment =
        (TroubleshooterResultsFragment)
            getSupportFragmentManager()
                .findFragmentById(R.id.troubleshooter_results_frag);
    // Gives the settings fragment a reference back to this activity.
    this.confirmSettingsFragment.troubleshootingActivity = this;
    this.holsterInstructionsView = this.findViewById(R.id.holster_instructions);
    this.explanationView = this.findViewById(R.id.explanation_view);
    this.stepLabel = this.findViewById(R.id.step_label);
    this.statusLabel = this.findViewById(R.id.status_label);
    this.connectText = this.findViewById(R.id.connect_text);
    this.connectModal = this.findViewById(R.id.connect_modal);
    this.x10View = this.findViewById(R.id.x10_view);

    // Every stage starts hidden; later steps fade them in one at a time.
    this.explanationView.setVisibility(View.GONE);
    this.stepLabel.setVisibility(View.GONE);
    this.statusLabel.setVisibility(View.GONE);
    this.connectModal.setVisibility(View.GONE);
    this.resultsFragment.getView().setVisibility(View.GONE);
    this.x10View.setVisibility(View.GONE);
    holsterInstructionsView.setVisibility(View.GONE);

    this.findViewById(R.id.start_btn).setOnClickListener(this);
    findViewById(R.id.holster_draws).setOnClickListener(this);
    findViewById(R.id.regular_drills).setOnClickListener(this);
    findViewById(R.id.holster_okay).setOnClickListener(this);
    findViewById(R.id.dismiss_troubleshooter_results_btn).setOnClickListener(this);

    // Transparent background with JavaScript enabled for the embedded player.
    videoWebView = (WebView) findViewById(R.id.video);
    videoWebView.setBackgroundColor(0x00000000);
    WebSettings webSettings = videoWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    if (videoWebView != null) {
      videoWebView.setVisibility(View.VISIBLE);
      // The video identifier is placed into an inline iframe page and loaded as HTML.
      String video = "wSvVHCsw-zs";
      String data = "<html><body style=\"margin:0px;padding:0px;\"><iframe width=\"300\" height=\"165\" src=\"https://www.youtube.com/embed/" + video + "?rel=0\"" +
          " frameborder=\"0\" allowfullscreen></body></iframe><html>";
      videoWebView.loadData(data, "text/html", "utf-8");
    }
  }

  @Override
  public void onDestroy() {
    // Clearing callbacks and nulling handler stops pending runnables; one already running stops at
    // its null check. The three players are then released.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    handler = null;
    if (beepPlayer != null) beepPlayer.release();
    if (lowBeepPlayer != null) lowBeepPlayer.release();
    if (tripleBeepPlayer != null) tripleBeepPlayer.release();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Detaching while paused means no data reaches this activity in the background.
    DataController.getInstance().activity = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reattaches to receive data, takes calibrator callbacks again, and rechecks connection and
    // calibration.
    DataController.getInstance().activity = this;
    Calibrator.getInstance().setListener(this);
    refreshState();
  }
}
