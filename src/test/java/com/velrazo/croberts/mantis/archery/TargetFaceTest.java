package com.velrazo.croberts.mantis.archery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrazo.croberts.mantis.session.Point2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An arrow placed on the session's target face is scored as ArcheryPlacementView asks. */
@RunWith(RobolectricTestRunner.class)
public class TargetFaceTest {
    private static ScoreResult place(TargetFace face, float x, float y) {
        return face.score(new Point2(x, y), face.size, null);
    }

    @Test
    public void arrowsScoreByRingOnTheFaceTheyHit() throws Exception {
        ArcherySession session = new ArcherySession();
        session.extras.put("target_type", "vegas_1_5_ring_3_vertical");
        TargetFace face = session.buildTarget();
        ScoreResult x = place(face, 0, 0); // the middle of three faces is the sheet's centre
        assertEquals(10, x.score);
        assertTrue(x.xRing);
        assertEquals(1, x.index);
        ScoreResult top = place(face, 0, -423); // 100 below the top face's centre: third band
        assertEquals(8, top.score);
        assertFalse(top.xRing);
        assertEquals(0, top.index);
        assertEquals(100f, top.distance, 0.01f);
        ScoreResult miss = place(face, 300, 0);
        assertEquals(0, miss.score);
        assertEquals(-1, miss.index);

        session.extras.put("target_type", "no such face");
        TargetFace ten = session.buildTarget();
        assertEquals("10_ring_target", ten.name);
        ten.scoringMode = 5; // a ten outside the X ring counts nine
        assertEquals(10, place(ten, 10, 0).score);
        assertEquals(9, place(ten, 20, 0).score);
        assertEquals(1, place(ten, 0, 295).score);
    }
}
