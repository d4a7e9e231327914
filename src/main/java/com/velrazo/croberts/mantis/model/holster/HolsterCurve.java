/*
 * Holds one draw's horizontal and vertical sample series with its sample rate and phase times, and
 * turns a list of screen points into smoothed paths split by color. buildPath pads the point list
 * at both ends, then walks it four points at a time, interpolating each on-screen segment with a
 * Catmull-Rom spline and starting a new ColoredPath wherever the color changes. paths is rebuilt
 * on every call and holds the result.
 */
package com.velrazo.croberts.mantis.model.holster;

import android.graphics.Rect;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class HolsterCurve {

    protected ArrayList<Float> xValues;
    protected ArrayList<Float> yValues;
    protected ArrayList<ColoredPath> paths = new ArrayList<>();

    /**
     * Samples per unit of phase time; HolsterTrace multiplies phase times by it to get sample
     * counts.
     */
    protected float timeScale;
    private int count;
    private float grip;
    private float horizontal;
    private float shot;
    private float pull;
    private float target;

    public HolsterCurve(ArrayList<Float> x, ArrayList<Float> y, int sampleRate) {
        this.xValues = x;
        this.yValues = y;
        this.timeScale = sampleRate;
    }

    public float getGrip() {
        return grip;
    }

    public float getHorizontal() {
        return horizontal;
    }

    public float getShot() {
        return shot;
    }

    public ArrayList<ColoredPath> getPaths() {
        return paths;
    }

    public ArrayList<Float> getYValues() {
        return yValues;
    }

    public float getPull() {
        return pull;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public int getCount() {
        return count;
    }

    public float getTarget() {
        return target;
    }

    public ArrayList<Float> getXValues() {
        return xValues;
    }

    public void setGrip(float grip) {
        this.grip = grip;
    }

    public void setHorizontal(float horizontal) {
        this.horizontal = horizontal;
    }

    public void setShot(float shot) {
        this.shot = shot;
    }

    public void setMaxValue(float maxValue) {
    }

    public void setMinValue(float minValue) {
    }

    public void setPull(float pull) {
        this.pull = pull;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTarget(float target) {
        this.target = target;
    }

    public void setTotal(float total) {
    }

    public void buildPath(ArrayList<Point2> incomingPoints, int w, int h) {
        // Earlier paths are discarded on every call.
        paths.clear();

        if (incomingPoints.size() == 0) {
            Logger.logDebug("Trace", "There are no pitch_points");
            return;
        }

        int dim = 6;
        ColoredPath lastPath = null;

        // Duplicating the first and last points gives every real segment a neighbor on each side
        // and modifies the caller's list; points a, b, c become a, a, b, c, c.
        incomingPoints.add(0, incomingPoints.get(0));
        incomingPoints.add(incomingPoints.get(incomingPoints.size() - 1));

        Rect bounds = new Rect(0, 0, w, h);

        // Each pass draws the segment from p1 to p2, so a, a, b, c, c yields a to b and b to c; a
        // single real point becomes a, a, a, the loop never runs and no path is produced.
        for (int i = 1; i < incomingPoints.size() - 2; i++) {
            Point2 p0 = incomingPoints.get(i - 1);
            Point2 p1 = incomingPoints.get(i);
            Point2 p2 = incomingPoints.get(i + 1);
            Point2 p3 = incomingPoints.get(i + 2);

            if (lastPath == null) {
                // The first path takes the color of the first segment's end point.
                lastPath = new ColoredPath(p2.color);
            } else if (lastPath.color != p2.color) {
                // Color change, add p2 to close the path, add the path then start a new one.
                lastPath.addPoint(p2);
                paths.add(lastPath);

                lastPath = new ColoredPath(p2.color);
                lastPath.addPoint(p2);
            }

            if (i - 1 == 0) {
                // In the first iteration, also add the first real point
                lastPath.addPoint(p1);
            }

            // Rect.contains includes the left and top edges and excludes right and bottom;
            // segments with both ends outside the w by h area are drawn straight, without
            // interpolation.
            boolean containsP1 = bounds.contains((int) p1.x, (int) p1.y);
            boolean containsP2 = bounds.contains((int) p2.x, (int) p2.y);
            if (containsP1 || containsP2) {
                double xa = (p2.x - p0.x);
                double xb = (2.0f * p0.x - (5.0f * p1.x) + (4.0f * p2.x) - p3.x);
                double xc = (3.0f * p1.x - p0.x - (3.0f * p2.x) + p3.x);

                double ya = (p2.y - p0.y);
                double yb = (2.0f * p0.y - (5.0f * p1.y) + (4.0f * p2.y) - p3.y);
                double yc = (3.0f * p1.y - p0.y - (3.0f * p2.y) + p3.y);

                for (int j = 0; j < dim; j++) {
                    // u runs 0, 1/6 up to 5/6; at u = 0 the formula gives exactly p1, and p2
                    // itself is added after the loop in place of u = 1.
                    float u = j * (1.0f / dim);
                    float u2 = u * u;

                    Point2 mid = new Point2((float) ((2.0f * p1.x + (xa * u) + (xb * u2) + (xc * (u2 * u))) * 0.5),
                            (float) ((2.0f * p1.y + (ya * u) + (yb * u2) + (yc * (u2 * u))) * 0.5));

                    // Interpolated points extend the drawn path without being stored, so points
                    // keeps only the input points.
                    lastPath.appendPoint(mid, false);
                }
                lastPath.addPoint(p2);
            } else {
                lastPath.addPoint(p2);
            }
        }

        if (lastPath != null) {
            // The closing point is the padded duplicate of the last point, drawn but not stored.
            lastPath.appendPoint(incomingPoints.get(incomingPoints.size() - 1), false);
            paths.add(lastPath);
        }
    }
}
