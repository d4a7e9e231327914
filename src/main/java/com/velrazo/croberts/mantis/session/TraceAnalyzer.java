/*
 * Turns a shot's recorded yaw and pitch into a smoothed speed-like series and then into coloured
 * path segments for drawing. load feeds each yaw and pitch pair to addPoint, which stores the
 * 20-sample moving average of the distance between consecutive points in samples. buildSegments
 * then maps each sample to screen coordinates with the scale and offset fields from BaseTrace, and
 * groups the points into ColoredPath runs in targets. While it does so, it collects bounds for
 * every sample in baseBox and for the last quarter in tailStats.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class TraceAnalyzer extends BaseTrace {

    public Shot trace;
    public ArrayList<Float> samples = new ArrayList<>();
    private Point2 lastPoint;

    public ArrayList<Point2> points = new ArrayList<>();
    public BoundingBox tailStats = new BoundingBox();

    /**
     * The sample index becomes x, and the sample value becomes y after driftY is subtracted and
     * the sign flipped, so larger values are drawn higher on screen.
     */
    private Point2 createPoint(int i) {
        Float val = samples.get(i);
        Point2 p = new Point2(i, val);
        p.x = i * spanX + offsetY;
        p.y = -(val - driftY) * spanY + offsetX;
        return p;
    }

    public ArrayList<Float> recentDistances = new ArrayList<>();

    @Override
    public void reset() {
        super.reset();
        trace = null;
        samples.clear();
        lastPoint = null;
        recentDistances.clear();
        points.clear();
        tailStats = new BoundingBox();
    }

    /**
     * The first point only sets lastPoint, so n input points give n - 1 samples. Once more than 20
     * distances exist, the oldest is dropped, so each sample averages at most the last 20 steps.
     */
    public void addPoint(Point2 p) {
        if (lastPoint != null) {
            float dX = lastPoint.x - p.x;
            float dY = lastPoint.y - p.y;

            float distance = (float) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
            recentDistances.add(Float.valueOf(distance));
            int size = 20;
            if (recentDistances.size() > size) {
                recentDistances.remove(0);
            }
            samples.add(Float.valueOf(Utilities.average(recentDistances)));
        }
        lastPoint = p;
    }

    /**
     * Returns with empty lists and boxes when there are no samples. A new ColoredPath starts
     * whenever the next point's colour differs from the current path's colour, and the finished
     * path goes into targets.
     */
    public void buildSegments() {
        points = new ArrayList<>();
        targets = new ArrayList<>();
        baseBox = new BoundingBox();
        tailStats = new BoundingBox();
        if (samples.isEmpty()) {
            Logger.logDebug("Trace", "There are no points to scale");
            return;
        }
        ColoredPath dash = null;
        for (int i = 0; i < samples.size(); i++) {
            Float val = samples.get(i);
            Point2 p = createPoint(i);
            // Only indices above three quarters of the count go into tailStats; for 8 samples the
            // limit is 6.0, so only index 7 is added.
            if (i > (double) samples.size() * 0.75) {
                tailStats.addSample(i, val);
            }
            baseBox.addSample(i, val);

            points.add(p);
            if (i == 0) {
                dash = new ColoredPath(p.color);
                dash.addPoint(p);
            } else if (i >= samples.size() - 2) {
                if (dash != null) {
                    dash.addPoint(p);
                }
            } else {
                Point2 next = createPoint(i + 1);
                if (i == 1) {
                    dash.addPoint(p);
                }
                int color = next.color;
                if (dash.color != color) {
                    targets.add(dash);
                    dash = new ColoredPath(color);
                    dash.addPoint(p);
                }
                dash.addPoint(next);
            }

        }
        if (dash != null) {
            targets.add(dash);
        }
    }

    public void load(Shot shot) {
        reset();
        trace = shot;
        // yaw must hold at least as many entries as pitch, or get throws.
        for (int i = 0; i < shot.pitch.size(); i++) {
            float pitch = shot.pitch.get(i).floatValue();
            float yaw = shot.yaw.get(i).floatValue();
            addPoint(new Point2(yaw, pitch));
        }
    }

    @Override
    public BaseTrace getTrace(int traceIndex) {
        return null;
    }

    @Override
    public int getTraceCount() {
        return 0;
    }

    @Override
    public Point2 getStackPoint() {
        return null;
    }
}
