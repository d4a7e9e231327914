/*
 * Examines one shot's motion samples against its existing events and appends HOOKING and
 * WRONG_DIRECTION flags to that shot's event list. checkShot finds the START, SHOT and MOUNT
 * samples and sets the shared fields. It then chooses the checks from the shot's sequence in its
 * set. The two private finders read the shot and reference points from those fields, so they work
 * only when called from checkShot.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import android.graphics.RectF;

import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class ShotFaultDetector {
    private String logTag = "ShotBox";
    /**
     * Reference samples shared with the finders. startShot is replaced by the mount sample when
     * the shot has a MOUNT event.
     */
    private HeatShot startShot;
    private HeatShot hitShot;
    private ShotgunShot currentShot;

    public ShotFaultDetector() {
    }

    public void checkShot(ShotgunShot shot) {
        this.currentShot = shot;
        ShotAnalyzer physics = shot.physics;
        if (physics != null) {
            HeatShot mountShot = null;
            ShotFlag startFlag = null;
            ShotFlag endFlag = null;
            ShotFlag mountFlag = null;

            for (ShotFlag flag : shot.events) {
                // Events whose index lies outside the sample list are ignored. When a type occurs
                // more than once, the last one wins.
                if (flag.index >= 0 && flag.index < physics.samples.size()) {
                    HeatShot endShot = physics.samples.get(flag.index);
                    if (flag.type.equals("SHOT")) {
                        this.hitShot = endShot;
                        endFlag = flag;
                    } else if (flag.type.equals("START")) {
                        this.startShot = endShot;
                        startFlag = flag;
                    } else if (flag.type.equals("MOUNT")) {
                        mountFlag = flag;
                        mountShot = endShot;
                    }
                }
            }

            // This distance is measured from the START sample before any mount replacement. It
            // gates the wrong-direction check even when a mount point exists.
            double startDistance = 0.0;
            if (this.startShot != null && this.hitShot != null) {
                startDistance = Utilities.distance(this.startShot, this.hitShot);
            }

            // a mount point replaces the start point for the checks below
            if (mountShot != null) {
                this.startShot = mountShot;
            }

            if (this.startShot != null && this.hitShot != null) {
                float lengthX = Math.abs(this.startShot.x - this.hitShot.x);
                float lengthY = Math.abs(this.startShot.y - this.hitShot.y);
                float originX = this.startShot.x < this.hitShot.x ? this.startShot.x : this.hitShot.x;
                float originY = this.startShot.y < this.hitShot.y ? this.startShot.y : this.hitShot.y;
                Utilities.angleDegrees(this.hitShot, this.startShot);
                RectF rect = new RectF(originX, originY, originX + lengthX, originY + lengthY);
                // For the first shot, the wrong-direction check runs only when the start-to-hit
                // distance exceeds 5 and outcome is not 0; the hooking check then runs regardless.
                // For a later shot, only the hooking check runs, and only when isOutcomeSecond is
                // true. Both paths require START and SHOT events in this shot.
                if (shot.sequence == 1) {
                    if (startFlag != null && endFlag != null) {
                        // The wrong-direction scan begins at the mount sample when one exists,
                        // otherwise at the start sample.
                        int wrongDirectionStart = mountFlag == null ? startFlag.index : mountFlag.index;
                        ShotFlag wrongDirection;
                        if (startDistance > 5.0 && shot.outcome != 0) {
                            wrongDirection = this.findWrongDirection(wrongDirectionStart, physics);
                            if (wrongDirection != null) {
                                // New flags are added only after each finder has finished looping
                                // over the same event list, so no list is changed while it is
                                // being iterated.
                                shot.events.add(wrongDirection);
                            }
                        }

                        wrongDirection = this.findHookingShot(startFlag.index, endFlag.index, physics);
                        if (wrongDirection != null) {
                            shot.events.add(wrongDirection);
                        }
                    }
                } else if (shot.isOutcomeSecond() && startFlag != null && endFlag != null) {
                    ShotFlag hooking = this.findHookingShot(startFlag.index, endFlag.index, physics);
                    if (hooking != null) {
                        shot.events.add(hooking);
                    }
                }

            }
        }
    }

    /**
     * Tolerance is 2.0, or 0.25 when start and hit are under 25 apart. Scans DIRECTION_CHANGE
     * events at or after start, skipping samples marked hit or zeroed. The first one within
     * tolerance of the hit sample, and offset by at least 0.1 on both axes, becomes HOOKING at its
     * index. With total 30, a change offset by (1.0, 0.5) is about 1.12 away and flags; an offset
     * of (1.5, 0.05) is rejected as too small.
     */
    private ShotFlag findHookingShot(int start, int hit, ShotAnalyzer physics) {
        double minLength = 2.0;
        HeatShot startShot = physics.getSample(start);
        HeatShot hitShot = physics.getSample(hit);
        double totalDistance = Utilities.distance(startShot, hitShot);
        if (totalDistance < 25.0) {
            minLength = 0.25;
            Logger.logDebug(this.logTag, this.currentShot.number + ": HOOKING tight shot!");
        }

        for (ShotFlag flag : this.currentShot.events) {
            if (!flag.type.equals("DIRECTION_CHANGE")) {
                continue;
            }
            // The only upper bound is the sample count, so DIRECTION_CHANGE events after the hit
            // index are also considered.
            if (flag.index < start || flag.index < 0 || flag.index >= physics.samples.size()) {
                continue;
            }

            HeatShot target = physics.samples.get(flag.index);
            if (!target.hit && !target.zeroed) {
                double hitDistance = Utilities.distance(target, hitShot);
                if (!(hitDistance < minLength)) {
                    Logger.logDebug(this.logTag, this.currentShot.number + ": HOOKING TOO FAR WAY " + totalDistance);
                } else {
                    double xlength = Math.abs(target.x - hitShot.x);
                    double ylength = Math.abs(target.y - hitShot.y);
                    if (!(ylength < 0.1) && !(xlength < 0.1)) {
                        Logger.logDebug(this.logTag, this.currentShot.number + ": HOOKING " + totalDistance);
                        ShotFlag error = new ShotFlag(flag.index, "HOOKING", this.currentShot.sequence);
                        return error;
                    }

                    Logger.logDebug(this.logTag, this.currentShot.number + ": HOOKING but it is so small " + xlength + " -- " + ylength);
                }
            }
        }

        return null;
    }

    /**
     * Checks up to 30 samples from the given index for the first one whose distance to the hit
     * exceeds the start-to-hit distance by more than 0.25. Here the start point is the possibly
     * mount-replaced startShot. With a direct distance of 10, a sample 10.3 away flags with a diff
     * of 0.3. Without such a sample, the first DIRECTION_CHANGE lying strictly between 1 and 2
     * units from the start point is flagged instead.
     */
    private ShotFlag findWrongDirection(int startShot, ShotAnalyzer physics) {
        double directDistance = Utilities.distance(this.startShot, this.hitShot);
        int range = 30;
        Integer wrongDirection = null;

        int i;
        HeatShot handleShot;
        double testDistance;
        double diff;
        // a sample moving away from the hit point soon after the start
        for(i = startShot; i < startShot + range; ++i) {
            if (i >= 0 && i < physics.samples.size()) {
                handleShot = physics.samples.get(i);
                testDistance = Utilities.distance(handleShot, this.hitShot);
                diff = testDistance - directDistance;
                if (testDistance > directDistance && diff > 0.25) {
                    wrongDirection = i;
                    Logger.logDebug(this.logTag, this.currentShot.number + ": WRONG_DIRECTION 2 " + diff);
                    break;
                }
            }
        }

        if (wrongDirection != null) {
            return new ShotFlag(wrongDirection, "WRONG_DIRECTION", this.currentShot.sequence);
        } else {
            for (ShotFlag flag : this.currentShot.events) {
                if (flag.getType().equals("DIRECTION_CHANGE")) {
                    // A null sample for an event index is skipped rather than measured.
                    handleShot = physics.getSample(flag.index);
                    if (handleShot == null) {
                        continue;
                    }

                    testDistance = Utilities.distance(this.startShot, handleShot);
                    if (testDistance > 1.0 && testDistance < 2.0) {
                        diff = testDistance;
                        wrongDirection = flag.index;
                        Logger.logDebug(this.logTag, this.currentShot.number + ": WRONG_DIRECTION 1 " + diff);
                        return new ShotFlag(wrongDirection, "WRONG_DIRECTION", this.currentShot.sequence);
                    }
                }
            }

            return null;
        }
    }
}
