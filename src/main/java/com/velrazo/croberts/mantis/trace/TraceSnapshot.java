/*
 * A point on a trace, with status flags, an index and origin, end and peak coordinates; copyFrom
 * copies those fields from another snapshot.
 */
package com.velrazo.croberts.mantis.trace;

import com.velrazo.croberts.mantis.session.Point2;

public abstract class TraceSnapshot extends Point2 {
    public boolean active;
    public boolean zeroed;
    public boolean hit;
    public boolean mirrored;

    public Integer index;

    public float originX;
    public float originY;

    public float endX;
    public float endY;
    public float peakX;
    public float peakY;

    public TraceSnapshot(float x, float y) {
        super(x, y);
    }

    /**
     * Copies only the fields declared in this class; the x and y given to the constructor are
     * untouched.
     */
    protected void copyFrom(TraceSnapshot other) {
        this.originX = other.originX;
        this.originY = other.originY;

        this.endX = other.endX;
        this.endY = other.endY;

        this.peakX = other.peakX;
        this.peakY = other.peakY;

        this.active = other.active;
        this.zeroed = other.zeroed;
        this.hit = other.hit;
        this.mirrored = other.mirrored;

        this.index = other.index;
    }
}
