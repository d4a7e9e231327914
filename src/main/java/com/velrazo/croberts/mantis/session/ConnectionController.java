/*
 * A singleton that listens to connector status and relays it to registered listeners. It also
 * holds an unsynced session that has shots so the session can be resumed later. getInstance
 * registers itself as the connector's status listener on first use. On disconnect, listeners hear
 * false; on connect, they receive the held session, which may be null. resumePendingCourse makes
 * the held session current again.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ConnectionController implements MantisConnector.StatusListener
{
    private String TAG = "ConnectionController";
    private static ConnectionController instance = null;
    private ArrayList<ConnectionListener> listeners = new ArrayList<>();
    /**
     * The session held across a disconnect; resumePendingCourse and reset clear it.
     */
    private Session pendingCourse;

    public static ConnectionController getInstance()
    {
        if(instance == null) {
            instance = new ConnectionController();
            MantisConnector.getInstance().setStatusListener(instance);
        }

        return instance;
    }

    /// MantisConnector.StatusListener implementations ///////////////

    @Override
    public void onDisconnected()
    {
        Logger.logDebug(TAG, "didDisconnect");
        Session s = DataController.getInstance().session;

        // Only a session with at least one shot that has not been synced is worth holding.
        if(isConnected() && s != null && s.getShots().size() > 0 && !s.synced) {
            Logger.logDebug(TAG, "Hold on to resume later");
            pendingCourse = s;
        }

        for(ConnectionListener l : listeners){
            l.onConnectionStateChanged(false);
        }
    }

    @Override
    public void onConnected()
    {
        Logger.logDebug(TAG, "didConnect");
        for(ConnectionListener l : listeners) {
            // Every listener gets the held session, which is null when none was kept; the session
            // is not cleared here.
            l.onSessionRestored(pendingCourse);
        }
    }

    /// End MantisConnector.StatusListener implementations ///////////

    public void addListener(ConnectionListener listener)
    {
        listeners.add(listener);
    }

    // Holds on to the current session when it can be resumed later.
    public boolean hasPendingCourse()
    {
        Session s = DataController.getInstance().session;
        // Captures the current session as onDisconnected does, but only when nothing is held yet
        // and the connector itself reports no connection.
        if(isConnected() && pendingCourse == null && (!MantisConnector.getInstance().isConnected()) && s.getShots().size() > 0 && !s.synced) {
            pendingCourse = DataController.getInstance().session;
        }

        return pendingCourse != null;
    }

    // Tells the listeners that the connection is back.
    public void onReconnect()
    {
        Logger.logDebug(TAG, "reconnect");
        for(ConnectionListener l : listeners) {
            l.onConnectionStateChanged(true);
        }
    }

    // Replaces the current session with the one held on disconnect.
    public void resumePendingCourse()
    {
        Logger.logDebug(TAG, "reloadSession");
        // Expects a held session, as hasPendingCourse reports. The held session becomes current,
        // and its local copy is deleted before the reference is dropped.
        DataController.getInstance().session = pendingCourse;
        pendingCourse.deleteLocal();
        pendingCourse = null;
    }

    public void removeListener(ConnectionListener listener)
    {
        listeners.remove(listener);
    }

    public void reset()
    {
        Logger.logDebug(TAG, "reset");
        pendingCourse = null;
    }

    public interface ConnectionListener {
        void onConnectionStateChanged(boolean isConnected);
        void onSessionRestored(Session s);
    }

    public boolean isConnected()
    {
        return false;
    }
}
