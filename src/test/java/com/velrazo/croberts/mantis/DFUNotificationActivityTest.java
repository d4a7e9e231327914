package com.velrazo.croberts.mantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velrazo.croberts.mantis.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A tap on the firmware update notification, whose target DFUService names. */
@RunWith(RobolectricTestRunner.class)
public class DFUNotificationActivityTest {
    @Test
    public void tapStartsTheAppOnlyWhenItIsNotRunning() {
        Class<? extends Activity> target = Robolectric.buildService(DFUService.class).get().getNotificationTarget();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The app is not running: the tapped screen is alone in its task.
        Activity alone = Robolectric.buildActivity(target, tap).create().get();
        Intent next = shadowOf(alone).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(alone.isFinishing());

        // The update is running: finishing shows the screen below, and nothing is started.
        ActivityController<? extends Activity> onTop = Robolectric.buildActivity(target, tap);
        shadowOf(onTop.get()).setIsTaskRoot(false);
        onTop.create();
        assertNull(shadowOf(onTop.get()).getNextStartedActivity());
        assertTrue(onTop.get().isFinishing());
    }
}
