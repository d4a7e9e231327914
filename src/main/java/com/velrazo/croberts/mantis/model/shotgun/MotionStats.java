/*
 * Keeps five series that grow together per motion sample: magnitude, absolute vertical, absolute
 * horizontal, signed vertical and signed horizontal. addSample appends to all five at once so the
 * same index refers to the same sample in each. The bulk methods apply one ValueSeries operation
 * to every series with the same argument.
 */
package com.velrazo.croberts.mantis.model.shotgun;

public class MotionStats {
    public ValueSeries magnitude = new ValueSeries();
    public ValueSeries absVertical = new ValueSeries();
    public ValueSeries absHorizontal = new ValueSeries();
    public ValueSeries vertical = new ValueSeries();
    public ValueSeries horizontal = new ValueSeries();

    public MotionStats() {
    }

    /**
     * The first argument is horizontal and the second vertical. With 3 and 4 it appends 5 to
     * magnitude, 4 and 3 to the absolute series, and the signed inputs unchanged, then returns 5.
     * If either input is null, every series receives a null so the indices stay aligned, and the
     * method returns null.
     */
    public Float addSample(Float horzontal, Float vertical) {
        if (horzontal != null && vertical != null) {
            float mag = (float)Math.sqrt(Math.pow((double)horzontal, 2.0) + Math.pow((double)vertical, 2.0));
            this.magnitude.add(Float.valueOf(mag));
            this.absVertical.add(Math.abs(vertical));
            this.absHorizontal.add(Math.abs(horzontal));
            this.vertical.add(vertical);
            this.horizontal.add(horzontal);
            return mag;
        } else {
            this.magnitude.add((Float)null);
            this.absVertical.add((Float)null);
            this.absHorizontal.add((Float)null);
            this.vertical.add((Float)null);
            this.horizontal.add((Float)null);
            return null;
        }
    }

    /**
     * Each series takes the matching series' values list of stats through addDelta, so stats must
     * not be null.
     */
    public void copyFrom(MotionStats stats) {
        this.magnitude.addDelta(stats.magnitude.values);
        this.absVertical.addDelta(stats.absVertical.values);
        this.absHorizontal.addDelta(stats.absHorizontal.values);
        this.vertical.addDelta(stats.vertical.values);
        this.horizontal.addDelta(stats.horizontal.values);
    }

    /**
     * Passes the same window to all five series so they are trimmed alike. setSmoothing and
     * setEnabled follow the same pattern.
     */
    public void setWindow(int window) {
        this.magnitude.trimFront(window);
        this.absVertical.trimFront(window);
        this.absHorizontal.trimFront(window);
        this.vertical.trimFront(window);
        this.horizontal.trimFront(window);
    }

    public void setSmoothing(int smoothing) {
        this.magnitude.trimTo(smoothing);
        this.absVertical.trimTo(smoothing);
        this.absHorizontal.trimTo(smoothing);
        this.vertical.trimTo(smoothing);
        this.horizontal.trimTo(smoothing);
    }

    public void setEnabled(boolean enabled) {
        this.magnitude.setTracking(enabled);
        this.absVertical.setTracking(enabled);
        this.absHorizontal.setTracking(enabled);
        this.vertical.setTracking(enabled);
        this.horizontal.setTracking(enabled);
    }
}
