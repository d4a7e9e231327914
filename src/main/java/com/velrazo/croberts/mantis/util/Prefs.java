/*
 * Static typed access to the app's default SharedPreferences, found through the context held by
 * DataController. Every method goes through getPreferences, which returns null until that context
 * is set. Getters then return the caller's default, and setters drop the value without error.
 * Writes use apply, so later reads see them at once while the disk write happens in the
 * background. JSON values are stored as their string form and parsed back on read.
 */
package com.velrazo.croberts.mantis.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velrazo.croberts.mantis.DataController;

public class Prefs
{
    public static void remove(String key)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            // A null string value removes the key, whatever type it was stored under.
            prefs.edit().putString(key, null).apply();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
        {
            return defaultValue;
        }
        // Reading a key that was stored under another type throws ClassCastException.
        return prefs.getBoolean(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
        {
            return defaultValue;
        }
        return prefs.getFloat(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
        {
            return defaultValue;
        }
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
        {
            return defaultValue;
        }
        return prefs.getLong(key, defaultValue);
    }

    public static SharedPreferences getPreferences()
    {
        Context context = DataController.getInstance().context;
        if (context == null)
        {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String key, String defaultValue)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
        {
            return defaultValue;
        }
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns null when the key is missing, no context is set or the stored text is not a JSON
     * array; parse errors are only logged.
     */
    public static JSONArray getJsonArray(String key)
    {
        String settingValue = getString(key, null);
        JSONArray array = null;
        if (settingValue != null)
        {
            try
            {
                array = new JSONArray(settingValue);
            }
            catch (Exception e)
            {
                Logger.logError("Storage", "" + e, e);
            }
        }
        return array;
    }

    /**
     * Same rules as getJsonArray: null when the key is missing, no context is set or the text is
     * not a JSON object.
     */
    public static JSONObject getJsonObject(String key)
    {
        String settingValue = getString(key, null);
        JSONObject jsonObject = null;
        if (settingValue != null)
        {
            try
            {
                jsonObject = new JSONObject(settingValue);
            }
            catch (Exception e)
            {
                Logger.logError("Storage", "" + e, e);
            }
        }
        return jsonObject;
    }

    public static void putBoolean(String key, boolean value)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static void putFloat(String key, float value)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            prefs.edit().putFloat(key, value).apply();
        }
    }

    public static void putInt(String key, int value)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            prefs.edit().putInt(key, value).apply();
        }
    }

    /**
     * array must be non-null; its toString form is what getJsonArray parses back.
     */
    public static void putJsonArray(String key, JSONArray array)
    {
        putString(key, array.toString());
    }

    public static void putJsonObject(String key, JSONObject object)
    {
        putString(key, object.toString());
    }

    public static void putString(String key, String value)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            prefs.edit().putString(key, value).apply();
        }
    }
}
