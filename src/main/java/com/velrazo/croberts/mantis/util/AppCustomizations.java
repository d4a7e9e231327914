/*
 * Fetches per-account settings from the server and caches them in shared preferences.
 * fetchCustomizations first loads the cached values, then posts the account credentials to
 * get-app-customizations/. On a successful reply it writes each field of the "customizations"
 * object to preferences and loads them again. Of the cached values, debug recording is held in
 * memory in debugRecord, and AppConfig.debugRecordOverride can force it on.
 */
package com.velrazo.croberts.mantis.util;

import android.content.SharedPreferences;

import com.velrazo.croberts.mantis.session.Account;

import org.json.JSONObject;

public class AppCustomizations {

    //
    // Public Properties
    //

    public static boolean debugRecord;

    //
    // Public Methods
    //

    public static void fetchCustomizations () {

        // Check account
        Account account = Account.current();

        // Just get saved defaults
        loadCachedCustomizations();

        // We may not have an account
        if (account == null) {
            // Only a null account stops the fetch, and the cached values loaded above stay in
            // effect.
            Logger.logDebug("AppPermissions", "Not logged in");
            return;
        }

        Logger.logDebug("AppPermissions", "Fetching experimental!");

        // JSON payload to get app customizations
        JSONObject payload = new JSONObject();
        // The user pk and secret key identify the account whose customizations the server returns.
        try {
            payload.put("user_pk", account.getUserPk());
            payload.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError("AppPermissions", e+"", e);
        }

        // Fetch Shooter Permissions
        ApiRequest request = new ApiRequest();
        // The listener runs when the request finishes, after fetchCustomizations has already
        // returned.
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {

                // Any reply whose "success" is not true leaves the stored preferences untouched.
                if (!data.optBoolean("success", false)) {
                    return;
                }

                // Store the customizations
                JSONObject customizations = data.optJSONObject("customizations");
                SharedPreferences pref = Prefs.getPreferences();
                // Each value is written with its own apply; the in-memory preferences change at
                // once, so the reload at the end sees them even before the disk write finishes.
                pref.edit().putBoolean("beta_tester", customizations.optBoolean("beta_tester"))
                        .apply();
                pref.edit().putBoolean("debug_record", customizations.optBoolean("debug_record"))
                        .apply();
                pref.edit().putBoolean("donna_disabled", customizations.optBoolean("donna_disabled"))
                        .apply();
                pref.edit().putBoolean("gangster_lenient", customizations.optBoolean(
                        "gangster_lenient")).apply();
                // Absent integer fields are stored as 0 and absent boolean fields as false,
                // replacing whatever the previous fetch saved.
                pref.edit().putInt("gangster_pitch_thresh", customizations.optInt(
                        "gangster_pitch_thresh")).apply();
                pref.edit().putInt("gangster_roll_thresh", customizations.optInt(
                        "gangster_roll_thresh")).apply();
                pref.edit().putInt("gangster_window", customizations.optInt("gangster_window"))
                        .apply();
                // Algorithm names go through optString, so an absent field overwrites the cached
                // name instead of keeping it.
                pref.edit().putString("dry_fire_pistol_algorithm", customizations.optString
                        ("dry_fire_pistol_algorithm")).apply();
                pref.edit().putString("live_fire_pistol_algorithm", customizations.optString
                        ("live_fire_pistol_algorithm")).apply();
                pref.edit().putString("dry_fire_rifle_algorithm", customizations.optString
                        ("dry_fire_rifle_algorithm")).apply();
                pref.edit().putString("live_fire_rifle_algorithm", customizations.optString
                        ("live_fire_rifle_algorithm")).apply();
                // Threshold, delay, score and net values arrive as doubles and are narrowed to
                // float, with 0 for an absent field; 0.35 from the server is stored as 0.35f.
                pref.edit().putFloat("dry_fire_pistol_thresh", (float) customizations
                        .optDouble("dry_fire_pistol_thresh", 0)).apply();
                pref.edit().putFloat("live_fire_pistol_thresh", (float) customizations
                        .optDouble("live_fire_pistol_thresh", 0)).apply();
                pref.edit().putFloat("dry_fire_pistol_delay", (float) customizations.optDouble
                        ("dry_fire_pistol_delay", 0)).apply();
                pref.edit().putFloat("live_fire_pistol_delay", (float) customizations.optDouble
                        ("live_fire_pistol_delay", 0)).apply();
                pref.edit().putFloat("dry_fire_pistol_min_score", (float) customizations.optDouble
                        ("dry_fire_pistol_min_score", 0)).apply();
                pref.edit().putFloat("live_fire_pistol_min_score", (float) customizations.optDouble
                        ("live_fire_pistol_min_score", 0)).apply();
                pref.edit().putFloat("dry_fire_rifle_thresh", (float) customizations.optDouble
                        ("dry_fire_rifle_thresh", 0)).apply();
                pref.edit().putFloat("live_fire_rifle_thresh", (float) customizations.optDouble
                        ("live_fire_rifle_thresh", 0)).apply();
                pref.edit().putFloat("dry_fire_rifle_delay", (float) customizations.optDouble
                        ("dry_fire_rifle_delay", 0)).apply();
                pref.edit().putFloat("live_fire_rifle_delay", (float) customizations.optDouble
                        ("live_fire_rifle_delay", 0)).apply();
                pref.edit().putFloat("dry_fire_rifle_min_score", (float) customizations.optDouble
                        ("dry_fire_rifle_min_score", 0)).apply();
                pref.edit().putFloat("live_fire_rifle_min_score", (float) customizations.optDouble
                        ("live_fire_rifle_min_score", 0)).apply();
                pref.edit().putFloat("dry_fire_rifle_min_net", (float) customizations.optDouble
                        ("dry_fire_rifle_min_net", 0)).apply();
                pref.edit().putFloat("live_fire_rifle_min_net", (float) customizations.optDouble
                        ("live_fire_rifle_min_net", 0)).apply();
                pref.edit().putFloat("dry_fire_pistol_min_net", (float) customizations.optDouble
                        ("dry_fire_pistol_min_net", 0)).apply();
                pref.edit().putFloat("live_fire_pistol_min_net", (float) customizations.optDouble
                        ("live_fire_pistol_min_net", 0)).apply();

                // Reload into memory
                loadCachedCustomizations();

            }
        };
        // The fetch is asynchronous, so until the reply arrives debugRecord holds the cached value
        // loaded at the start.
        request.post("get-app-customizations/", payload);
    }

    //
    // Private Methods
    //

    private static void loadCachedCustomizations () {

        // Just get saved defaults
        SharedPreferences pref =  Prefs.getPreferences();
        pref.getBoolean("beta_tester", false);
        // debug_record defaults to false when no fetch has stored it yet.
        debugRecord = pref.getBoolean("debug_record", false);
        pref.getBoolean("donna_disabled", false);
        pref.getBoolean("gangster_lenient", false);
        pref.getInt("gangster_pitch_thresh", 0);
        pref.getInt("gangster_roll_thresh", 0);
        pref.getInt("gangster_window", 0);
        pref.getFloat("dry_fire_pistol_thresh", 0);
        pref.getFloat("live_fire_pistol_thresh", 0);
        pref.getFloat("dry_fire_pistol_delay", 0);
        pref.getFloat("live_fire_pistol_delay", 0);
        pref.getFloat("dry_fire_pistol_min_score", 0);
        pref.getFloat("live_fire_pistol_min_score", 0);
        pref.getFloat("dry_fire_rifle_thresh", 0);
        pref.getFloat("live_fire_rifle_thresh", 0);
        pref.getFloat("dry_fire_rifle_delay", 0);
        pref.getFloat("live_fire_rifle_delay", 0);
        pref.getFloat("dry_fire_rifle_min_score", 0);
        pref.getFloat("live_fire_rifle_min_score", 0);
        pref.getString("dry_fire_rifle_algorithm", null);
        pref.getString("live_fire_rifle_algorithm", null);
        pref.getString("dry_fire_pistol_algorithm", null);
        pref.getString("live_fire_pistol_algorithm", null);

        // Local override forces debug recording
        if (AppConfig.debugRecordOverride) {
            // The local override is applied after the stored value, so it turns recording on even
            // when the server sets debug_record to false.
            debugRecord = true;
        }
    }
}
