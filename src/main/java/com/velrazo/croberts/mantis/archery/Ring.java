package com.velrazo.croberts.mantis.archery;

/**
 * Defines one ring on the target: score value, display color, and stroke width.
 */
public class Ring {
    /**
     * Presets set this only on centerMark, and other rings keep 0.
     */
    public int scoreValue;
    public int colorRes;
    public float strokeWidth;
    public String label = "";
}
