/*
 * Shows each shot-review fragment inside a bare FragmentActivity, giving it a Session built in
 * code, and checks the custom views the fragment is made of. Recoil bars have to line up and
 * scroll with the shot numbers, the trigger view scrolls only when the shots do not fit, the
 * spider score sits under its title, the live meters follow values sent through
 * DataController.displayListener, and the edit-target list begins with a hold row. show() casts
 * the fragment to ProblemFragment only when it is given a session, so a fragment shown with null
 * needs no session. Every host is recorded so closeScreens can destroy it after the test.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.AbsPitchCompass;
import com.velrazo.croberts.mantis.customviews.AbsRollMeter;
import com.velrazo.croberts.mantis.customviews.ObservableScrollView;
import com.velrazo.croberts.mantis.customviews.ShotPlacementView;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shot screens of a pistol/rifle session review, with the custom views they are built of. */
@RunWith(RobolectricTestRunner.class)
public class ShotScreensTest {
    /**
     * Every host built by show is kept here so closeScreens can destroy each one, including when a
     * test shows two screens.
     */
    private final List<ActivityController<FragmentActivity>> hosts = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so the singleton's context is set again
        // before every test.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    /** Closes the screens, so they leave DataController's listeners. */
    @After
    public void closeScreens() {
        for (ActivityController<FragmentActivity> host : hosts) {
            host.pause().stop().destroy();
        }
    }

    /** A reviewed session of shots with recoil traces and recovery times 0.1 s, 0.2 s, ... */
    private static Session session(int shots) {
        // Every shot gets the same short pitch and yaw traces; only the recovery time differs
        // between shots.
        Session session = Session.forGunType(0);
        for (int i = 1; i <= shots; i++) {
            RecoilShot shot = new RecoilShot();
            shot.recoilPitch = new ArrayList<>(Arrays.asList(0f, 1f, 0.5f));
            shot.recoilYaw = new ArrayList<>(Arrays.asList(0f, 0.2f, 0.1f));
            // Shot i recovers in i/10 s, so with 8 shots the last one is 0.8 s, which the screen
            // shows as "0.80 s".
            shot.recoveryTime = i / 10f;
            shot.score = 80;
            session.addShot(shot);
        }
        return session;
    }

    private View show(Fragment screen, Session session) {
        // With a null session the cast is skipped, which lets a fragment that takes no session,
        // such as LiveTraceFragment, be shown too.
        if (session != null) {
            ((ProblemFragment) screen).setSession(session);
        }
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        hosts.add(host);
        // commitNow attaches the fragment synchronously, so getView is not null once the looper
        // has idled.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getView();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are local to the view being dispatched to; y is fixed at 10, which keeps
        // the touch inside the bar strip.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /** Taps the heartbeat bar drawn above the given shot number. */
    private static void tapBarAbove(View screen, int number) {
        RecyclerView numbers = screen.findViewById(R.id.shot_list);
        View bars = screen.findViewById(R.id.heartbeatView);
        int[] cell = new int[2];
        int[] origin = new int[2];
        // Shot numbers start at 1 and adapter positions at 0; the holder is only found while that
        // cell is laid out, otherwise itemView throws.
        View numberCell = numbers.findViewHolderForAdapterPosition(number - 1).itemView;
        numberCell.getLocationOnScreen(cell);
        bars.getLocationOnScreen(origin);
        // Centre of the number cell on screen, minus the bars' screen origin, gives a local x: a
        // cell at 300 with width 40 over bars at 20 gives 300 + 20 - 20 = 300.
        float x = cell[0] + numberCell.getWidth() / 2f - origin[0];
        // A down followed by an up at the same x is read as a tap on the bar.
        touch(bars, MotionEvent.ACTION_DOWN, x);
        touch(bars, MotionEvent.ACTION_UP, x);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recoilMeterBarsLineUpWithTheShotNumbers() {
        View screen = show(new RecoilMeterFragment(), session(8));
        TextView recovery = screen.findViewById(R.id.recovery_time_label);
        // Before any tap the label shows the last shot, 8 × 0.1 = 0.80 s.
        assertEquals("0.80 s", recovery.getText().toString());

        tapBarAbove(screen, 3);
        // The bar above number 3 selects the third shot, 0.30 s, and position 2 (that same shot)
        // gets a background in the number list.
        assertEquals("0.30 s", recovery.getText().toString());
        RecyclerView numbers = screen.findViewById(R.id.shot_list);
        assertNotNull(numbers.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.shot_number).getBackground());

        // The numbers scrolled to their end take the bars with them.
        numbers.scrollBy(10000, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ObservableScrollView barsScroll = screen.findViewById(R.id.heartbeatScrollView);
        assertTrue(barsScroll.getScrollX() > 0);
        // The bars' scroll offset has to equal the list's own offset and not just be positive;
        // otherwise the bars would drift away from their numbers.
        assertEquals(numbers.computeHorizontalScrollOffset(), barsScroll.getScrollX());
        // tapBarAbove works from screen positions, so hitting shot 8 after the scroll shows the
        // bars moved together with the numbers.
        tapBarAbove(screen, 8);
        assertEquals("0.80 s", recovery.getText().toString());

        // A tapped number selects its shot too.
        numbers.findViewHolderForAdapterPosition(6).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 6 is shot 7, whose recovery time is 0.70 s.
        assertEquals("0.70 s", recovery.getText().toString());
    }

    @Test
    public void triggerScreenScrollsOnlyWhenTheShotsOverflow() {
        View screen = show(new ShotTriggerFragment(), session(12));
        ObservableScrollView scroll = screen.findViewById(R.id.scrollView);
        View trigger = screen.findViewById(R.id.triggerView);
        // Twelve shots make the trigger view wider than its scroll view.
        assertTrue(trigger.getWidth() > scroll.getWidth());
        // The scroll starts at its far end: scrollX equals the trigger width minus the visible
        // width.
        assertEquals("the newest shot is in view", trigger.getWidth() - scroll.getWidth(), scroll.getScrollX());

        View shortScreen = show(new ShotTriggerFragment(), session(2));
        ObservableScrollView fixed = shortScreen.findViewById(R.id.scrollView);
        long now = SystemClock.uptimeMillis();
        // With two shots the view fits, and the scroll view does not take the down event, so it
        // cannot be dragged.
        assertFalse(fixed.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0)));
    }

    @Test
    public void spiderScoreSitsUnderItsTitle() {
        View screen = show(new ShotSpiderFragment(), session(3));
        TextView title = screen.findViewById(R.id.scoreTitle);
        TextView field = screen.findViewById(R.id.scoreField);
        assertEquals(screen.getContext().getString(R.string.average_score), title.getText().toString());
        // The expected text uses the same format call with zero, so the comparison follows the
        // default locale's decimal mark.
        assertEquals(String.format("%.1f", 0f), field.getText().toString());
        View chart = screen.findViewById(R.id.spiderView);
        // Title and score are each a third of the chart's shorter side wide, and the score sits
        // below the title's bottom edge.
        int third = Math.min(chart.getWidth(), chart.getHeight()) / 3;
        assertEquals(third, title.getWidth());
        assertEquals(third, field.getWidth());
        assertTrue(field.getTop() >= title.getBottom());
    }

    @Test
    public void liveTraceMetersFollowTheSensorAndShowOnATwoFingerHold() {
        LiveTraceFragment live = new LiveTraceFragment();
        View screen = show(live, null);
        AbsPitchCompass compass = screen.findViewById(R.id.absPitchCompass);
        AbsRollMeter roll = screen.findViewById(R.id.absRollMeter);
        // Showing the fragment registers it as DataController's display listener, so calls on the
        // listener reach this screen.
        assertSame(live, DataController.getInstance().displayListener);
        DataController.getInstance().displayListener.onOffset(12f, -3f);
        DataController.getInstance().displayListener.onTimer(100);
        // The listener updates are posted, so the looper runs before the compass angle and the
        // roll are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12f, compass.angle, 0f);
        assertEquals(-3f, roll.roll, 0f);

        // The roll meter stays hidden until a two-finger hold.
        assertEquals(View.GONE, roll.getVisibility());
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        // The second finger goes down as pointer index 1, shifted into the action, with pointer id
        // 1; the arguments after the pointer count set meta state and buttons to 0, x and y
        // precision to 1, and device, edge flags, source and flags to 0.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Moving the clock 1300 ms forward lets the hold's delay pass, after which both meters are
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(View.VISIBLE, roll.getVisibility());
        assertEquals(View.VISIBLE, compass.getVisibility());
    }

    @Test
    public void targetShotListStartsWithTheHoldAndPicksShots() {
        Session session = session(2);
        EditTargetFragment edit = new EditTargetFragment();
        View screen = show(edit, session);
        // The target is loaded and the list refreshed; the first shot's guid has to be the same
        // before and after the refresh.
        edit.loadTarget(null, session);
        shadowOf(Looper.getMainLooper()).idle();
        String guid = session.getShots().get(0).extras.optString("guid");
        edit.onRefresh();
        assertEquals("a shot keeps the guid it was given", guid, session.getShots().get(0).extras.optString("guid"));
        RecyclerView shots = screen.findViewById(R.id.list_shots);
        // The list starts with a "Hold" row, followed by the shots numbered from 1.
        String[] labels = {"Hold", "1", "2"};
        assertEquals(labels.length, shots.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) shots.getChildAt(i).findViewById(R.id.shot_number)).getText().toString());
        }
        ShotPlacementView placement = screen.findViewById(R.id.view_placement);
        // Tapping shot 2 selects it, gives it a background and leaves placement off; tapping the
        // hold row then turns shot placement on.
        shots.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(placement.placingShot);
        assertNotNull(shots.getChildAt(2).findViewById(R.id.shot_number).getBackground());
        assertNull(shots.getChildAt(0).findViewById(R.id.shot_number).getBackground());
        shots.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(placement.placingShot);
    }
}
