package com.velrazo.croberts.mantis.session;

/**
 * A point with floating point coordinates.
 */
public class FloatPoint extends Point2 {

    public FloatPoint(float x, float y) {
        // Adds no state; x and y go straight to Point2.
        super(x, y);
    }
}
