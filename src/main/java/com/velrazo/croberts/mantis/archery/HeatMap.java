/*
 * Sorts scored arrows into the inherited sample paths by hit, zeroed state and zone, gives each
 * arrow a heat color, keeps the arrows in order in points and grows baseBox around them.
 * showSeries resets the trace and replays a series around its release index. lastHit holds the
 * latest hit and is the stack point. warmCount counts orange and yellow zone arrows. No sub-traces
 * are exposed.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.shotgun.R;

public class HeatMap extends BaseArcheryTrace {
    public Point2 lastHit;
    public int warmCount = 0;

    public boolean hideMisses = false;
    public float maxDistance = 25f;

    // Drawing state for ArcheryCompareView: half the base box spread, an optional offset of this
    // trace against the others (null for none), and whether hidden samples are drawn too.
    public float halfSpreadX;
    public float halfSpreadY;
    public Point2 shift = null;
    public boolean showHidden = false;

    /**
     * Also clears warmCount and lastHit; showSeries relies on this before each replay.
     */
    @Override
    public void reset() {
        super.reset();
        warmCount = 0;
        lastHit = null;
    }

    @Override
    public Point2 getStackPoint() {
        return lastHit;
    }

    @Override
    public BaseTrace getTrace(int traceIndex) {
        return null;
    }

    @Override
    public int getTraceCount() {
        return 0;
    }

    /**
     * Zeroed or hit arrows go to leftPath, and hits also go to the right, top and bottom paths.
     * Any other arrow is routed by the first matching flag among orange, yellow, green and hidden.
     * Green arrows keep whatever color they already had.
     */
    public void addShot(ScoredArrow shot, boolean unshift) {
        if (shot.hit) lastHit = shot;
        if (shot.zeroed || shot.hit) {
            leftPath.addSample(shot.x, shot.y);
            if (shot.hit) {
                rightPath.addSample(shot.x, shot.y);
                topPath.addSample(shot.x, shot.y);
                bottomPath.addSample(shot.x, shot.y);
            }
            if (shot.isRedZone) shot.color = R.color.whiteSlight;
            else shot.color = R.color.heat_red;
        } else {
            if (shot.isOrangeZone) {
                this.warmCount += 1;
                rightPath.addSample(shot.x, shot.y);
                shot.color = R.color.heat_orange;
            } else if (shot.isYellowZone) {
                this.warmCount += 1;
                topPath.addSample(shot.x, shot.y);
                shot.color = R.color.heat_yellow;
            } else if (shot.isGreenZone) {
                bottomPath.addSample(shot.x, shot.y);
            } else if (shot.hidden) {
                centerPath.addSample(shot.x, shot.y);
                shot.color = R.color.heat_teal;
            }
        }

        // Prepending while showSeries walks backwards restores forward order. With release index
        // 2, arrows 2, 1 and 0 are each inserted at the front, giving [0, 1, 2], and 3 onward are
        // appended.
        if (unshift) {
            points.add(0, shot);
        } else {
            points.add(shot);
        }
        //Only grow the box while it is smaller than maxDistance;
        //misses only count when hideMisses is set
        boolean growX;
        boolean growY;
        // The first arrow always grows both axes, whatever maxDistance is.
        if (baseBox.isEmpty()) {
            growX = true;
            growY = true;
        } else {
            growX = (baseBox.getWidth() < this.maxDistance) && (this.hideMisses || !shot.zeroed);
            growY = (baseBox.getHeight() < this.maxDistance) && (this.hideMisses || !shot.zeroed);
        }
        if (growX) {
            baseBox.addX(shot.x);
            // Unpaused hits pad the box by 5 on each side, so a hit at x = 12 adds 7, 12 and 17.
            if (shot.hit && !this.paused) {
                baseBox.addX(shot.x - 5);
                baseBox.addX(shot.x + 5);
            }
        }
        if (growY) {
            baseBox.addY(shot.y);
            if (shot.hit && !this.paused) {
                baseBox.addY(shot.y - 5);
                baseBox.addY(shot.y + 5);
            }
        }
    }

    public void showSeries(ArcheryShotAnalyzer series) {
        reset();
        this.config = series;

        if (series == null) {
            return;
        }

        series.analyze();

        if (series.samples.size() == 0) return;

        Integer windStart = series.getReleaseIndex();
        // A null index leaves the trace empty apart from config.
        if (windStart == null) return;

        // With hideMisses set, samples up to and including the release index are skipped.
        if (!this.hideMisses) {
            //Add the samples up to the release index in reverse
            for (int sampleIndex = windStart; sampleIndex >= 0; sampleIndex--) {
                var sample = series.samples.get(sampleIndex);
                this.addShot(sample, true);
            }
        }

        //add the remaining samples in order
        for (int sampleIndex = windStart + 1; sampleIndex < series.samples.size(); sampleIndex++) {
            var sample = series.samples.get(sampleIndex);
            this.addShot(sample, false);
        }
    }
}
