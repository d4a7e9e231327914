/*
 * Shotgun screen base that registers with DataController and ShotgunController while resumed and
 * gives empty defaults for the started, stopped, shot-update and set-selected callbacks.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;

/**
 * Receives controller and session callbacks only between onResume and onPause. Subclasses must
 * handle shot selection and onSessionReset; the other callbacks do nothing.
 */
public abstract class BaseShotgunFragment extends Fragment implements ShotgunController.ShotgunListener, DataController.SessionListener {

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses that override onResume call super first, so registration happens before they
        // read controller state.
        DataController.getInstance().listeners.add(this);

        ShotgunController.getInstance().addListener(this);
    }


    @Override
    public void onShotUpdate(Shot shot) {

    }

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
        ShotgunController.getInstance().removeListener(this);
    }

    @Override
    public void onSessionStopped() {

    }

    @Override
    public void onSetSelected(ShotgunSet shotgunSet) {

    }

    @Override
    public abstract void onShotSelected(ShotgunShot shot, boolean fromSwipe);

    @Override
    public abstract void onSessionReset();
}
