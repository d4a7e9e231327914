/*
 * Groups a session's shots, in input order, into sets of at most two. Each shot is numbered by its
 * input position and its place within its set. rebuild is the entry point and always starts from
 * empty. lastSet and lastShot read the newest set, and getSets exposes the live list.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ShotgunHistory {
    private String logTag = "Shotgun";
    private ArrayList<ShotgunSet> sets = new ArrayList();
    private ArrayList<ShotgunShot> shots = new ArrayList();

    public ShotgunHistory() {
    }

    // a set holds at most two shots; a long split starts a new set
    private void addShotToSet(ShotgunShot neat, int sorted) {
        // With splits 0, 1.2 and 5.0, the first shot opens a set as sequence 1 and the second
        // joins it as sequence 2. The third finds the set full and opens a new one as sequence 1.
        // A split over 3 arriving when a set holds one shot opens a new empty set and recurses.
        // That recursion ends at once because the split test needs a non-empty set.
        ShotgunSet set;
        if (this.sets.size() == 0) {
            set = new ShotgunSet();
            this.sets.add(set);
        }

        set = this.sets.get(this.sets.size() - 1);
        if (set.getShots().size() == 2) {
            set = new ShotgunSet();
            this.sets.add(set);
        }

        if (set.getShots().size() > 0 && neat.split > 3.0) {
            set = new ShotgunSet();
            this.sets.add(set);
            this.addShotToSet(neat, sorted);
        } else {
            // number is the 1-based input position, so skipped duplicates leave gaps in the
            // numbering.
            neat.number = sorted + 1;
            neat.sequence = set.getShots().size() + 1;
            Logger.logDebug(this.logTag, "Adding shot" + neat.number);
            set.addShot(neat);
        }
    }

    /**
     * Duplicates are decided by equals against shots already placed in sets.
     */
    private boolean hasShot(ShotgunShot shot) {
        ShotgunShot existing = this.findShot(shot);
        return existing != null;
    }

    public void reset() {
        this.sets = new ArrayList();
        this.shots = new ArrayList();
    }

    public ShotgunShot findShot(ShotgunShot forShot) {

        for (ShotgunSet set : this.sets) {
            for (ShotgunShot shot : set.getShots()) {
                if (shot.equals(forShot)) {
                    return shot;
                }
            }
        }

        return null;
    }

    public ShotgunSet lastSet() {
        return this.sets.size() > 0 ? this.sets.get(this.sets.size() - 1) : null;
    }

    public ShotgunShot lastShot() {
        ShotgunSet set = this.lastSet();
        return set == null ? null : set.lastShot();
    }

    public ArrayList<ShotgunSet> getSets() {
        return this.sets;
    }

    /**
     * Every input entry is cast to ShotgunShot. Each shot is then passed to refreshShot on every
     * set, and shots is rebuilt from the sets in set order. Empty input leaves both lists empty
     * after the reset.
     */
    public void rebuild(ArrayList<Shot> shots) {
        this.reset();
        if (shots.size() != 0) {
            for (int i = 0; i < shots.size(); ++i) {
                ShotgunShot shot = (ShotgunShot)shots.get(i);
                if (!this.hasShot(shot)) {
                    this.addShotToSet(shot, i);
                }
            }

            for (Shot loopShot : shots) {
                for (ShotgunSet set : this.sets) {
                    set.refreshShot((ShotgunShot)loopShot);
                }
            }

            this.shots = new ArrayList();

            for (ShotgunSet set : this.sets) {
                for (ShotgunShot shot : set.getShots()) {
                    this.shots.add(shot);
                }
            }

        }
    }
}
