/*
 * Hand-builds an archery shot of 1200 samples in the session being trained and checks what
 * analyze() keeps of it. The test first sets DataController's context and a gun type 4 session,
 * then clears ArcheryController's session, and creates the shot through Shot.create(4). Teardown
 * puts a gun type -1 session back.
 */
package com.velrazo.croberts.mantis.archery;

import static org.junit.Assert.assertTrue;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A round shot in the session being trained, analysed from the sensor's full-rate samples. */
@RunWith(RobolectricTestRunner.class)
public class ArcheryShotAnalyzerTest {
    @After
    public void tearDown() {
        DataController.getInstance().session = Session.forGunType(-1);
    }

    @Test
    public void roundOfTheTrainingSessionIsAnalysedFromItsRawSamples() {
        DataController dc = DataController.getInstance();
        dc.context = RuntimeEnvironment.getApplication();
        dc.session = Session.forGunType(4);
        ArcheryController.getInstance().setSession(null);
        ArcheryShotAnalyzer round = (ArcheryShotAnalyzer) Shot.create(4);
        round.pitch = new ArrayList<>();
        round.yaw = new ArrayList<>();
        round.absolutePitch = new ArrayList<>();
        round.absoluteRoll = new ArrayList<>();
        for (int i = 0; i < 1200; i++) { // the draw, then a steady aim until the release at 800
            // Pitch is 20 for samples 0 to 599, then cycles 0, 0.01, 0.02 up to the release at
            // 800, then -20.
            round.pitch.add(i < 600 ? 20f : i <= 800 ? 0.01f * (i % 3) : -20f);
            round.yaw.add(0f);
            round.absolutePitch.add(1f);
            round.absoluteRoll.add(1f);
        }
        round.shotIndex = 800;
        round.analyze();
        // Fewer than the 800 samples before the release are kept, and the kept sample at
        // getReleaseIndex() is flagged as the release.
        assertTrue(round.samples.size() < 800);
        assertTrue(round.samples.get(round.getReleaseIndex()).release);
    }
}
