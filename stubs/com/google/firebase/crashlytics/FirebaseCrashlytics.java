/*
 * Stand-in for Firebase Crashlytics: the real SDK starts only with the maker's Firebase project
 * settings, which can't be had. It keeps the user id and the log lines in memory and writes each
 * to the app's Logger; nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;
    private final List<String> log = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Logger.logDebug("Crashlytics", "user " + identifier);
    }

    public void log(String message) {
        log.add(message);
        Logger.logDebug("Crashlytics", message);
    }
}
