/*
 * Turns recoil shots into one HolsterCurve each and positions their points on screen. addShots
 * copies each new shot's yaw and pitch up to the shot index and tracks the overall pitch range;
 * drawCurves then maps each curve's samples to pixel coordinates, colors them by draw phase and
 * has the curve build its paths. drawCurves reads the scale, offsets, padding and size given
 * through the setters, and clear resets shots and range but leaves those settings.
 */
package com.velrazo.croberts.mantis.model.holster;

import android.util.Log;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class HolsterTrace {

    private String TAG = "HolsterTrace";

    /**
     * Screen y of the origin of the last non-empty curve drawn.
     */
    private float lastY;

    private HashSet<RecoilShot> seenShots = new HashSet<>();
    private ArrayList<HolsterCurve> curves = new ArrayList<>();

    //Our min/max values
    private float maxValue = 0;
    /**
     * Both bounds start at 0, so the range from getRange always includes 0.
     */
    private float minValue = 0;

    // Our height and width
    private int width;
    private int height;

    private float padding;
    private float xOffset;
    private float yOffset;
    private float scale;

    public void drawCurves() {
        for (int a = 0; a < curves.size(); a++) {
            HolsterCurve curve = curves.get(a);

            ArrayList<Float> xValues = curve.getXValues();
            ArrayList<Float> yValues = curve.getYValues();
            // A shot with no samples keeps its curve, so curve indices still match the shots,
            // but it draws nothing.
            if (yValues.isEmpty()) {
                continue;
            }

            Logger.logDebug(TAG, "Shot " + a + ": has " + yValues.size() + " " + width + ", " + height);

            boolean highlighted = false;
            ArrayList<Point2> points = new ArrayList<>();

            float timeScale = curve.getTimeScale();

            // Phase boundaries count back from the shot index: with count 300, timeScale 100 and
            // shot, target, horizontal and pull times 0.5, 0.4, 0.3 and 0.6 they are 250, 210, 180
            // and 120, each clamped at 0.
            int endShot = (int) Math.max(curve.getCount() - (curve.getShot() * timeScale), 0);
            int endTarget = (int) Math.max(endShot - (curve.getTarget() * timeScale), 0);
            int endHor = (int) Math.max(endTarget - (curve.getHorizontal() * timeScale), 0);
            int endPull = (int) Math.max(endHor - (curve.getPull() * timeScale), 0);

            // Samples before endPull keep the grip color.
            int color = R.color.holster_grip;

            // A shot with no grip, horizontal or shot time is drawn entirely in light gray.
            if (curve.getGrip() == 0.0F && curve.getHorizontal() == 0.0F && curve.getShot() == 0.0F) {
                highlighted = true;
            }

            // The first sample is the origin.
            float baseY = yValues.get(0);
            float baseX = xValues.get(0);
            float bias = 0.9F;
            // The first sample sits at 90 percent of the height plus padding, and y is negated so
            // larger pitch moves up the screen.
            float yOrigin = this.height * bias + padding;
            // Since the first sample minus baseY is 0, lastY is just yOrigin cut to an int.
            lastY = (int) (-((yValues.get(0) - baseY) * scale) + yOrigin);

            for (int b = 0; b < yValues.size(); b++) {

                int x = (int) (((xValues.get(b) - baseX) * scale) + yOffset + xOffset);
                int y = (int) (-((yValues.get(b) - baseY) * scale) + yOrigin);

                // Boundaries decrease from endShot to endPull, so checking the latest phase first
                // gives each sample exactly one color; in the example, samples 120 to 179 are pull
                // and 250 onward are shot.
                if (b >= endShot) {
                    color = R.color.holster_shot;
                } else if (b >= endTarget) {
                    color = R.color.holster_target;
                } else if (b >= endHor) {
                    color = R.color.holster_horizontal;
                } else if (b >= endPull) {
                    color = R.color.holster_pull;
                }

                Point2 point = new Point2(x, y);
                point.setColor(highlighted ? R.color.lightGray : color);

                points.add(point);
            }

            // The view size lets buildPath skip interpolation for off-screen segments.
            curve.buildPath(points, width, height);
        }
    }

    public float getLastY() {
        return lastY;
    }

    public float getRange() {
        return maxValue - minValue;
    }

    public ArrayList<HolsterCurve> getCurves() {
        return curves;
    }

    public void addShots(ArrayList<RecoilShot> shots) {

        // Walks newest to oldest, so curves are added in reverse list order; shots already in
        // seenShots are skipped, so calling again with a longer list adds only the new ones.
        for (int a = shots.size() - 1; a >= 0; a--) {
            RecoilShot incomingShot = shots.get(a);
            if (seenShots.contains(incomingShot)) {
                continue;
            }

            seenShots.add(incomingShot);

            // Samples after the shot index are dropped, endIndex is also capped at the pitch
            // length, and the copies detach the curve from the shot's lists.
            int endIndex = Math.min(incomingShot.pitch.size(), incomingShot.shotIndex);
            ArrayList<Float> pitch = new ArrayList<>(incomingShot.pitch.subList(0, endIndex));
            ArrayList<Float> yaw = new ArrayList<>(incomingShot.yaw.subList(0, endIndex));

            float maxValue = 0;
            float minValue = 0;

            try {
                // Find our max and min values
                maxValue = Collections.max(pitch);
                minValue = Collections.min(pitch);
            } catch (Exception exception) {
                Log.e("chase", "Critical error. Crashing.", exception);
            }

            // The overall range only ever widens.
            this.maxValue = Math.max(maxValue, this.maxValue);
            this.minValue = Math.min(minValue, this.minValue);

            // Yaw becomes the curve's x series and pitch its y series.
            HolsterCurve curve = new HolsterCurve(yaw, pitch, incomingShot.sampleRate);
            curve.setMaxValue(maxValue);
            curve.setMinValue(minValue);
            // count is the shot index, not the number of samples copied, which can be fewer.
            curve.setCount(incomingShot.shotIndex);
            curve.setGrip(incomingShot.gripTime);
            curve.setPull(incomingShot.holsterPullTime);
            curve.setHorizontal(incomingShot.horizontalTime);
            curve.setTarget(incomingShot.holsterTargetTime);
            curve.setShot(incomingShot.horizontalToShotTime);
            curve.setTotal(incomingShot.holsterTotalTime);
            curves.add(curve);
        }
    }

    public void clear() {
        seenShots.clear();
        curves.clear();

        this.maxValue = 0;
        this.minValue = 0;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
