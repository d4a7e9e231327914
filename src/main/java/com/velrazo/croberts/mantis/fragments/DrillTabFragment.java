/*
 * Sets up a two-tab host with a drill picker and a training screen, and when a session is restored
 * it shows a drills explanation dialog if that dialog says it should explain. The dialog reference
 * is set when the dialog is shown and cleared in onDone, so at most one dialog is started until
 * the current one reports it is done.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;

import androidx.fragment.app.FragmentTabHost;

import com.velrazo.croberts.mantis.customviews.shotgun.DrillsExplainDialog;
import com.velrazo.croberts.mantis.fragments.calibration.TrainManagerFragment;
import com.velrazo.croberts.mantis.fragments.shotgun.ShotgunTrainFragment;
import com.velrazo.croberts.mantis.session.Session;

public class DrillTabFragment extends TrainManagerFragment implements
        DrillsExplainDialog.DrillsExplainListener {

    /**
     * Holds the dialog from the moment it is shown until onDone clears it; while non-null, later
     * restores do not open another.
     */
    private DrillsExplainDialog cantOverlay = null;

    @Override
    protected void setupTabs() {
        FragmentTabHost host = tabHost;
        host.addTab(host.newTabSpec("select-drill")
                        .setIndicator("select-drill"), ShotgunDrillsFragment.class,
                null);
        FragmentTabHost trainHost = tabHost;
        trainHost.addTab(
                trainHost.newTabSpec("train").setIndicator("train"),
                ShotgunTrainFragment.class, null);
    }

    @Override
    public void onDone() {
        cantOverlay = null;
    }

    @Override
    public void onSessionRestored(Session session) {
        super.onSessionRestored(session);
        if(cantOverlay == null && DrillsExplainDialog.shouldExplain()) {
            Activity activity = getActivity();
            if(activity == null)
                return;

            // The dialog is built and shown on the UI thread, and the field is only assigned
            // inside this runnable.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cantOverlay = new DrillsExplainDialog(DrillTabFragment.this);
                    cantOverlay.showDialog(activity);
                }
            });
        }
    }

}
