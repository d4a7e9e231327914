/*
 * Covers the help screens. These are InstructionsActivity's question list and the QuestionActivity
 * each question opens, DescriptionActivity for a named shot fault, and the one-time explain
 * dialogs on ReviewSessionActivity. Helpers scroll a RecyclerView to a position and idle the main
 * looper before reading a row, because only laid-out rows have view holders. A screen opened by a
 * tap is rebuilt from the intent the previous screen started, so each step checks what that intent
 * carries. The last test checks that dismissing an explain dialog sets its Prefs flag to false.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Help: the instruction sets and their answers, and a shot fault's description. */
@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {
    @Before
    public void context() {
        // Set before each test so that screens reaching the DataController have the application as
        // their context.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    /**
     * Scrolls so the row is laid out and idles so the scroll takes effect; without this,
     * findViewHolderForAdapterPosition returns null for a far position and the call on it throws.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the question at the list position and opens the answers screen it starts. */
    private static QuestionActivity ask(InstructionsActivity help, int position) {
        row(help.findViewById(R.id.list_questions), position).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        QuestionActivity answers = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /**
     * Goes by the adapter's item count rather than the child count, so answers beyond the visible
     * rows are also read, one scroll each.
     */
    private static List<String> answers(QuestionActivity screen) {
        RecyclerView list = screen.findViewById(R.id.list_answers);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), R.id.text_answer));
        }
        return texts;
    }

    @Test
    public void eachQuestionOpensItsOwnAnswers() {
        InstructionsActivity help = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        RecyclerView questions = help.findViewById(R.id.list_questions);
        // The twenty rows include the set headers: the first set's header is at position 0 and the
        // second set's at position 8.
        assertEquals(20, questions.getAdapter().getItemCount());
        assertEquals(help.getString(R.string.instruction_header_1), text(row(questions, 0), R.id.text_question));
        assertEquals(help.getString(R.string.instruction_header_2), text(row(questions, 8), R.id.text_question));

        // Position 3 opens the first set's question with code 2: its title is instruction_2 and it
        // has three answers, 2_0 to 2_2.
        QuestionActivity connect = ask(help, 3);
        assertEquals(help.getString(R.string.instruction_2), connect.getTitle().toString());
        assertEquals(List.of(help.getString(R.string.answer_2_0), help.getString(R.string.answer_2_1),
                help.getString(R.string.answer_2_2)), answers(connect));

        // The mounting question of the second set shares the answers of the first set's code 1.
        QuestionActivity mount = ask(help, 9);
        assertEquals(help.getString(R.string.instruction_8), mount.getTitle().toString());
        List<String> mountAnswers = answers(mount);
        // The mounting question has seven answers, the first being shotgun_answer_1, and position
        // 2, the first set's code 1, opens the same seven.
        assertEquals(7, mountAnswers.size());
        assertEquals(help.getString(R.string.shotgun_answer_1), mountAnswers.get(0));
        assertEquals(mountAnswers, answers(ask(help, 2)));
        RecyclerView list = mount.findViewById(R.id.list_answers);
        // The answer list mixes view types, and here the second item is of type 1.
        assertEquals(1, list.getAdapter().getItemViewType(1));

        // Built directly with only a section extra of 0, the screen finishes during setup instead
        // of showing answers.
        QuestionActivity lost = Robolectric.buildActivity(QuestionActivity.class,
                new Intent(help, QuestionActivity.class).putExtra("section", 0)).setup().get();
        assertTrue(lost.isFinishing());
    }

    /**
     * A null problem leaves the extra out entirely, which the description screen answers with a
     * toast and by finishing.
     */
    private static DescriptionActivity describe(String problem) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DescriptionActivity.class);
        if (problem != null) {
            intent.putExtra("problem", problem);
        }
        return Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
    }

    @Test
    public void shotFaultDescriptionLeadsToItsRelatedFault() {
        DescriptionActivity heeling = describe("HEELING");
        // The texts are read from the content root, which holds the activity's own layout.
        assertEquals(heeling.getString(R.string.HEELING_STRING), text(heeling.findViewById(android.R.id.content), R.id.label_problem));
        assertEquals(heeling.getString(R.string.DESCRIPTION_HEELING), text(heeling.findViewById(android.R.id.content), R.id.problem_long));
        assertEquals(View.VISIBLE, heeling.findViewById(R.id.video).getVisibility());
        // HEELING names anticipating recoil as its related fault, and the screen that tap opens
        // has no related view, so the chain stops after one step.
        TextView related = heeling.findViewById(R.id.secondary_problem);
        assertEquals(heeling.getString(R.string.ANTICIPATING_RECOIL_STRING), related.getText().toString());
        related.performClick();
        Intent next = shadowOf(heeling).getNextStartedActivity();
        DescriptionActivity recoil = Robolectric.buildActivity(DescriptionActivity.class, next).setup().get();
        assertEquals(View.GONE, recoil.findViewById(R.id.view_secondary).getVisibility());
        assertEquals(heeling.getString(R.string.ANTICIPATING_RECOIL_STRING), text(recoil.findViewById(android.R.id.content), R.id.label_problem));

        DescriptionActivity none = describe(null);
        assertTrue(none.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to load diagnostic"));
    }

    private static ReviewSessionActivity review(Session session) {
        // The session is passed by its id, so it has to be saved locally before the review opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class).putExtra("session", session.sessionId);
        ReviewSessionActivity review = Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return review;
    }

    /** Presses Done on the explain dialog on screen. */
    private static void done() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_done).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void explainDialogsShowOnceOnAReviewedSessionAndHelpBringsTheTraceOneBack() {
        ShotgunSession session = new ShotgunSession();
        session.gunType = 3;
        session.timeStamp = new Date();
        // Four shots of 200 samples each, with pitch sin(j / 20 + i) so that each shot's trace is
        // shifted by its number, and yaw copied from pitch.
        for (int i = 0; i < 4; i++) {
            Shot shot = Shot.create(3);
            shot.score = 80;
            shot.timeStamp = new Date();
            shot.pitch = new ArrayList<>();
            for (int j = 0; j < 200; j++) {
                shot.pitch.add((float) Math.sin(j / 20.0 + i));
            }
            shot.yaw = new ArrayList<>(shot.pitch);
            shot.shotIndex = 150;
            shot.sampleRate = 100;
            session.addShot(shot);
        }
        // Saved through the writable database so that review(session) can load it by id.
        session.saveLocal(DatabaseCore.getInstance().getWritableDatabase());

        ReviewSessionActivity screens = review(session);
        // Opening the review shows the trace explain dialog first, and its flag reads false once
        // Done is pressed.
        done();
        assertFalse(Prefs.getBoolean("SHOTGUN_EXPLAIN_TRACE", true));
        RecyclerView tabs = screens.findViewById(R.id.tabs);
        // The tab at index 2 brings up the compare explain dialog, which also sets its own flag to
        // false when dismissed.
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        done();
        assertFalse(Prefs.getBoolean("SHOTGUN_EXPLAIN_COMPARE", true));
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the first tab, the help button shows the trace dialog again, even though its
        // flag is already false.
        screens.findViewById(R.id.button_help).performClick();
        done();

        // The reset empties the recorded dialogs, so an empty list after the second review shows
        // that no dialog came up once both flags were set.
        ShadowDialog.reset();
        review(session);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
