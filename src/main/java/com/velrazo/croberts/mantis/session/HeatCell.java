/*
 * Holds one heat-map cell's low corner point and the number of samples that fell in it.
 */
package com.velrazo.croberts.mantis.session;

public class HeatCell {
    public Point2 point;
    public int count;
}
