/*
 * Runs the shotgun training screen: it hosts a ShotgunScreensFragment child and updates it on each
 * recoil. onResume loads DataController's session into ShotgunController and registers for the
 * local "updateForRecoil" broadcast; onPause unregisters it, so recoils are handled only while the
 * fragment is resumed. On a recoil, the controller's session is set again and history's last shot
 * goes to the child as the latest shot.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.calibration.BaseTrainFragment;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class ShotgunTrainFragment extends BaseTrainFragment {
    private String tag = "ShotgunTrainFragment";

    private ShotgunScreensFragment screensFragment;

    /**
     * Runs on each "updateForRecoil" broadcast. screensFragment is set in onCreateView, which runs
     * before onResume registers this receiver.
     */
    private BroadcastReceiver recoilReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug(tag, "Received Recoil!");
            // The cast requires DataController's session to be a ShotgunSession.
            ShotgunController.getInstance().setSession((ShotgunSession) DataController.getInstance().session);
            ShotgunShot shot = ShotgunController.getInstance().history.lastShot();
            screensFragment.onShotSelected(shot, true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        ShotgunController.getInstance().loadSession((ShotgunSession) DataController.getInstance().session);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(recoilReceiver, new IntentFilter("updateForRecoil"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shotgun_train, container, false);

        bindViews(v);

        // The child comes from this layout and starts on screen 0 with tab 0 selected.
        screensFragment = (ShotgunScreensFragment) getChildFragmentManager().findFragmentById(R.id.screens_fragment);
        screensFragment.showScreen(0);
        screensFragment.selectTab(0);

        return v;
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();
        // After the base reset, the controller is reloaded from DataController's current session,
        // which must be a ShotgunSession.
        ShotgunController.getInstance().loadSession((ShotgunSession) DataController.getInstance().session);
    }

    @Override
    public void onShotUpdate(Shot shot) {
        // Only logs here; the screens update when the recoil broadcast arrives.
        Logger.logDebug(tag, "Detected shot... waiting for recoil");
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recoilReceiver);
    }
}
