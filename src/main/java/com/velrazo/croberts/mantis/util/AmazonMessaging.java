/*
 * Handles Amazon Device Messaging callbacks for the app. When ADM hands out a registration id,
 * onRegistered keeps it in AppConfig and posts it with the account credentials to the server, and
 * onUnregistered asks the server to drop it. Incoming pushes reach onMessage, which dispatches on
 * the "model" and "method" extras: only admin.testing raises a notification, and the group methods
 * only log. showNotification builds that notification and stays silent while the app is in the
 * foreground.
 */
package com.velrazo.croberts.mantis.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONObject;

public class AmazonMessaging extends ADMMessageHandlerBase {

    //
    // Private Properties
    //

    private static String TAG = "AmazonMessaging";

    /**
     * The builder and the channel created before notify must use this same id, or Android 8 and
     * later will not show the notification.
     */
    private static final String CHANNEL_ID = "AmazonMessaging";

    //
    // Constructor
    //

    public AmazonMessaging () {

        // Super
        super("AmazonMessaging");
    }

    //
    // Private Methods
    //

    private void showNotification (String title, String text, String tag, Bundle extras) {

        // Only display a notification while in the background
        if (AppConfig.isForeground) {
            // AppConfig.isForeground is read as a plain static flag, and when it is set the
            // message is handled without any notification.
            return;
        }

        // Log
        Logger.logDebug(TAG, "I am in the background");

        try {

            // Intent to MainActivity
            Intent resultIntent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, an instance of MainActivity already in the task is brought forward
            // and the activities above it are closed.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The whole push bundle travels to MainActivity under the single extra "extras".
            resultIntent.putExtra("extras", extras);
            // FLAG_ONE_SHOT lets this PendingIntent fire only once, so the tap opens MainActivity
            // a single time.
            PendingIntent resultPendingIntent = PendingIntent
                    .getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            // Sound
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Set the title
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.logo_small);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setAutoCancel(true);
            builder.setSound(alert);
            builder.setContentIntent(resultPendingIntent);

            // Display the notification
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The model name is the tag and the id is fixed at 0, so a new push of the same model
            // replaces the previous notification while other models show side by side.
            notificationManager.notify(tag, 0, builder.build());

        } catch (Exception e) {
            // Any failure while building or posting is logged and swallowed so the message handler
            // keeps running.
            Logger.logError("AmazonMessaging", e+"", e);
        }

    }

    /**
     * Posts the ADM registration id and the account credentials to the server; guests and null
     * tokens send nothing, and the outcome is only logged through the listener.
     */
    public static void registerWithAdm (String token) {

        // Check the account
        Account account = Account.current();
        if (account.isGuest()) {
            Logger.logDebug("AmazonMessaging", "Account is guest");
            return;
        }

        // Check token
        if (token == null) {
            Logger.logDebug("AmazonMessaging", "Register token is null");
            return;
        }

        // Build our payload to our server
        JSONObject payload = new JSONObject();
        try {

            payload.put("user_pk", account.getUserPk());
            payload.put("user_secret_key", account.getUserSecretKey());
            payload.put("token", token);

        } catch (Exception e) {
            // A failed put is logged, and the request still goes out with whatever fields were
            // added before it.
            Logger.logError("AmazonMessaging", e+"", e);
        }

        // Log
        Logger.logDebug("AmazonMessaging", token);

        // Make the request
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                if (data.optBoolean("success")) {
                    Logger.logDebug(TAG, "We are registered to ADM");
                } else {
                    Logger.logDebug(TAG, "Failed to register to ADM: " + data.optString
                            ("error"));
                }
            }
        };
        // ApiRequest.post also adds app_version and, for organization accounts, organization
        // fields to this payload before sending.
        request.post("register-ADM/", payload);
    }

    /**
     * Removal needs only the token in the payload, but guest accounts and null tokens still skip
     * the call.
     */
    public static void unregisterFromAdm (String token) {

        // Check the account
        Account account = Account.current();
        if (account.isGuest()) {
            Logger.logDebug("AmazonMessaging", "Account is guest");
            return;
        }

        // Check token
        if (token == null) {
            Logger.logDebug("AmazonMessaging", "Unregister token is null");
            return;
        }

        // Build our payload to our server
        JSONObject payload = new JSONObject();
        try {

            // We just need the token
            payload.put("token", token);

        } catch (Exception e) {
            Logger.logError("AmazonMessaging", e+"", e);
        }

        // Make the request
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                if (data.optBoolean("success")) {
                    Logger.logDebug(TAG, "We are unregistered to ADM");
                } else {
                    Logger.logDebug(TAG, "Failed to unregister to ADM: " + data.optString
                            ("error"));
                }
            }
        };
        request.post("unregister-ADM/", payload);
    }

    //
    // Inherited Methods
    //

    @Override
    protected void onMessage (Intent intent) {

        // Log
        Logger.logDebug(TAG, "onMessage");

        // Get the parts of this message
        Bundle data = intent.getExtras();
        // Missing "model" or "method" extras are turned into empty strings below, so the equals
        // checks never hit null and fall through to the unknown branch.
        String model = data.getString("model");
        String method = data.getString("method");
        if (model == null) {
            model = "";
        }
        if (method == null) {
            method = "";
        }

        // App Admin
        if (model.equals("admin")) {

            if (method.equals("testing")) {

                // Log
                Logger.logDebug(TAG, model + "." + method);
                // admin.testing is the only combination here that raises a notification; it uses
                // fixed text, "admin" as the notification tag and the whole bundle as the
                // activity's extras.
                String title = "Testing";
                String text = "Testing Message!";

                // Show a notification
                showNotification(title, text, model, data);

            } else {
                Logger.logDebug(TAG, model+": I do not know how to handle this");
            }

        // Groups
        } else if (model.equals("groups")) {

            // The group methods are recognised but only logged, and none of them shows a
            // notification.
            if (method.equals("addFollower")) {
                Logger.logDebug(TAG, model + "." + method);

            } else if (method.equals("addMember")) {
                Logger.logDebug(TAG, model + "." + method);

            } else if (method.equals("addFollowerRequest")) {
                Logger.logDebug(TAG, model + "." + method);

            } else if (method.equals("addGroup")) {
                Logger.logDebug(TAG, model + "." + method);

            } else {
                Logger.logDebug(TAG, model+": I do not know how to handle this");
            }

        // UNKNOWN
        } else {
            Logger.logDebug(TAG, "I do not know how to handle this");
        }

        // Log
        Logger.logDebug(TAG, "Done with message");

    }

    /**
     * The id is kept in AppConfig.admRegistrationId before it is sent, so it stays available even
     * if the server call fails.
     */
    @Override
    protected void onRegistered (String registrationId) {

        // Save
        AppConfig.admRegistrationId = registrationId;

        // Log
        Logger.logDebug(TAG, "onRegistered: "+registrationId);

        // Save the registration
        registerWithAdm(registrationId);
    }

    @Override
    protected void onRegistrationError (String error) {
        Logger.logDebug(TAG, "onRegistrationError: "+error);
    }

    /**
     * The registration id ADM reports is sent to the server for removal, and
     * AppConfig.admRegistrationId is left as it was.
     */
    @Override
    protected void onUnregistered (String registrationId) {

        // Log
        Logger.logDebug(TAG, "onUnregistered: "+registrationId);

        // Save the unregistration
        unregisterFromAdm(registrationId);
    }

}
