package com.velrazo.croberts.mantis.util;

import com.google.firebase.messaging.RemoteMessage;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;

import java.util.Map;

/**
 * Handles Firebase data messages keyed by "model" and "method". Firebase delivers its events to
 * one service only, so this one also takes the new tokens, as FirebaseInstanceIdService does.
 */
public class CloudMessaging extends FirebaseInstanceIdService {

    private String logTag = "CloudMessaging";

    //
    // Inherited Methods
    //

    /**
     * Called when a message is received. The data map carries a "model" and a
     * "method"; group messages are handed on to the social manager.
     */
    @Override
    public void onMessageReceived (RemoteMessage message) {

        // Log
        Logger.logDebug(logTag, "onMessageReceived");

        // Get the parts of this message
        Map<String, String> data = message.getData();
        String model = data.get("model");
        String method = data.get("method");
        // Missing keys become empty strings so the comparisons below never see null.
        if (model == null) {
            model = "";
        }
        if (method == null) {
            method = "";
        }

        // App Admin
        if (model.equals("admin")) {

            if (method.equals("testing")) {
                Logger.logDebug(logTag, model + "." + method);
            }
        } else if (model.equals("groups")) {
            // Every groups method, including an empty one, is passed on with the full data map;
            // admin messages are only logged.
            SocialManager.getInstance().handlePush(method, data);
        }

        // Log
        Logger.logDebug(logTag, "Done with message");

    }

    @Override
    public void onMessageSent (String msgId) {
        Logger.logDebug(logTag, "FCM reports message "+ msgId + "sent");
    }

    @Override
    public void onSendError (String msgId, Exception e) {
        Logger.logError(logTag, e + "", e);
    }
}
