package com.velrazo.croberts.mantis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrazo.croberts.mantis.activities.LauncherActivity;

/**
 * Opened by a tap on the firmware update notification (DFUService.getNotificationTarget). It shows
 * nothing: finishing drops the user on the screen at the top of the task, which is DFUActivity while
 * the update runs. When the app is not running, this is the task root and the app is started from
 * LauncherActivity instead. DFUActivity is not opened here, since it would start a new update.
 */
public class DFUNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
