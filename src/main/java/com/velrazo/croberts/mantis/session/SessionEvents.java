/*
 * Fans session and shot events out to the listeners held in two public lists on one lazily created
 * instance. Each notify method calls every listener of its kind in the order it was added. Adding
 * or removing a listener from inside a callback changes the list during iteration, so ArrayList
 * then throws ConcurrentModificationException.
 */
package com.velrazo.croberts.mantis.session;

import java.util.ArrayList;

public class SessionEvents {

    private static SessionEvents instance;
    public ArrayList<ShotListener> shotListeners = new ArrayList<>();
    public ArrayList<SessionListener> sessionListeners = new ArrayList<>();

    public static SessionEvents getInstance() {
        if (instance == null) {
            instance = new SessionEvents();
        }
        return instance;
    }

    public void notifySessionListeners(Target target) {
        for (SessionListener listener : sessionListeners) {
            listener.onSessionChanged(target);
        }
    }

    public void notifyShotsFinished() {
        for (ShotListener listener : shotListeners) {
            listener.onShotsFinished();
        }
    }

    public void notifyShot(SessionStore data, Target target) {
        for (ShotListener listener : shotListeners) {
            listener.onShot(data, target);
        }
    }

    public interface SessionListener {
        public void onSessionChanged(Target target);
    }

    public interface ShotListener {
        public void onShot(SessionStore store, Target target);

        public void onShotsFinished();
    }
}
