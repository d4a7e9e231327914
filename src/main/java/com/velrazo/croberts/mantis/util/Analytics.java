/*
 * Reports usage events and KPIs to the server through ApiRequest. logEvent posts a named event
 * with the caller's parameters plus the appLoaded and appResumed times, while buildKpiPayload
 * builds the KPI body with the app variant and hardware model. KPIs are kept in two preference
 * lists: recordKpi queues a KPI in "kpi_needs_to_save" unless "kpi_saved" already holds it, and
 * flushPendingKpis sends the head of the queue and moves it to "kpi_saved" on success before
 * sending the next. Device details and a generated device id are cached in static fields after
 * first use.
 */
package com.velrazo.croberts.mantis.util;

import android.os.Bundle;
import android.util.Log;

import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;

import device.core.android.info.DeviceInfo;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    //
    // Public Properties
    //

    public static long appLoaded;
    /**
     * appLoaded and appResumed are set by callers and copied into the parameters of every logEvent
     * call; they stay 0 until set.
     */
    public static long appResumed;

    //
    // Private Properties
    //

    private static String deviceName;
    /**
     * Filled once from DeviceInfo by the first payload built and reused afterwards.
     */
    private static String deviceInfo;

    //
    // Private Methods
    //

    private static void addToStoredList (String key, String value) {
        // Reads, appends to and writes back the whole list, so a value already present is added
        // again as a duplicate.
        JSONArray existingList = Prefs.getJsonArray(key);
        if (existingList == null) {
            existingList = new JSONArray();
        }
        existingList.put(value);
        Prefs.putJsonArray(key, existingList);
    }

    private static JSONObject bundleToJson (Bundle bundle) {

        // Convert the bundle into JSON
        if (bundle == null) {
            return new JSONObject();
        }
        JSONObject params = new JSONObject();
        Set<String> keys = bundle.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                // Values that JSONObject.put rejects, such as a NaN or infinite double, throw
                // JSONException and are left out instead of failing the whole bundle.
                params.put(key, bundle.get(key));
            } catch (JSONException e) {
                continue;
            }
        }
        return params;
    }

    private static JSONObject buildKpiPayload (String action) {

        // Build our request
        JSONObject payload = new JSONObject();
        if (deviceInfo == null) {
            deviceInfo = DeviceInfo.getDeviceInfo();
        }
        try {

            // Build the event payload
            payload.put("parameters", new JSONObject());
            payload.put("name", action);
            payload.put("phone_type", "android");
            payload.put("phone_id", getDeviceName());
            payload.put("device_info", deviceInfo);
            // This is sent as "1.0.1", but ApiRequest.post overwrites "app_version" with "a1.0.1"
            // before the request leaves.
            payload.put("app_version", "1.0.1");

            // If we have an account attach the user pk
            Account account = Account.current();
            if (!account.isGuest()) {
                payload.put("user_pk", account.getUserPk());
            }

            // Always attach the serial number if we ever happen to know it
            payload.put("hardware_serial_number", ShooterSettings.getInstance().getSerialNumber());

            // Which app variant this is
            String app = "Pistol";
            // The variant starts as "Pistol" and becomes "Shotgun" or "Archery" from AppConfig,
            // with the shotgun check tried first.
            if (AppConfig.isShotgunApp()) {
                app = "Shotgun";

            } else if (AppConfig.isArcheryApp()) {
                app = "Archery";
            }
            payload.put("app", app);

            // Hardware model
            payload.put("model", MantisDevice.getInstance().getModel());

        } catch (Exception e) {
            // A failure part-way through is logged, and the payload is still returned with the
            // fields added so far.
            Logger.logError("Tracklytics", e+"", e);
        }
        return payload;
    }

    private static String getDeviceName () {

        // Get cached
        if (deviceName != null) {
            return deviceName;
        }

        // Is this value saved
        deviceName = Prefs.getString("device_name", null);
        // The first call on a fresh install makes a random 20-character id and saves it, so the
        // same phone_id is reported across launches until preferences are cleared.
        if (deviceName == null) {
            deviceName = RandomId.randomString(20);
            Prefs.putString("device_name", deviceName);
        }

        // Never null
        return deviceName;
    }

    /**
     * Compares each entry as a string; a null array, or an entry that getString cannot read, ends
     * the search with false.
     */
    private static boolean containsValue (JSONArray array, String test) {
        if (array == null) {
            return false;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                String value = array.getString(i);
                if (value.equals(test)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //
    // Static Methods
    //

    public static void logEvent (String name) {
        logEvent(name, null);
    }

    public static void logEvent (String name, Bundle params) {

        // Action is required
        if (name == null || name.length() == 0) {
            return;
        }

        // Parameters is not required
        Bundle properties = params;
        // A supplied params Bundle is used as-is, so the caller's Bundle gains the app_loaded and
        // app_resumed entries.
        if (properties == null) {
            properties = new Bundle();
        }

        // App sessions
        properties.putLong("app_loaded", appLoaded);
        properties.putLong("app_resumed", appResumed);

        // Build our request
        JSONObject payload = new JSONObject();
        if (deviceInfo == null) {
            deviceInfo = DeviceInfo.getDeviceInfo();
        }
        try {

            // Build the event payload
            payload.put("parameters", bundleToJson(properties));
            payload.put("name", name);
            payload.put("phone_type", "android");
            payload.put("phone_id", getDeviceName());
            payload.put("device_info", deviceInfo);
            payload.put("app_version", "1.0.1");

            // If we have an account attach the user pk
            Account account = Account.current();
            if (!account.isGuest()) {
                payload.put("user_pk", Account.current().getUserPk());
            }

            // Always attach the serial number if we ever happen to know it
            payload.put("hardware_serial_number", ShooterSettings.getInstance().getSerialNumber());

        } catch (Exception e) {
            Logger.logError("Tracklytics", e+"", e);
        }

        // Make the request
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                // The response is only checked for an error, which is logged, and nothing is
                // retried.
                if (data.optString("error", null) != null) {
                    Log.i("track", "Error" + data.optString("error"));
                }
            }
        };
        request.post("analytics/log/", payload);
    }

    public static void recordKpi (String kpi) {

        // Can we add another pending kpi
        if (!containsValue(Prefs.getJsonArray("kpi_saved"), kpi)) {
            addToStoredList("kpi_needs_to_save", kpi);
        }

        // Attempt to save
        flushPendingKpis();
    }

    public static void sendKpi (String kpi) {

        // Besides queuing through recordKpi, the KPI is posted straight away, and this direct
        // request only logs errors without touching either list.
        recordKpi(kpi);

        // Make the request
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                if (data.optString("error", null) != null) {
                    Log.i("track", data.toString());
                }
            }
        };
        request.post("analytics/kpi/", buildKpiPayload(kpi));
    }

    /**
     * Returns a new array without any entry equal to tag: for ["a","b","a"] and "a" it returns
     * ["b"]. On a read error it returns the copy built so far.
     */
    private static JSONArray removeFromArray (JSONArray original, String tag) {

        // Copy every entry except the tag
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < original.length(); i++) {
                String j = original.getString(i);
                if (j.equals(tag)) {
                    continue;
                } else {
                    list.put(j);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void logSession (Session session) {

        if (session == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putInt("session_id", session.pk);
    }

    public static void logProblem (String problem) {
        if (problem == null || problem.length() == 0) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("problem", problem);
    }

    private static void flushPendingKpis () {

        // Try and send these up
        final JSONArray pending = Prefs.getJsonArray("kpi_needs_to_save");
        if (pending.length() == 0) {
            return;
        }
        final String kpi;
        try {
            // Only the head of the queue is sent per request, and the next one goes out from the
            // success callback, so KPIs are posted one at a time in queue order.
            kpi = pending.getString(0);
        } catch (JSONException e) {
            return;
        }

        // Make the request
        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse (JSONObject data) {
                // On an error the KPI stays queued, and the chain stops until the next recordKpi
                // call starts another flush.
                if (data.optString("error", null) != null) {
                    Log.i("track", data.toString());
                } else {

                    // We saved it and can now try another
                    final JSONArray newArray = removeFromArray(Prefs.getJsonArray("kpi_needs_to_save"), kpi);
                    Prefs.putJsonArray("kpi_needs_to_save", newArray);
                    addToStoredList("kpi_saved", kpi);

                    // Send the next pending kpi
                    flushPendingKpis();
                }
            }
        };
        request.post("analytics/kpi/", buildKpiPayload(kpi));
    }
}
