package com.velrazo.croberts.mantis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrazo.croberts.mantis.activities.LauncherActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.bluetooth.SensorInRange;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;

import device.mantis.MantisSensor;
import server.BackendServer;

/**
 * The app's start, with Robolectric as its host (README: "Start the app"): a phone with Bluetooth
 * LE launches LauncherActivity as Android does from the manifest's MAIN/LAUNCHER entry; each
 * activity it starts is started in turn, and each screen is printed with the texts it shows. A
 * user's taps through the first-run gate (accept the privacy policy, continue without an account)
 * are made on the way, so the run ends on MainActivity's tabs. The app's backend is the stand-in
 * in stubs/server, started on a free local port with the app's server_url setting pointed at it;
 * the sensor is the stand-in in stubs/device, in range, and the run ends by tapping Connect.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("server_url", backend.url()).commit();
        SensorInRange.place(new MantisSensor("Mantis-0417", MantisSensor.HOLD), "C4:4F:33:00:04:17", -60);
        try {
            run();
        } finally {
            backend.stop();
        }
    }

    private void run() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(show(Robolectric.buildActivity(LauncherActivity.class).setup()));
        for (int step = 0; step < 12 && !stack.isEmpty(); step++) {
            ActivityController<? extends Activity> top = stack.peek();
            Intent next = shadowOf(top.get()).getNextStartedActivity();
            if (next != null) {
                if (top.get().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                } else {
                    top.pause().stop();
                }
                stack.push(show(Robolectric.buildActivity(classOf(next), next).setup()));
            } else if (top.get().isFinishing()) {
                // A screen that finished leaves, and the one below it comes back.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            } else if (!tapThroughGate(top.get())) {
                break;
            }
        }
        if (!stack.isEmpty() && stack.peek().get() instanceof MainActivity) {
            System.out.println("  (tap Connect on the train tab)");
            SensorInRange.connectFromTrainTab((MainActivity) stack.peek().get());
            printTexts(stack.peek().get().getWindow().getDecorView());
        }
    }

    /** Taps the gate's way on: accept on the privacy screen, skip on the signup screen. */
    private static boolean tapThroughGate(Activity screen) {
        View button = screen.findViewById(R.id.accept_btn);
        if (button == null) {
            button = screen.findViewById(R.id.skip_btn);
        }
        if (button == null) {
            return false;
        }
        System.out.println("  (tap " + ((TextView) button).getText() + ")");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityController<? extends Activity> show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView());
        return controller;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
