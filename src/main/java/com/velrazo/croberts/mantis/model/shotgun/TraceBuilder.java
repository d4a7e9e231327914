/*
 * Turns the velocity columns of the added shots into two screen-space polylines, one through each
 * column's maximum and one through its minimum. It also draws a smoothed summation curve for one
 * scoped shot. addSample only collects shots, and rebuild reads maxima and minima as they stand,
 * so they must already be aggregated. rebuild then makes every path anew.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class TraceBuilder {
    public float offset;
    public float yScale;
    public float xScale;
    public float originX;
    public float originY;
    public int width;
    public VelocityAggregator velocities = new VelocityAggregator();
    public ColoredPath heatHolsters = new ColoredPath(R.color.whiteSlight);
    public ColoredPath outlineHolster = new ColoredPath(R.color.whiteSlight);
    public SummationTrace summation = new SummationTrace();
    public ArrayList<ColoredPath> holsters = new ArrayList<>();
    private ShotgunShot scope;

    /**
     * Maps the column index to x and the value to an upward y: index 3, value 2, xScale 10, yScale
     * 5 and origin (20, 300) give (50, 290).
     */
    private void addHeatPoint(int index, float value) {
        float y = -(value) * this.yScale;
        float x = index * this.xScale;
        x += this.originX;
        y += this.originY;
        Point2 point = new Point2(x, y);

        heatHolsters.addPoint(point);
    }

    /**
     * Same mapping as addHeatPoint, written to the minima path.
     */
    private void addOutlinePoint(int index, float value) {
        float y = -(value) * this.yScale;
        float x = index * this.xScale;
        x += this.originX;
        y += this.originY;
        Point2 point = new Point2(x, y);

        outlineHolster.addPoint(point);
    }

    public void addSample(ShotgunShot shot) {
        this.velocities.addSample(shot);
    }

    public void reset() {
        this.velocities = new VelocityAggregator();
        this.heatHolsters = new ColoredPath(R.color.whiteSlight);
        this.outlineHolster = new ColoredPath(R.color.whiteSlight);
        this.summation = new SummationTrace();
        this.holsters = new ArrayList<>();
    }

    /**
     * An exact 0, which also covers having no values at all, becomes 0.001, so the result is never
     * zero.
     */
    public float getMaxVelocity() {
        float max = this.velocities.getMaxValue();
        return (max == 0f) ? 0.001f : max;
    }

    /**
     * Returns 1 when there are no columns, so the result is never zero.
     */
    public int getPointCount() {
        if (this.velocities.maxima.size() == 0)
            return 1;

        return this.velocities.maxima.size();
    }

    public void rebuild() {
        this.heatHolsters = new ColoredPath(R.color.lightGray);
        this.outlineHolster = new ColoredPath(R.color.lightGray);
        this.summation.reset();

        this.holsters.clear();

        for (int i = 0; i < this.velocities.maxima.size(); i++) {
            float maxVal = this.velocities.maxima.get(i).floatValue();
            this.addOutlinePoint(i, this.velocities.minima.get(i).floatValue());
            this.addHeatPoint(i, maxVal);
        }

        // The summation trace is only drawn for the scoped shot.
        if (this.scope != null) {
            ShotgunSet set = new ShotgunSet();
            set.addShot(this.scope);
            this.summation.load(set);
            this.summation.offsetY = this.originX;
            this.summation.offsetX = this.originY;
            this.summation.spanX = this.xScale;
            this.summation.spanY = this.yScale;
            // Aggregated columns are aligned at the ends of the shots' series, and this drift
            // lines the summation's last point up with the last column. Example: 120 points over
            // 100 columns give drift 20, and point 119 lands on column 99.
            this.summation.driftX = this.summation.points.size() - this.velocities.maxima.size();
            this.summation.driftY = 0f;
            this.summation.buildSmoothPath();

            for (ColoredPath path : this.summation.targets) {
                this.holsters.add(path);
            }
        }
    }

    /**
     * A null shot turns the summation curve off in the next rebuild.
     */
    public void setScope(ShotgunShot shot) {
        this.scope = shot;
    }
}
