/*
 * Walks the user through a fixed series of confirmation screens, one per shooting setting, each
 * showing an image, a label and an optional note. Each press of the confirm button raises the step
 * counter, fades the current screen out, and rebuilds it from ShooterSettings,
 * DetectionAlgorithm.getCurrent() and MantisDevice. A step whose setting needs no confirmation
 * skips itself forward within the same rebuild. When the counter reaches 8, the hosting
 * TroubleshootingActivity is told to show its explanation and the screen's views are hidden.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;

public class ConfirmSettingsFragment extends Fragment{
    private TextView confirmButton;
    private ImageView imageView;
    private ImageView alertView;
    private TextView settingsLabel;
    private TextView noteLabel;
    /**
     * Current screen, starting at 1. It only ever increases, either in the click handler or when
     * showCurrentStep skips a screen, and 8 means the sequence is finished.
     */
    private int step = 1;

    /**
     * Must be assigned before the user can reach step 8, because showCurrentStep calls
     * showExplanation on it with no null check.
     */
    public TroubleshootingActivity troubleshootingActivity;

    /**
     * Plays a one-shot alpha fade, from 0 to 1 when fadeIn is true and from 1 to 0 otherwise;
     * speed is the duration in milliseconds.
     */
    private void animateView(View view, boolean fadeIn, int speed){
        AlphaAnimation anim = fadeIn ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(speed);
        view.startAnimation(anim);
    }

    /**
     * The labels and button fade out over 500 ms while the image fades over 510 ms. The image's
     * end callback drives the next screen, so it fires only after the other fades have finished.
     */
    private void fadeOutAndAdvance(){
        animateView(settingsLabel, false, 500);
        animateView(noteLabel, false,500 );
        animateView(confirmButton, false, 500);

        Animation fadeAnim =  new AlphaAnimation(1, 0);
        fadeAnim.setDuration(510);
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // True means the steps are exhausted (step 8), so the views are removed from the
                // layout instead of fading back in.
                if( showCurrentStep() ){
                    settingsLabel.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    noteLabel.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);

                }else{
                    // slowly fade back in
                    animateView(settingsLabel, true, 500);
                    animateView(imageView, true,500 );
                    animateView(noteLabel, true,500 );
                    animateView(confirmButton, true,1500 );
                    // Re-enables the button that the click handler disabled, so the next press can
                    // only come after the new screen is built.
                    confirmButton.setEnabled(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(fadeAnim);
    }

    /**
     * Builds the screen for the current step and returns true only when no steps remain. The step
     * blocks are separate ifs in ascending order, so a block that raises step hands over to the
     * next block in the same call. Example: step 5 with high sensitivity off becomes 6; with
     * minScore 0 it becomes 7; with detectionDelay 0.05 it becomes 8, and the call returns true.
     */
    private boolean showCurrentStep(){
        ShooterSettings settings = ShooterSettings.getInstance();
        // Clears the note and hides the alert so nothing carries over from the previous screen;
        // each step that needs them sets them again.
        noteLabel.setText("");
        alertView.setVisibility(View.GONE);

        // Fallback image, used for a top mount and for any fireType other than 1, 2 or 3.
        int displayImage = R.drawable.rifle_top;
        if(this.step == 1){
            displayImage = R.drawable.shotgun_example;
            settingsLabel.setText(R.string.shotgun);
        }

        if(this.step == 2){
            // fireType values 2, 1 and 3 each pick their own image and label. Any other value
            // leaves the label with the previous screen's text.
            if(DetectionAlgorithm.getCurrent().fireType == 2) {
                displayImage = R.drawable.dry_round;
                settingsLabel.setText(R.string.dry_fire_detection);
            }else if(DetectionAlgorithm.getCurrent().fireType == 1) {
                displayImage = R.drawable.shotgun_shell;
                settingsLabel.setText(R.string.live_fire_detection);
            }else if(DetectionAlgorithm.getCurrent().fireType == 3) {
                displayImage = R.drawable.co2_can;

                if(settings.isPistol()){
                    settingsLabel.setText(getString(R.string.co2_blowback));
                    noteLabel.setText(getString(R.string.shooting_air_pistol));
                }else{
                    settingsLabel.setText(getString(R.string.co2_fire_detection));
                }
            }
        }

        if(this.step == 3){
            if(settings.isBackwards()){
                displayImage = MantisDevice.getInstance().isV1() ? R.drawable.v1_backward_mount  : R.drawable.x10_backward_mount;
                settingsLabel.setText(getString(R.string.backward_mount));
            }else{
                displayImage = MantisDevice.getInstance().isV1() ? R.drawable.v1_forward_mount : R.drawable.x10_forward_mount;
                settingsLabel.setText(getString(R.string.forward_mount));
            }

            noteLabel.setText(getString(R.string.forward_backward_explanation));
        }

        if(this.step == 4){
            if(settings.isBottomMount()) {
                if(!settings.isPistol()) {
                    displayImage = R.drawable.rifle_bottom;
                    settingsLabel.setText(getString(R.string.bottom_mount));
                }else{
                    // A pistol on a bottom mount gets no screen here and falls through to the step
                    // 5 block below.
                    this.step = 5;
                }
            }else if( settings.isTopMount()) {
                settingsLabel.setText(getString(R.string.top_mount));
            }else if( settings.isRightMount() ) {
                displayImage = R.drawable.rifle_right;
                settingsLabel.setText(getString(R.string.right_mount));
            }else if( settings.isLeftMount() ){
                displayImage = R.drawable.rifle_left;
                settingsLabel.setText(getString(R.string.left_mount));
            }

            // Any pistol mount other than bottom shows the alert icon and a note suggesting the
            // bottom mount.
            if(settings.isPistol() && !settings.isBottomMount()) {
                alertView.setVisibility(View.VISIBLE);
                noteLabel.setText(getString(R.string.probably_want_bottom_mount));
            }
        }

        if(this.step == 5) {
            // make sure we have a V1 before asking about high sensitivity
            if(settings.usesHighSensitivity() && MantisDevice.getInstance().isV1()) {
                displayImage = R.drawable.soft_trigger;
                settingsLabel.setText(getString(R.string.high_sensitivity_enabled));
                noteLabel.setText(getString(R.string.high_sensitivity_explanation));

                // In live mode the explanation note is replaced by a warning, and the alert icon
                // is shown.
                if(settings.isLive()) {
                    alertView.setVisibility(View.VISIBLE);
                    noteLabel.setText(getString(R.string.high_sensitivity_might_not_be_needed));
                }
            }else{
                // jump to the next step
                this.step = 6;
            }
        }

        if(this.step == 6) {
            // A positive minimum score is formatted into both the title and the note; zero or less
            // skips to step 7.
            if(DetectionAlgorithm.getCurrent().minScore > 0){
                displayImage = R.drawable.spider_screenshot;
                String title = String.format(getString(R.string.value_min_score), DetectionAlgorithm.getCurrent().minScore);
                settingsLabel.setText(title);

                String msg = String.format(getString(R.string.ignoring_values), DetectionAlgorithm.getCurrent().minScore);
                noteLabel.setText(msg);
            }else{
                this.step = 7;
            }
        }

        if(this.step == 7) {
            // Only delays above 0.1 get a screen of their own.
            if(DetectionAlgorithm.getCurrent().detectionDelay > 0.1){
                displayImage = R.drawable.clock_3;
                settingsLabel.setText(getString(R.string.shot_detection_delay));
                noteLabel.setText(getString(R.string.troubleshooter_delay_explanation));
            }else{
                // keep going
                this.step = 8;
            }
        }

        // Returns before setImageResource, so on the final step the image is left as it was until
        // the views are hidden.
        if(this.step == 8){
            troubleshootingActivity.showExplanation();
            return true;
        }

        imageView.setImageResource(displayImage);

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_confirm_settings, container, false);

        imageView = (ImageView)parent.findViewById(R.id.imageView);
        alertView = (ImageView)parent.findViewById(R.id.alertView);
        settingsLabel = (TextView)parent.findViewById(R.id.settings_label);
        noteLabel = (TextView)parent.findViewById(R.id.note_label);
        confirmButton = (TextView)parent.findViewById(R.id.settings_confirmed_btn);
        // Disables the button before advancing, so repeated presses cannot skip a screen while the
        // fade is running.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                step++;
                fadeOutAndAdvance();
            }
        });

        // Draws step 1 without animation; with step still at 1 this call returns false.
        showCurrentStep();
        return parent;
    }
}
