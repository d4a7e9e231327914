/*
 * Tests drill loading, lookup and the applying of a session's shots to a drill, using the shared
 * DataController instance under Robolectric. Each test builds its session with record, which also
 * resets the drill and stores both drill and session on the controller. The test then calls
 * applyShots and checks steps, step parents, currentStep, averageScore and the drill_completed
 * flag. dc.removeShot is expected to update the stored drill as well, so record must run first.
 * setUp gives the controller a context, and tearDown clears the drill and session so nothing leaks
 * into the next test.
 */
package com.velrazo.croberts.mantis.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrazo.croberts.mantis.DataController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drills from drills.json and uk_drills.json, and the shots of a session applied to them. */
@RunWith(RobolectricTestRunner.class)
public class DrillTest {
    /**
     * The tests assign context, drill and session on this instance directly, and the assertions
     * after removeShot rely on the controller seeing what is stored here.
     */
    private final DataController dc = DataController.getInstance();

    @Before
    public void setUp() {
        dc.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        dc.drill = null;
        // A fresh empty session replaces the test's one, so its shots cannot carry into the next
        // test.
        dc.session = Session.forGunType(-1);
    }

    /** The live session of a drill as DataController records it: shots with these scores. */
    private Session record(Drill drill, float... scores) {
        // Gun type 3 is used for the session and for every Shot, so the two match.
        Session session = Session.forGunType(3);
        session.drillId = drill.id;
        for (float score : scores) {
            Shot shot = Shot.create(3);
            shot.score = score;
            shot.split = 0.5f;
            session.addShot(shot);
        }
        // reset clears what an earlier applyShots left on the same Drill object; the scripted test
        // records twice on drill 7 and depends on this.
        drill.reset();
        // Storing drill and session on the controller is what lets the later dc.removeShot reach
        // this drill.
        dc.drill = drill;
        dc.session = session;
        return session;
    }

    @Test
    public void openTrainingTakesTheSessionShotsAndDropsOneReportedAsNoShot() {
        // Loads the drill list, which the index and id lookups below need.
        Drill.initialize();
        Drill drill = Drill.fromIndex(0); // the drill ShotgunDrillsFragment starts
        assertEquals(0, drill.id);
        assertEquals("Open Training", drill.getName());
        assertTrue(drill.hasNoActions());
        // An index one past the end gives null rather than throwing.
        assertNull(Drill.fromIndex(Drill.getAll().size()));
        assertSame(drill, Drill.findById(999)); // an unknown id falls back to the first drill
        assertEquals(7, Drill.findById(7).id);

        // Open Training has no scripted actions, so applyShots makes one step per shot, named Shot
        // #1 to Shot #3.
        Session session = record(drill, 8, 6, 10);
        Shot reported = session.getShots().get(1);
        drill.applyShots(session);
        assertEquals(3, drill.getStepCount());
        assertEquals("Shot #3", drill.getStep(2).name);
        // (8 + 6 + 10) / 3 = 8.
        assertEquals(8.0, drill.averageScore, 1e-9);

        // "Report not a shot" on the live session (ShotTraceFragment, RecoilMeterFragment).
        dc.removeShot(reported, session, true);
        assertEquals(2, session.getShots().size());
        assertEquals(2, drill.getStepCount());
        assertEquals("Shot #2", drill.getStep(1).name);
        // The steps are renumbered, and step 1 now points at the shot that was third.
        assertSame(session.getShots().get(1), drill.getStep(1).getParent());
        // After the 6 is dropped: (8 + 10) / 2 = 9.
        assertEquals(9.0, drill.averageScore, 1e-9);
        drill.markCompletion(session);
        assertTrue(session.extras.optBoolean("drill_completed"));
    }

    @Test
    public void scriptedDrillKeepsItsStepsAndCompletesOnlyWithEveryShot() {
        // The shot slots are steps 1 and 3, and steps 0 and 2 speak.
        Drill drill = Drill.findById(7); // speak, shot, speak "Reload", shot
        Session partial = record(drill, 9);
        drill.applyShots(partial);
        assertEquals(4, drill.getStepCount());
        assertSame(partial.getShots().get(0), drill.getStep(1).getParent());
        assertNull(drill.getStep(3).getParent());
        // One shot fills slot 1, so the drill moves on to step 2, and slot 3 stays empty.
        assertEquals(2, drill.currentStep);
        drill.markCompletion(partial);
        // An incomplete run writes no key at all, rather than false.
        assertFalse(partial.extras.has("drill_completed"));

        Session full = record(drill, 9, 7);
        drill.applyShots(full);
        // Both slots are filled, so currentStep reaches the step count, 4.
        assertEquals(4, drill.currentStep);
        drill.markCompletion(full);
        assertTrue(full.extras.optBoolean("drill_completed"));

        // A reported shot leaves its slot empty; the script stays as it is.
        Shot reported = full.getShots().get(1);
        dc.removeShot(reported, full, true);
        assertEquals(4, drill.getStepCount());
        assertNull(drill.getStep(3).getParent());
        assertEquals("Reload", drill.getStep(2).name);

        // The next run's settings screen (TrainSettingsFragment) starts from blank steps.
        drill.resetSteps();
        assertNull(drill.getStep(1).getParent());
        assertEquals(0, drill.getCompletedCount());
    }

    @Test
    public void ukDrillsLoadWithTheirClonesAndKeepTheirScriptWhenShot() {
        Drill grouping = Drill.findById(1000); // ids from 1000 are UkDrill's
        assertEquals("Practice 1. Grouping", grouping.getName());
        assertEquals("1: Practice 1. Grouping, prone, at 100 metres\n2: Fire five rounds in your own time\n",
                grouping.getSpeech());
        // The sighter is step 1, and Shot #1 to Shot #5 are steps 3 to 7.
        assertEquals(8, grouping.getStepCount()); // speak, sighter, speak, 5 shots
        assertEquals("Sighter", grouping.getStep(1).name);
        assertEquals("Shot #5", grouping.getStep(7).name);

        Drill noSighter = Drill.findById(1001);
        // Without a sighter, the second step is another speak.
        assertEquals(7, noSighter.getStepCount());
        assertEquals("speak", noSighter.getStep(1).type);

        Drill snap = Drill.findById(1011);
        assertTrue(snap.getSpeech().startsWith("1: Practice 2. The target appears for 3 seconds"));
        assertEquals("exposure", snap.getStep(1).type);
        assertEquals("Shot #2", snap.getStep(4).name);
        // An unknown id in the 1000 range still falls back to drill 0.
        assertEquals(0, Drill.findById(1234).id);

        // The first shot fills the sighter slot and the second fills step 3, and the step count
        // stays at 8.
        Session session = record(grouping, 5, 4);
        grouping.applyShots(session);
        assertEquals(8, grouping.getStepCount());
        assertSame(session.getShots().get(0), grouping.getStep(1).getParent());
        assertSame(session.getShots().get(1), grouping.getStep(3).getParent());
    }
}
