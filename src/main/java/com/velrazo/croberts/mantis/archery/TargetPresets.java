/*
 * Builds the built-in target faces as new TargetFace objects and finds them by name. A single face
 * gets a ring count, ringCount + 1 outline rings, a few inner rings, a center mark, a name and a
 * pixel size. A multi-target face instead holds several single faces placed by top-left offsets
 * inside a larger size. TargetFace.score picks its scoring rule by comparing these name strings,
 * so a preset's name and its scoring are tied.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

/**
 * Factory for built-in target face presets.
 */
public class TargetPresets {

    /**
     * Rebuilds every preset on each call, so each lookup returns a new object. Matching is exact
     * and case-sensitive, and the first match in getAllPresets order wins.
     */
    public static TargetFace findPreset(String name) {
        if (name != null && !name.isEmpty()) {
            for (TargetFace target : getAllPresets()) {
                if (target.name.equals(name)) return target;
            }
        }
        // Null, empty and unknown names all fall back to a new 10-ring face instead of null.
        return getDefaultPreset();
    }

    /**
     * Creates the standard 10-ring target face.
     */
    public static TargetFace createTenRing() {
        TargetFace face = new TargetFace();
        // On the 600-wide face, score() uses a target radius of 300 and a band width of 300 / 10 =
        // 30. A hit 45 from center gives ceil((300 - 45) / 30) = ceil(8.5) = 9.
        face.ringCount = 10; //ten rings, then X

        // The inclusive bound gives eleven outline rings, one more than the ring count, as in each
        // single-face preset here.
        for (int index = 0; index <= 10; index++) {
            var r = new Ring();
            if (index == 1) {
                r.colorRes = R.color.ring_black;
                r.strokeWidth = 0.5f;
            } else if (index == 7) {
                r.colorRes = R.color.ring_white;
                r.strokeWidth = 1.0f;
            } else {
                r.colorRes = R.color.ring_black;
                r.strokeWidth = 1.0f;
            }
            face.rings.add(r);
        }

        // Five inner rings in list order: yellow, red, blue, black, white, all at stroke 2.
        for (int index = 0; index <= 4; index++) {
            var r = new Ring();
            if (index == 0) {
                r.colorRes = R.color.ring_10_yellow;
                r.strokeWidth = 2.0f;
            } else if (index == 1) {
                r.colorRes = R.color.ring_10_red;
                r.strokeWidth = 2.0f;
            } else if (index == 2) {
                r.colorRes = R.color.ring_10_blue;
                r.strokeWidth = 2.0f;
            } else if (index == 3) {
                r.colorRes = R.color.ring_black;
                r.strokeWidth = 2.0f;
            } else if (index == 4) {
                r.colorRes = R.color.ring_white;
                r.strokeWidth = 2.0f;
            }

            face.innerRings.add(r);
        }

        face.centerMark = new Ring();
        face.centerMark.colorRes = R.color.ring_black;
        face.centerMark.strokeWidth = 0.25f;
        face.centerMark.scoreValue = 2;
        face.centerMark.label = "+";
        // This name turns on the X rule in score(). In scoring mode 5 a 10 stands only within half
        // a band (under 15 here); otherwise it drops to 9.
        face.name = "10_ring_target";

        // Only the width sets the scoring radius. getScaledSize keeps the ratio, so scaling to 200
        // gives 200x200.
        face.size = new FrameSize((float) 600, (float) 600);
        return face;
    }

    /**
     * update() runs here because the factories leave radius at 0 and dirty set. It recurses, so a
     * multi-target parent with ring count 0 keeps radius 0 while each sub-face gets its own ring
     * count.
     */
    public static ArrayList<TargetFace> getAllPresets() {
        ArrayList<TargetFace> rings = new ArrayList<>();
        rings.add(createTenRing());
        rings.add(createVegas15Ring());
        rings.add(createVegas15Vertical());
        rings.add(createVegas15Tri());
        rings.add(createWA3Ring(false));
        rings.add(createWA3Tri());
        rings.add(createWA3Damage3());
        rings.add(createWA3Damage6());
        rings.add(createBlueRing15());
        rings.add(createBlueRing14());
        rings.add(createFiveSetRings());
        rings.add(createBlackRing16());
        rings.add(createBlackRing13());
        for (TargetFace face : rings) {
            face.update();
        }
        return rings;
    }

    /**
     * Returns the default target preset (standard 10-ring).
     */
    public static TargetFace getDefaultPreset() {
        // The same face findPreset falls back to, already updated.
        TargetFace face = createTenRing();
        face.update();
        return face;
    }

    /**
     * Three bands on a 484-wide face give radius 242 and a band of about 80.7. score() remaps by
     * distance fraction: a hit at 100 (0.41) scores 4, at 200 (0.83) scores 3, and within 0.2
     * scores 5. A fraction of 0.1 or less also sets the inner flag. Past the rim the score stays
     * 0.
     */
    public static TargetFace createBlackRing13() {
        var targetFace = new TargetFace();
        targetFace.ringCount = 3;
        for (int index = 0; index <= targetFace.ringCount; index++) {
            Ring ring = new Ring();
            if (index <= 1) {
                ring.colorRes = R.color.black;
                ring.strokeWidth = 0.3f;
            } else {
                ring.colorRes = R.color.white;
                ring.strokeWidth = 1.2f;
            }
            targetFace.rings.add(ring);
        }
        for (int index = 0; index <= 1; index++) {
            Ring ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.white;
                ring.strokeWidth = 0.6f;
            } else {
                ring.colorRes = R.color.black;
                ring.strokeWidth = 2.4f;
            }
            targetFace.innerRings.add(ring);
        }
        targetFace.centerMark = new Ring();
        targetFace.centerMark.colorRes = R.color.black;
        targetFace.centerMark.strokeWidth = 0.15f;
        targetFace.centerMark.scoreValue = 10;
        targetFace.centerMark.label = "X";
        targetFace.name = "target_1_3_ring_black";

        // The height of 485 plays no part in scoring, since score() reads only cSize.width.
        targetFace.size = new FrameSize(484f, 485f);
        return targetFace;
    }

    /**
     * score() maps raw bands 1 and 2 to 3, band 3 to 4 and band 5 to 5, and band 4 stays 4. The
     * band is 48.4 on this face, so a hit at 100 gives ceil(142 / 48.4) = 3 and scores 4. The
     * inner flag is never set for this name.
     */
    public static TargetFace createBlackRing16() {
        var targetFace = new TargetFace();
        targetFace.ringCount = 5;
        for (int index = 0; index <= targetFace.ringCount; index++) {
            var ring = new Ring();
            if (index <= 1) {
                //Inner white ring
                ring.colorRes = R.color.white;
                ring.strokeWidth = index == 1 ? 0.5f : 1.0f;
            } else if (index <= 3) {
                //Inner black ring
                ring.colorRes = R.color.black;
                ring.strokeWidth = 1.0f;
            } else {
                //The rest are just white
                ring.colorRes = R.color.white;
                ring.strokeWidth = 1.0f;
            }
            targetFace.rings.add(ring);
        }
        // Three inner rings alternating black, white, black.
        for (int index = 0; index <= 2; index++) {
            var ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.black;
                ring.strokeWidth = 2.0f;
            } else if (index == 1) {
                ring.colorRes = R.color.white;
                ring.strokeWidth = 2.0f;
            } else {
                ring.colorRes = R.color.black;
                ring.strokeWidth = 2.0f;
            }
            targetFace.innerRings.add(ring);
        }
        targetFace.centerMark = new Ring();
        targetFace.centerMark.colorRes = R.color.white;
        targetFace.centerMark.strokeWidth = 0.25f;
        targetFace.centerMark.scoreValue = 10;
        targetFace.centerMark.label = "X";
        targetFace.name = "target_1_6_ring_black";

        targetFace.size = new FrameSize(484f, 485f);
        return targetFace;
    }

    /**
     * Four bands on 368 width give radius 184 and a band of 46. score() turns bands 1-2 into 4 and
     * 3-4 into 5, and flags inner for any hit within 46, a full band here rather than half.
     */
    public static TargetFace createBlueRing14() {
        var targetFace = new TargetFace();
        targetFace.ringCount = 4;
        for (int index = 0; index <= targetFace.ringCount; index++) {
            var ring = new Ring();
            if (index == 1) {
                ring.colorRes = R.color.ring_nfaa_4_blue;
                ring.strokeWidth = 1.0f;
            } else {
                ring.colorRes = R.color.white;
                ring.strokeWidth = 1.0f;
            }
            targetFace.rings.add(ring);
        }
        for (int index = 0; index <= 1; index++) {
            var ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.white;
                ring.strokeWidth = 2.0f;
            } else {
                ring.colorRes = R.color.ring_nfaa_4_blue;
                ring.strokeWidth = 2.0f;
            }
            targetFace.innerRings.add(ring);
        }
        targetFace.centerMark = new Ring();
        targetFace.centerMark.colorRes = R.color.ring_nfaa_4_blue;
        targetFace.centerMark.strokeWidth = 0.5f;
        targetFace.centerMark.scoreValue = 15;
        targetFace.centerMark.label = "X";
        targetFace.name = "blue_1_4_ring";

        targetFace.size = new FrameSize(368f, 367f);
        return targetFace;
    }

    /**
     * Each blue 1-4 face comes from its own call, so each has its own rings, shot list and shot
     * group. The parent has ring count 0 and scores only through its sub-targets. The best
     * sub-target score wins, ties keep the lower index, and no preset here sets stopsScoring.
     * getBoundingSize scales sub-target 0: 40 * 4 / 10 = 16, then 16 * 914 / 368 ≈ 39.7 wide.
     */
    public static TargetFace createFiveSetRings() {
        var targetFace = new TargetFace();
        var t0 = createBlueRing14();
        var t1 = createBlueRing14();
        var t2 = createBlueRing14();
        var t3 = createBlueRing14();
        var t4 = createBlueRing14();

        // Offsets are top-left corners in the parent's pixels, and score() turns them into centers
        // relative to the parent center. For example, t2 lands at (274 + 184 - 457, 275 + 183.5 -
        // 458) = (1, 0.5).
        t0.offset = new Point2(0, 0);
        t1.offset = new Point2(549, 0);
        t2.offset = new Point2(274, 275);
        t3.offset = new Point2(0, 551);
        t4.offset = new Point2(549, 551);
        targetFace.subTargets.add(t0);
        targetFace.subTargets.add(t1);
        targetFace.subTargets.add(t2);
        targetFace.subTargets.add(t3);
        // List position is the sub-target index used by TargetFace.addShot's target_index and
        // reported in score results.
        targetFace.subTargets.add(t4);
        targetFace.name = "target_1_4_rings_5_set";
        targetFace.size = new FrameSize(914f, 916f);
        return targetFace;
    }

    /**
     * Five bands on 877 width give radius 438.5 and a band of 87.7. Raw band numbers are kept as
     * scores, and the X flag needs a hit within 43.85.
     */
    public static TargetFace createBlueRing15() {
        TargetFace targetFace = new TargetFace();
        targetFace.ringCount = 5;
        for (int index = 0; index <= 5; index++) {
            var ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.ring_black;
                ring.strokeWidth = 0.5f;
            } else {
                ring.colorRes = R.color.ring_white;
                ring.strokeWidth = index == 1 ? 0.5f : 1.0f;
            }
            targetFace.rings.add(ring);
        }
        for (int index = 0; index <= 1; index++) {
            var ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.ring_white;
                ring.strokeWidth = 1.0f;
            } else {
                ring.colorRes = R.color.ring_nfaa_5_blue;
                ring.strokeWidth = 4.0f;
            }

            targetFace.innerRings.add(ring);
        }
        targetFace.centerMark = new Ring();
        targetFace.centerMark.colorRes = R.color.ring_black;
        targetFace.centerMark.strokeWidth = 0.25f;
        targetFace.centerMark.scoreValue = 10;
        targetFace.centerMark.label = "X";
        targetFace.name = "blue_1_5_ring";

        targetFace.size = new FrameSize(877f, 872f);
        return targetFace;
    }

    /**
     * 478 wide gives radius 239 and a band of 47.8. score() adds 5 to any band above 0, so a hit
     * at 60 gives ceil(179 / 47.8) = 4 and scores 9. X needs a hit within 23.9.
     */
    public static TargetFace createVegas15Ring() {
        var targetFace = new TargetFace();
        targetFace.ringCount = 5;
        for (int index = 0; index <= 5; index++) {
            var ring = new Ring();
            ring.colorRes = R.color.ring_black; //Color is always black
            ring.strokeWidth = index == 1 ? 0.5f : 1.0f;
            targetFace.rings.add(ring);
        }
        for (int index = 0; index <= 2; index++) {
            var ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.ring_vegas_yellow;
                ring.strokeWidth = 2.0f;
            } else if (index == 1) {
                ring.colorRes = R.color.ring_vegas_red;
                ring.strokeWidth = 2.0f;
            } else if (index == 2) {
                ring.colorRes = R.color.ring_vegas_blue;
                ring.strokeWidth = 1.0f;
            }
            targetFace.innerRings.add(ring);
        }
        targetFace.centerMark = new Ring();
        targetFace.centerMark.colorRes = R.color.ring_black;
        targetFace.centerMark.strokeWidth = 0.25f;
        targetFace.centerMark.scoreValue = 2;
        targetFace.centerMark.label = "X";
        targetFace.name = "vegas_1_5_ring";

        targetFace.size = new FrameSize(478f, 479f);
        return targetFace;
    }

    /**
     * Three separate Vegas faces; t0's center works out to (253 + 239 - 493, 239.5 - 460) = (-1,
     * -220.5), near the top middle.
     */
    public static TargetFace createVegas15Tri() {
        var targetFace = new TargetFace();
        var t0 = createVegas15Ring();
        var t1 = createVegas15Ring();
        var t2 = createVegas15Ring();
        t0.offset = new Point2(253, 0);
        t1.offset = new Point2(0, 441);
        t2.offset = new Point2(507, 441);
        targetFace.subTargets.add(t0);
        targetFace.subTargets.add(t1);
        targetFace.subTargets.add(t2);
        targetFace.name = "vegas_1_5_ring_3_tri";
        targetFace.size = new FrameSize(986f, 920f);
        return targetFace;
    }

    /**
     * The offsets step by 523 while each face is 479 tall. The middle face's center y is 523 +
     * 239.5 - 762.5 = 0, the parent center.
     */
    public static TargetFace createVegas15Vertical() {
        var targetFace = new TargetFace();
        var t0 = createVegas15Ring();
        var t1 = createVegas15Ring();
        var t2 = createVegas15Ring();
        t0.offset = new Point2(0, 0);
        t1.offset = new Point2(0, 523);
        t2.offset = new Point2(0, 1046);
        targetFace.subTargets.add(t0);
        targetFace.subTargets.add(t1);
        targetFace.subTargets.add(t2);
        targetFace.name = "vegas_1_5_ring_3_vertical";
        targetFace.size = new FrameSize(478f, 1525f);
        return targetFace;
    }

    /**
     * Three bands on 500 width give radius 250 and a band of about 83.3. score() adds 7, so a hit
     * at 100 gives ceil(150 / 83.3) = 2 and scores 9, and X needs a hit within about 41.7.
     * doDamage only sets inverted; the name and scoring do not change.
     */
    public static TargetFace createWA3Ring(boolean doDamage) {
        TargetFace targetFace = new TargetFace();
        targetFace.ringCount = 3;
        targetFace.inverted = doDamage;
        for (int index = 0; index <= 3; index++) {
            var ring = new Ring();
            ring.colorRes = R.color.ring_black;
            ring.strokeWidth = index == 1 ? 0.5f : 1.0f;
            targetFace.rings.add(ring);
        }
        for (int index = 0; index <= 1; index++) {
            var ring = new Ring();
            if (index == 0) {
                ring.colorRes = R.color.ring_vegas_yellow;
                ring.strokeWidth = 2.0f;
            } else if (index == 1) {
                ring.colorRes = R.color.ring_vegas_red;
                ring.strokeWidth = 1.0f;
            }
            targetFace.innerRings.add(ring);
        }
        targetFace.centerMark = new Ring();
        targetFace.centerMark.colorRes = R.color.ring_black;
        targetFace.centerMark.strokeWidth = 0.25f;
        targetFace.centerMark.scoreValue = 2;
        targetFace.centerMark.label = "+";
        targetFace.name = "WA_3_ring";

        targetFace.size = new FrameSize(500f, 500f);
        return targetFace;
    }

    /**
     * t0's center is (208.5 + 250 - 458.5, 250 - 430.5) = (0, -180.5), so the top face is centered
     * horizontally.
     */
    public static TargetFace createWA3Damage3() {
        TargetFace targetFace = new TargetFace();
        var t0 = createWA3Ring(true);
        var t1 = createWA3Ring(true);
        var t2 = createWA3Ring(true);
        t0.offset = new Point2(208.5, 0);
        t1.offset = new Point2(0, 361);
        t2.offset = new Point2(417, 361);
        targetFace.subTargets.add(t0);
        targetFace.subTargets.add(t1);
        targetFace.subTargets.add(t2);
        targetFace.name = "WA_3_ring_3_danage";
        targetFace.size = new FrameSize(917f, 861f);
        return targetFace;
    }

    public static TargetFace createWA3Damage6() {
        TargetFace targetFace = new TargetFace();
        var t0 = createWA3Ring(true);
        var t1 = createWA3Ring(true);
        var t2 = createWA3Ring(true);
        var t3 = createWA3Ring(true);
        var t4 = createWA3Ring(true);
        var t5 = createWA3Ring(true);

        // These evaluate to (1.4, 287.6) and (793.6, 287.6). Their centers sit at x = -396.1 and
        // +396.1 from the parent center of 647.5.
        t1.offset = new Point2(4 - 2.6, 291.6 - 4);

        t3.offset = new Point2(791 + 2.6, 291.6 - 4);

        t4.offset = new Point2(152, 753);
        t5.offset = new Point2(643, 753);


        t0.offset = new Point2(397.3, 0);
        t2.offset = new Point2(397.3, 416.6);

        // Added as t1, t3, t4, t5, t0, t2, so index 0 is t1 and the two faces at x 397.3 are
        // indexes 4 and 5. Shot routing and score result indexes follow this list order, not the
        // variable names.
        targetFace.subTargets.add(t1);
        targetFace.subTargets.add(t3);
        targetFace.subTargets.add(t4);
        targetFace.subTargets.add(t5);

        targetFace.subTargets.add(t0);
        targetFace.subTargets.add(t2);
        targetFace.name = "WA_3_ring_6_danage";
        targetFace.size = new FrameSize(1295f, 1264f);
        return targetFace;
    }

    public static TargetFace createWA3Tri() {
        TargetFace targetFace = new TargetFace();
        var t0 = createWA3Ring(false);
        var t1 = createWA3Ring(false);
        var t2 = createWA3Ring(false);
        // t1 is the top face, centered at x 264.5 + 250 - 514.5 = 0. t0 and t2 form the bottom row
        // and keep indexes 0 and 2.
        t1.offset = new Point2(264.5, 0);
        t0.offset = new Point2(0, 460);
        t2.offset = new Point2(529, 460);
        targetFace.subTargets.add(t0);
        targetFace.subTargets.add(t1);
        targetFace.subTargets.add(t2);
        targetFace.name = "WA_3_ring_tri";
        targetFace.size = new FrameSize(1029f, 960f);
        return targetFace;
    }
}
