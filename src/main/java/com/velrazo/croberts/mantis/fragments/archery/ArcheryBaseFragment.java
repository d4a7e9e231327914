/*
 * Registers the fragment with both the data controller and the archery controller while it is
 * resumed, and removes it on pause, so events arrive only between onResume and onPause. Session
 * and shot callbacks default to empty bodies; each subclass must supply onRefresh, which runs
 * right after registration.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.archery.ArcheryController;

public abstract class ArcheryBaseFragment extends Fragment implements ArcheryController.ArcheryListener, DataController.SessionListener
{
    // Lifecycle
    @Override
    public void onResume()
    {
        super.onResume();

        // Add listeners
        DataController.getInstance().listeners.add(this);
        ArcheryController.getInstance().addListener(this);
        onRefresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Remove listeners
        DataController.getInstance().listeners.remove(this);
        ArcheryController.getInstance().removeListener(this);
    }

    // Events
    @Override
    public void onSessionStarted()
    {

    }

    @Override
    public void onSessionStopped()
    {

    }

    @Override
    public abstract void onRefresh();

    @Override
    public void onShotUpdate(Shot shot)
    {

    }
}
