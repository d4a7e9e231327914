/*
 * Holds the process-wide current shotgun session, its ShotgunHistory of sets and the selected
 * shot, and notifies registered listeners of changes. loadSession, setSession and reloadShots
 * rebuild the history from the session's shots and generate physics for the last set straight
 * away. rebuild then hands every set to a background task. History contents are read and rebuilt
 * under a lock on the history object, which the background task also takes. rebuild notifies
 * listeners after releasing that lock.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import android.os.AsyncTask;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ShotgunController {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ShotgunController instance;
    private ShotgunSession session;
    private String logTag = "ShotgunController";
    private ShotgunShot selectedShot;
    private ArrayList<ShotgunListener> listeners = new ArrayList();
    public ShotgunHistory history = new ShotgunHistory();
    public boolean isTrainingMode = true;
    public boolean needsRefresh = false;

    public ShotgunController() {
    }

    public static ShotgunController getInstance() {
        if (instance == null) {
            instance = new ShotgunController();
        }

        return instance;
    }

    /**
     * The last set's physics are generated synchronously so the newest set is ready before
     * onDataChanged fires. The background task then regenerates physics for every set, including
     * the last one again.
     */
    private void rebuild(ArrayList<Shot> shots) {
        Logger.logDebug(this.logTag, "RECREATING EVERYTHING");
        synchronized (this.history) {
            this.history.reset();
            this.history.rebuild(shots);
            Logger.logDebug(this.logTag, "There are " + this.history.getSets().size() + " sets");
            ShotgunSet lastSet = this.history.lastSet();
            if (lastSet != null) {
                lastSet.generatePhysics();
            }

            this.selectedShot = this.history.lastShot();
        }

        for (ShotgunController.ShotgunListener listener : this.listeners) {
            listener.onDataChanged();
        }

        // the remaining sets are processed off the main thread
        (new ShotgunController.ShotSetRefreshTask()).execute(new ShotgunHistory[]{this.history});
    }

    /**
     * Selects the newest shot and fires onDataChanged, but not onShotSelected.
     */
    private void refreshSelection() {
        this.selectedShot = this.history.lastShot();

        for (ShotgunController.ShotgunListener listener : this.listeners) {
            listener.onDataChanged();
        }

    }

    public void addListener(ShotgunController.ShotgunListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Marks every set as updating, then generates physics only for the first set containing the
     * selected shot and reports it through onSetSelected. With no selection, the sets are only
     * marked.
     */
    public void restoreSelection() {
        synchronized (this.history) {
            for (ShotgunSet set : this.history.getSets()) {
                set.updating = true;
            }

            if (this.selectedShot != null) {
                for (ShotgunSet candidate : this.history.getSets()) {
                    if (candidate.containsShot(this.selectedShot)) {
                        candidate.generatePhysics();

                        for (ShotgunController.ShotgunListener listener : this.listeners) {
                            listener.onSetSelected(candidate);
                        }

                        return;
                    }
                }

            }
        }
    }

    /**
     * Drops the selected set's shots from the session and rebuilds from what remains, after which
     * the newest remaining shot is selected. Nothing happens when no set is selected.
     */
    public void reloadShots() {
        ShotgunSet set = this.getSelectedSet();
        if (set != null) {
            for (ShotgunShot shot : set.getShots()) {
                this.session.removeShot(shot);
            }

            this.rebuild(this.session.getShots());
        }
    }

    /**
     * Before generating physics, it overwrites the last set's shots' outcome and position with the
     * current global settings. It starts no background task, so the other sets get no physics
     * here.
     */
    public void setSession(ShotgunSession newsession) {
        this.session = newsession;
        synchronized (this.history) {
            this.history.rebuild(newsession.getShots());
            ShotgunSet lastSet = this.history.lastSet();
            if (lastSet != null) {

                for (ShotgunShot shot : lastSet.getShots()) {
                    shot.outcome = ShotgunSettings.getInstance().getSport();
                    shot.position = ShotgunSettings.getInstance().getShotgunPosition();
                }

                lastSet.generatePhysics();
            }
        }

        this.setSelectedShot(this.history.lastShot());
    }

    /**
     * Falls back to the newest shot and fires onDataChanged. With an empty history it returns null
     * and notifies again on every call. getSelectedSet and getSelectedSetIndex inherit this
     * notification.
     */
    public ShotgunShot getSelectedShot() {
        if (this.selectedShot == null) {
            this.selectedShot = this.history.lastShot();

            for (ShotgunController.ShotgunListener listener : this.listeners) {
                listener.onDataChanged();
            }
        }

        return this.selectedShot;
    }

    public ShotgunSet getSelectedSet() {
        Integer setIndex = this.getSelectedSetIndex();
        return setIndex != null ? this.history.getSets().get(setIndex) : null;
    }

    /**
     * Returns the position of the first set containing the selected shot, or null when there is no
     * selection or no set contains it.
     */
    public Integer getSelectedSetIndex() {
        ShotgunShot shot = this.getSelectedShot();
        if (shot != null) {
            for(int x = 0; x < this.history.getSets().size(); ++x) {
                if (this.history.getSets().get(x).containsShot(shot)) {
                    return x;
                }
            }
        }

        return null;
    }

    public ShotgunSession getSession() {
        return this.session;
    }

    public int getSessionShotCount() {
        return this.session == null ? 0 : this.session.getShots().size();
    }

    /**
     * Every listener receives onDataChanged and then onShotSelected with fromUser false.
     */
    public void notifyChanged() {
        for (ShotgunListener listener : this.listeners) {
            listener.onDataChanged();
            listener.onShotSelected(this.selectedShot, false);
        }
    }

    public void removeListener(ShotgunController.ShotgunListener listener) {
        this.listeners.remove(listener);
    }

    public void setSelectedShot(ShotgunShot shot) {
        this.selectedShot = shot;
        this.notifyChanged();
    }

    /**
     * A null argument takes the shared DataController session, which must be a ShotgunSession for
     * the cast to succeed. An equal session only refreshes the selection and skips the rebuild. If
     * no session results, an empty one is created. A session id of 0 sets training mode.
     */
    public void loadSession(ShotgunSession newSession) {
        this.selectedShot = null;
        if (newSession == null) {
            Logger.logDebug(this.logTag, "TRAINING session");
            DataController dc = DataController.getInstance();
            this.session = (ShotgunSession)dc.session;
        } else {
            if (newSession.equals(this.session)) {
                Logger.logDebug(this.logTag, "Already the same!");
                this.refreshSelection();
                return;
            }

            Logger.logDebug(this.logTag, "Change! " + newSession.sessionId + " session");
            this.session = newSession;
        }

        if (this.session == null) {
            this.session = new ShotgunSession();
        }

        this.needsRefresh = false;
        this.isTrainingMode = this.session.sessionId == 0;
        this.rebuild(this.session.getShots());
    }

    public interface ShotgunListener {
        void onSetSelected(ShotgunSet set);

        void onDataChanged();

        void onShotSelected(ShotgunShot shot, boolean fromUser);
    }

    /**
     * Copies the set list under the lock so a concurrent rebuild cannot disturb the loop. It then
     * locks once per set, letting other threads use the history between sets. Only the first
     * history argument is used.
     */
    public class ShotSetRefreshTask extends AsyncTask<ShotgunHistory, String, String> {
        @Override
        protected String doInBackground(ShotgunHistory... histories) {

            ArrayList<ShotgunSet> sets;
            synchronized (histories[0]) {
                sets = new ArrayList<ShotgunSet>(histories[0].getSets());
            }
            for (ShotgunSet set : sets) {
                synchronized (histories[0]) {
                    set.generatePhysics();
                }
            }

            return null;
        }
    }
}
