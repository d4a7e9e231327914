/*
 * Keeps the Firebase Cloud Messaging token and syncs it with the server. onNewToken only saves
 * each new token in preferences under "FIREBASE_TOKEN". registerTokenWithServer and
 * unregisterTokenFromServer later read that stored token and post it to register-GCM or
 * unregister-GCM, so they send nothing until a token has been saved. CloudMessaging extends this
 * service to handle incoming messages.
 */
package com.velrazo.croberts.mantis.util;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.velrazo.croberts.mantis.session.Account;

import org.json.JSONObject;

public class FirebaseInstanceIdService extends FirebaseMessagingService {

    //
    // Private Properties
    //

    private static String TAG = "FirebaseInstanceIdService";

    //
    // Static Methods
    //

    public static String getStoredToken () {

        // Get a string from storage
        return Prefs.getString("FIREBASE_TOKEN", "");
    }

    /**
     * Sends the stored token with the account credentials; guests and a missing token end it
     * early, and the server's answer is only logged.
     */
    public static void registerTokenWithServer() {

        // Only logged in accounts register their token
        Account account = Account.current();
        if (account.isGuest()) {
            return;
        }
        // Nothing to send without a stored token
        String token = getStoredToken();
        // getStoredToken falls back to an empty string, so a zero length means no token was ever
        // saved.
        if (token.length() == 0) {
            Logger.logDebug("FirebaseInstanceIdService", "Token not found");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("user_pk", account.getUserPk());
            payload.put("user_secret_key", account.getUserSecretKey());
            payload.put("token", token);
        } catch (Exception e) {
            Logger.logError("FirebaseInstanceIdService", e+"", e);
        }

        // Log
        Logger.logDebug("FirebaseInstanceIdService", token);

        // Attempt to send to our server
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                if (data.optBoolean("success")) {
                    Logger.logDebug(TAG, "We are registered to GCM");
                } else {
                    Logger.logDebug(TAG, "Failed to register to GCM: " + data.optString
                            ("error"));
                }
            }
        };
        // The endpoint is relative, so ApiRequest appends it to baseUrl.
        request.post("register-GCM", payload);

    }

    /**
     * This skips the guest check that registration makes and sends only the token, with no account
     * credentials.
     */
    public static void unregisterTokenFromServer () {
        String token = getStoredToken();
        if (token.length() == 0) {
            Logger.logDebug("FirebaseInstanceIdService", "Token not found");
            return;
        }

        // Build our payload to our server
        JSONObject payload = new JSONObject();
        try {

            // We just need the token
            payload.put("token", token);

        } catch (Exception e) {
            Logger.logError("FirebaseInstanceIdService", e+"", e);
        }

        // Make the request
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                if (data.optBoolean("success")) {
                    Logger.logDebug(TAG, "We are unregistered to GCM");
                } else {
                    Logger.logDebug(TAG, "Failed to unregister to GCM: " + data.optString
                            ("error"));
                }
            }
        };
        request.post("unregister-GCM", payload);

    }

    //
    // Override
    //
    @Override
    public void onNewToken (String newToken) {
        // The new token replaces the stored one but is not sent here; the server learns of it only
        // on the next registerTokenWithServer call.
        super.onNewToken(newToken);

        Log.e("newToken", newToken);
        // Save this token to shared preferences
        Prefs.putString("FIREBASE_TOKEN", newToken);
    }
}
