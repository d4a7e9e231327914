/*
 * Entry screen that routes the user on each resume. onCreate loads the config, points
 * DataController at this activity, logs a non-guest user and closes if Bluetooth LE is missing.
 * onResume sends the user to the privacy policy until it is accepted, to signup while the account
 * is a guest and the guest preference is unset, to a group message screen when the launch intent
 * carries a routable payload, and otherwise to MainActivity. Only the MainActivity route finishes
 * this activity, so coming back from the other screens runs the checks again.
 */
package com.velrazo.croberts.mantis.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.groups.GroupMessagesActivity;
import com.velrazo.croberts.mantis.analysis.goal.Message;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {

    private String tag = LauncherActivity.class.getSimpleName();

    @Override
    protected void onResume() {
        super.onResume();
        DataController.getInstance().context = this;

        SharedPreferences prefs = Prefs.getPreferences();
        boolean acceptedPrivacyPolicy = prefs.getBoolean("accepted_privacy_policy", false);

        if (!acceptedPrivacyPolicy) {
            Logger.logDebug(tag, "Accept privacy policy");
            // No finish here: when the policy screen returns, onResume runs these checks again.
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            return;
        }

        boolean guest = prefs.getBoolean("guest", false);

        // A guest account is sent to signup unless the guest preference is true.
        if (!guest && Account.current().isGuest()) {
            Logger.logDebug(tag, "First time opening the app");
            startActivity(new Intent(this, SignupActivity.class));
            return;
        }

        Intent queuedIntent = getIntent();
        if (handleIntentRoute(queuedIntent)) {
            // Removing the model extra makes the next onResume find no route and fall through to
            // MainActivity.
            queuedIntent.removeExtra("model");
            return;
        }

        Logger.logDebug(tag, "Directing them to main");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.init();

        DataController.getInstance().context = this;

        Account account = Account.current();
        if (!account.isGuest()) {
            account.logCrashlyticsUser();
        }

        // Without BLE support the user sees a message and the activity finishes before any
        // routing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns true only when it has started GroupMessagesActivity, and model must be "groups".
     * addMessage and addAnnouncement parse one Message from the message extra. addSession wraps
     * the session and msg_to_group extras into one object and uses the first parsed message whose
     * group SocialManager knows. Any exception is logged and the method returns false.
     */
    private boolean handleIntentRoute(Intent intent) {
        if (intent == null) {
            Logger.logDebug(tag, "No intent");
            return false;
        }

        Bundle data = intent.getExtras();
        if (data == null) {
            Logger.logDebug(tag, "No extras");
            return false;
        }

        // Missing keys read as empty strings, which match no route.
        String modelName = data.getString("model", "");
        String methodName = data.getString("method", "");

        Logger.logDebug(tag, "model: " + modelName + " method: " + methodName);

        if (modelName.equals("groups")) {
            if (methodName.equals("addMessage") || methodName.equals("addAnnouncement")) {
                try {
                    JSONObject messageParams = new JSONObject(data.getString("message"));
                    Message message = Message.fromJson(messageParams);
                    Logger.logDebug(tag, "Go to message " + message.getSummary());

                    if (message != null) {
                        Intent intent1 = new Intent(this, GroupMessagesActivity.class);
                        intent1.putExtra("group_id", message.getGroupPk());
                        startActivity(intent1);
                        return true;
                    }
                } catch (Exception e) {
                    Logger.logError(tag, "" + e, e);
                }
            } else if (methodName.equals("addSession")) {
                try {

                    JSONObject messageParams = new JSONObject();
                    messageParams.put("session", new JSONObject(data.getString("session")));
                    messageParams.put("msg_to_group", new JSONObject(data.getString("msg_to_group")));

                    for (Message message : Message.parseMessages(messageParams)) {
                        Logger.logDebug(tag, "group_id: " + message.getGroupPk());
                        // Messages for groups that are not found locally are skipped.
                        if (SocialManager.getInstance().findGroup(message.getGroupPk()) == null) {
                            continue;
                        }
                        // Only the first session of the message is used. It is saved as JSON under
                        // session_obj, and its pk is passed as session_id.
                        Session s = message.getSessions().get(0);
                        Prefs.putString("session_obj", s.toJson().toString());

                        Intent intent1 = new Intent(this, GroupMessagesActivity.class);
                        intent1.putExtra("group_id", message.getGroupPk());
                        intent1.putExtra("session_id", s.pk);
                        startActivity(intent1);
                        return true;
                    }
                    Logger.logDebug(tag, "I did not find a message I can use");
                } catch (Exception e) {
                    Logger.logError(tag, "" + e, e);
                }
            }
        }
        return false;
    }
}
