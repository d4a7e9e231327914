/*
 * Shows a running shot count while shots are being troubleshooted, next to a count of recoil
 * broadcasts received. The "updateForRecoil" receiver and the DataController session listener are
 * added in onResume and removed in onPause, so the label is only updated while the screen is in
 * front. Starting a session turns on the global debugRecord flag and marks the session as
 * troubleshooting. Any train settings fragment attached here is switched into troubleshooter mode.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.shotgun.ShotgunTrainSettingsFragment;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppCustomizations;
import com.velrazo.croberts.mantis.util.Logger;

public class ShotgunTroubleShooterActivity extends MantisBaseActivity implements DataController.SessionListener {

    /**
     * Counts recoil broadcasts since creation or the last session reset, apart from the session's
     * stored shots, so the label reads "stored [recoils]", e.g. "3 [5]" after five recoils
     * produced three shots.
     */
    private int shotCount = 0;
    private String logTag = "ShotgunTroubleShooterActivity";

    private TextView shotsLabel;

    /**
     * The receiver is only registered between onResume and onPause, so recoils that arrive while
     * paused are not counted.
     */
    private BroadcastReceiver recoilReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            onRecoilReceived();
        }
    };

    /**
     * The label is set through runOnUiThread so the view is touched on the UI thread whatever
     * thread delivers the call.
     */
    private void onRecoilReceived () {
        Logger.logDebug(logTag, "Received Recoil!");
        shotCount ++;
        runOnUiThread(new Runnable () {
            @Override
            public void run () {
                shotsLabel.setText(DataController.getInstance().session.getShots().size() + " [" + shotCount + "]");
            }
        });

    }

    @Override
    public void onSessionStarted(){
        // onPause clears debugRecord again but leaves the session's troubleshooting flag set.
        AppCustomizations.debugRecord = true;
        DataController.getInstance().session.troubleshooting = true;
    }

    // Puts the attached train settings fragment into troubleshooter mode
    @Override
    public void onAttachFragment(Fragment fragment){
        super.onAttachFragment(fragment);
        // Runs for every attached fragment; only a ShotgunTrainSettingsFragment is changed.
        if(fragment instanceof ShotgunTrainSettingsFragment){
            ((ShotgunTrainSettingsFragment)fragment).troubleshooterMode = true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_shotgun_trouble_shooter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The label has to be found here, because the receiver and listener that write to it are
        // only registered later in onResume.
        shotsLabel = findViewById(R.id.label_shots);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the screen; the super call still runs for every item and its
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSessionStopped(){

    }


    @Override
    protected void onPause () {
        super.onPause();
        // Undoes onResume: debugRecord off, listener removed, receiver unregistered, so no
        // callback reaches the label while paused.
        AppCustomizations.debugRecord = false;

        DataController.getInstance().listeners.remove(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recoilReceiver);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // The action string must match the one used when the recoil intent is broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(recoilReceiver, new IntentFilter("updateForRecoil"));

        // Register as a listener

        DataController.getInstance().drill = Drill.findById(0);
        // Drill 0 is selected again on every resume before this activity joins the session
        // listeners.
        DataController.getInstance().listeners.add(this);
    }

    @Override
    public void onShotUpdate(Shot shot) {
        runOnUiThread(new Runnable () {
            @Override
            public void run () {
                // Shows only the stored shot count; the bracketed recoil count returns with the
                // next recoil.
                shotsLabel.setText(DataController.getInstance().session.getShots().size() + "");
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onSessionReset() {
        // A reset zeroes the recoil counter and the label shows just "0".
        shotCount = 0;

        runOnUiThread(new Runnable () {
            @Override
            public void run () {
                shotsLabel.setText(0 + "");
            }
        });

    }
}
