package com.velrazo.croberts.mantis.archery;

/**
 * Result of TargetFace.score: the ring score, whether the hit is in the X ring, the index of the
 * sub-target that was hit and the distance of the hit from its center. index stays -1 when no
 * sub-target was hit, and distance stays NaN when it was not measured.
 */
public class ScoreResult {
    public int score;
    public int index = -1;
    public float distance = Float.NaN;
    public boolean xRing;

    public ScoreResult(int score, boolean xRing) {
        this.score = score;
        this.xRing = xRing;
    }
}
