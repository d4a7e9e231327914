/*
 * Flattens every shot of a ShotgunSet into one trace. Each shot's samples are cloned, in shot
 * order, into points. Its events are copied into segments with indices shifted to match the
 * combined point list. traceSet rebuilds only when handed a set not equal to the current one; for
 * an equal set it just recomputes the mirrored flags.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ShotTracer extends TraceBase {
    public int shotCount;
    private String logTag = "HeatTrace";
    public int lastIndex = 0;

    public ShotTracer() {
    }

    @Override
    public BaseTrace getTrace(int index) {
        return null;
    }

    @Override
    public int getTraceCount() {
        return 0;
    }

    /**
     * Works on a clone so the analyzer's own samples never get this trace's setIndex, mirrored or
     * isEdge values. In a set whose shots have sequences 1 and 2 and a speed of 1, the samples of
     * shot 2 become mirrored. lastPoint receives the original hold sample, not the copy.
     */
    private void addHoldPoint(HeatShot holdShot, int shotIndex) {
        if (holdShot.isHoldPoint) {
            Logger.logDebug(this.logTag, "I found my hold point " + shotIndex);
            this.lastPoint = holdShot;
        }

        HeatShot holdCopy = holdShot.clone();
        holdCopy.setIndex = shotIndex;
        if (this.settings.getShots().size() > 1) {
            holdCopy.mirrored = holdCopy.setIndex != this.settings.speed;
        }

        if (holdShot.hit) {
            holdCopy.isEdge = true;
        }

        this.points.add(holdCopy);
        this.baseBox.addSample(holdCopy.x, holdCopy.y);
    }

    /**
     * Copies colors position by position, so analyzer sample i must match point i. Points with no
     * matching sample keep their current color.
     */
    public void copyHeatFrom(ShotgunSet analyzer) {
        for(int i = 0; i < this.points.size(); ++i) {
            Point2 goodPoint = this.points.get(i);
            Point2 badPoint = analyzer.getSample(i);
            if (badPoint != null) {
                goodPoint.color = badPoint.color;
            }
        }

    }

    public void traceSet(ShotgunSet sets) {
        // An equal set keeps the existing points and segments; only the mirrored flags are
        // refreshed against the set's speed.
        if (this.settings.equals(sets)) {
            if (sets.getShots().size() > 1) {

                for (HeatShot point : this.points) {
                    point.mirrored = point.setIndex != sets.speed;
                }
            }

        } else {
            this.reset();
            this.settings = sets;
            // event indices of later shots are shifted by the samples of the shots before them
            int sampleOffset = 0;

            for (ShotgunShot shot : sets.getShots()) {
                ShotAnalyzer physics = shot.physics;
                if (physics != null) {
                    ArrayList<HeatShot> shotSamples = physics.samples;
                    Logger.logDebug(this.logTag, shot.number + ": has " + shotSamples.size() + " motions");
                    // Overwritten for each shot that has physics, so it ends with the value of the
                    // last such shot.
                    this.shotCount = shot.hit;

                    for (ShotFlag event : shot.events) {
                        // Only dismissed DIRECTION_CHANGE events are dropped; dismissed events of
                        // other types are still copied.
                        if (!event.getType().equals("DIRECTION_CHANGE") || !event.dismissed) {
                            ShotFlag eventCopy = event.withIndex(event.getIndex() + sampleOffset);
                            this.segments.add(eventCopy);
                        }
                    }

                    // Each shot adds its sample count, e.g. shots of 10 and 8 samples
                    // shift the second shot's events by 10.
                    sampleOffset += shotSamples.size();

                    // Samples are added after the offset advances, but the events above were
                    // copied first, so they used only the counts of earlier shots.
                    for (HeatShot sample : shotSamples) {
                        this.addHoldPoint(sample, shot.sequence);
                    }
                }
            }

            Logger.logDebug(this.logTag, "TRACE has " + this.points.size() + " motions");
        }
    }
}
