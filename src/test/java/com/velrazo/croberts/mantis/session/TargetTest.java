package com.velrazo.croberts.mantis.session;

import static org.junit.Assert.assertEquals;

import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A session's paper target as EditTargetFragment sets its distance and SessionStore keeps it. */
@RunWith(RobolectricTestRunner.class)
public class TargetTest {
    @Test
    public void distanceReadsInTheChosenUnitAndIsKeptWithTheSession() {
        Target target = Target.fromType("able");
        assertEquals("20.0m", target.getDistanceText()); // a new target stands at 20 m
        target.setDistance(39500); // the sliders store metres times 100
        assertEquals(395f, target.getDistanceMeters(), 1e-3);
        target.setDistanceType("yards", true); // the yards button on a new target
        assertEquals("20.0y", target.getDistanceText());
        assertEquals(1828.8f, target.getDistance(), 0.1f); // centimetres whatever the unit
        target.setHoldPoint(new Point2(3, 4));

        SessionStore session = new SessionStore();
        session.saveTarget(target);
        Target kept = session.loadTargets().get(0);
        assertEquals(target.guid, kept.guid);
        assertEquals(R.drawable.marine_able_target, kept.rangeIndex);
        assertEquals("20.0y", kept.getDistanceText());
        assertEquals(4f, kept.holdPoint.y, 1e-6f);
        assertEquals("bmod", Target.fromType("no such target").type);
    }
}
