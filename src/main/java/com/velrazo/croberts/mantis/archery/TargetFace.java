package com.velrazo.croberts.mantis.archery;

import android.graphics.Bitmap;

import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

/**
 * Defines the dimensions and scoring parameters of a target face.
 * All measurements are in the target's own coordinate space.
 */
public class TargetFace {
    public String name = "";
    private Bitmap bitmap = null;
    private Bitmap thumbnail = null;
    private Integer maxScore = null;
    public FrameSize baseSize = null;
    public FrameSize size = null;              // overall bounding size in target units
    public ArrayList<Ring> rings = new ArrayList<>();
    public ArrayList<Ring> innerRings = new ArrayList<>();
    public Ring centerMark = null;
    public boolean tracked = false;
    public boolean square = false;
    public ArrayList<TargetFace> subTargets = new ArrayList<>();
    public Point2 offset = null;              // position offset within a multi-target face
    public int ringCount = 0;
    public boolean inverted = false;
    public ArrayList<ArcheryShotAnalyzer> shots = new ArrayList<>();
    public BoundingBox shotGroup = new BoundingBox();
    public int scoringMode = 4;
    public boolean stopsScoring = false;
    public float radius = 0;                  // face radius in ring units, set by update()
    public boolean dirty = true;              // radius must be recomputed by update()
    public boolean enabled = true;            // a disabled face is drawn as a gray disc only
    public boolean stretched = false;         // scaled to the view without keeping its aspect ratio
    public boolean placementMode = false;     // shown by the placement view
    public boolean selectable = true;
    public boolean selected = false;          // sub-target picked in the placement view

    public void addShot(ArcheryShotAnalyzer config) {
        if (subTargets.size() > 0 && config.extras.has("target_index")) {
            // target_index must be a valid sub-target index. The shot is stored on both that
            // sub-target and this face.
            subTargets.get(config.extras.optInt("target_index")).addShot(config);
        }
        shots.add(config);
    }

    public void clearShots() {
        shots.clear();
        shotGroup = new BoundingBox();
        // This clears only direct sub-targets, one level deep.
        for (TargetFace target : subTargets) {
            target.shots.clear();
            target.shotGroup = new BoundingBox();
        }
    }

    public FrameSize getBoundingSize() {
        float outSize = baseSize == null ? 40 : baseSize.width;
        if (square) {
            return new FrameSize(outSize, outSize);
        } else if (subTargets.size() > 0) {
            TargetFace t0 = subTargets.get(0);
            FrameSize t0size = t0.size;
            FrameSize t0out = t0.getBoundingSize();
            // This scales the first sub-target's bounding size by the parent-to-sub size ratio, so
            // every sub-target is taken to match the first. For vegas tri, 20x20 becomes about
            // 41.3x38.4.
            float outWidth = t0out.width * this.size.width / t0size.width;
            float outHeight = t0out.height * this.size.height / t0size.height;
            return new FrameSize(outWidth, outHeight);
        } else {
            // Without baseSize, ringCount 5 gives 40 * 0.5 = 20.
            outSize = outSize * ((float) ringCount / 10.0f);
            return new FrameSize(outSize, outSize);
        }
    }

    /** Maximum score for this target face. Defaults to 2000 when unset. */
    public int getMaxScore() {
        if (maxScore == null) return 2000;
        return maxScore;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public FrameSize getScaledSize(float scaleSize) {
        float scaleWidth = size.width;
        float scaleHeight = size.height;

        // The longer side becomes scaleSize. For 478x1525 at 300, the width is 300 * 478 / 1525,
        // about 94.03, which truncates to 94.
        if (scaleWidth > scaleHeight) {
            float ratio = scaleHeight / scaleWidth;
            scaleHeight = scaleSize * ratio;
            scaleWidth = scaleSize;
        } else {
            float ratio = scaleWidth / scaleHeight;
            scaleWidth = scaleSize * ratio;
            scaleHeight = scaleSize;
        }
        return new FrameSize((int) scaleWidth, (int) scaleHeight);
    }

    /**
     * Scores a hit point relative to the center of this target face.
     */
    public ScoreResult score(Point2 hit, FrameSize cSize, FrameSize imageSize) {
        if (square) {
            //Square targets only score by face name
            int score;
            if (name.equals("delta")) {
                score = 8;
            } else if (name.equals("deer")) {
                score = 0;
            } else {
                score = 0;
            }
            return new ScoreResult(score, false);
        } else if (subTargets.size() > 0) {
            // Multi-target: returns the best sub-target score,
            // unless a sub-target with stopsScoring is reached, in which case its result is returned.
            ScoreResult result = new ScoreResult(0, false);
            // The order of subTargets decides ties, since only a strictly higher score replaces
            // the result. It also sets the reported index.
            for (int index = 0; index < subTargets.size(); index++) {
                TargetFace target = subTargets.get(index);
                // This overwrites the sub-target's own scoringMode on every call.
                target.scoringMode = this.scoringMode;
                ScoreResult out = target.score(hit, target.size, size);
                out.index = index;
                if (target.stopsScoring) {
                    result = out;
                    break;
                } else if (out.score > result.score) {
                    result = out;
                }
            }
            return result;
        }
        // center is this sub-target's center relative to the parent's center, so hit must be in
        // that same frame. For example, the middle vegas vertical face has offset (0,523) and size
        // 478x479 inside 478x1525, which gives (0,0).
        Point2 center = new Point2(0, 0);
        if (offset != null) {
            Point2 fromCenter = new Point2(offset.x + size.width / 2.0, offset.y + size.height / 2.0);
            Point2 lastCenter = new Point2(imageSize.width / 2.0, imageSize.height / 2.0);
            center = new Point2(fromCenter.x - lastCenter.x, fromCenter.y - lastCenter.y);
        }
        float outradius = (float) Utilities.distance(center, hit);
        float targetRadius = cSize.width / 2;
        float maxRadius = targetRadius / ringCount;
        // Rings count inward from 1 at the rim to ringCount at the center, and anything outside
        // the rim clamps to 0. For example, with width 600 and ringCount 10 the radius is 300 and
        // each band is 30. A hit 95 away gives ceil(6.83) = 7, and a hit exactly 90 away also
        // gives 7, the outer band.
        int ringIndex = (int) (Math.ceil(Math.max((targetRadius - outradius) / maxRadius, 0.0f)));
        var inner = false;
        if (name.equals("target_1_3_ring_black")) {
            //Not only does a 3-ring target have a different scoring system, the x-ring is smaller
            if (ringIndex > 0) {
                // For hits inside the rim, the outer 40% of the radius scores 3, down to 20%
                // scores 4, and the rest scores 5. The innermost 10% is also flagged inner.
                float fraction = outradius / targetRadius;
                if (fraction >= 0.6) {
                    ringIndex = 3;
                } else if (fraction >= 0.2) {
                    ringIndex = 4;
                } else {
                    ringIndex = 5;
                }
                if (fraction <= 0.1) {
                    inner = true;
                }
            }
        } else if (name.equals("target_1_6_ring_black")) {
            // Ring 4 keeps its value, so results are 0, 3, 3, 4, 4 or 5.
            if (ringIndex == 1 || ringIndex == 2) {
                ringIndex = 3;
            } else if (ringIndex == 3) {
                ringIndex = 4;
            } else if (ringIndex >= 5) {
                ringIndex = 5;
            }
        } else if (name.equals("10_ring_target")) {
            //In scoring mode 5 a 10 outside the X ring only counts as a 9
            boolean xRing = outradius < maxRadius / 2.0f;
            if (scoringMode == 5 && ringIndex == 10) {
                ringIndex = xRing ? 10 : 9;
            }
        } else if (name.equals("blue_1_4_ring")) {
            //The first two rings score 4, everything further in scores 5
            if (ringIndex > 0) {
                if (ringIndex < 3) {
                    ringIndex = 4;
                } else {
                    ringIndex = 5;
                }
            }
            inner = outradius < maxRadius;
        } else if (name.equals("blue_1_5_ring")) {
            //Ring scores are unchanged, only the X ring is marked
            inner = outradius < maxRadius / 2;
        } else if (name.equals("vegas_1_5_ring")) {
            //Ring scores are offset by 5
            if (ringIndex > 0) {
                ringIndex = ringIndex + 5;
            }
            inner = outradius < maxRadius / 2;
        } else if (name.equals("WA_3_ring")) {
            //Ring scores are offset by 7
            if (ringIndex > 0) {
                ringIndex = ringIndex + 7;
            }
            inner = outradius < maxRadius / 2;
        }
        ScoreResult result = new ScoreResult(ringIndex, inner);
        result.distance = outradius;
        return result;
    }

    /**
     * Recomputes the radius of this face and of its sub-targets: each ring band is one unit wide,
     * so the rim lies ringCount units from the center.
     */
    public void update() {
        radius = ringCount;
        for (TargetFace target : subTargets) {
            target.update();
        }
        dirty = false;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }
}
