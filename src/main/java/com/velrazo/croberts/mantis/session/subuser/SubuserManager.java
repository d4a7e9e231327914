/*
 * Shared holder for the known subusers and the selected one. getInstance restores the selection
 * from the "subuser" pref and then calls loadSubusers. That merges names grouped from the sessions
 * table with names saved in the "subusers" pref, and saveSubusers writes the list back. While
 * enabled is false, getSelectedSubuser returns null, querySubusers returns an empty list and
 * loadSubusers returns at once.
 */
package com.velrazo.croberts.mantis.session.subuser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.session.SessionFilter;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubuserManager {

    private static SubuserManager instance;
    /**
     * Gates selection, the database query and loading, as described above.
     */
    private boolean enabled=false;

    public ArrayList<Subuser> subusers = new ArrayList<>();
    private Subuser selectedSubuser;
    private String logTag = "AccountSubusers";

    /**
     * Get a single instance, and loads the settings if needed
     */
    public static SubuserManager getInstance() {
        if(instance == null) {
            instance = new SubuserManager();
            // A missing or unparsable pref ends up as a null selection through Subuser.fromJson.
            JSONObject json = Utilities.parseJsonObject(Prefs.getString("subuser", null));
            instance.selectedSubuser = Subuser.fromJson(json);
            instance.loadSubusers();
        }
        return instance;
    }

    public SubuserManager() {
    }


    /**
     * Set the currently active subuser to send sessions to
     */
    public void setSelectedSubuser(Subuser subuser) {
        // wipe filter
        SessionFilter.createDefault().setSubuser(null);

        // set subuser
        selectedSubuser = subuser;

        // save for later
        if(subuser == null) {
            // Only the name is stored, since Subuser.toJson writes just that field.
            Prefs.putString("subuser", null);
        } else {
            Prefs.putString("subuser", subuser.toJson().toString());
        }
    }

    /**
     * Add this subuser, if it's valid to local storage
     * @return the error message if the item is invalid
     */
    public String addSubuser(Context context, Subuser subuser) {
        // Invalid means fewer than two characters after trimming; the message is the plural string
        // for quantity 2.
        if(!subuser.isValid()) {
            Logger.logDebug(logTag, "Invalid subuser");
            return context.getResources().getQuantityString(R.plurals.error_name_characters, 2, Integer.valueOf(2));
        }

        // An exact duplicate name is not added again, but still counts as success and returns
        // null.
        if(findSubuser(subuser.name) == null) {
            subusers.add(subuser);
            saveSubusers();
        }
        Logger.logDebug(logTag, "Valid subuser");
        return null;
    }

    public void clearSubusers() {
        // Saves the now empty list and clears the saved selection too.
        subusers.clear();
        saveSubusers();
        setSelectedSubuser(null);
    }


    /**
     * Find a subuser with the given name
     */
    public Subuser findSubuser(String name) {
        // A null or empty name never matches.
        if(name == null || name.isEmpty())
            return null;

        for(Subuser subuser : subusers) {
            // Case-sensitive, unlike the lower() grouping used by querySubusers and getSessionIds.
            if(subuser.name.equals(name)) {
                return subuser;
            }
        }
        return null;
    }

    /**
     * Return the currently active subuser
     */
    public Subuser getSelectedSubuser() {
        if(!enabled) return null;
        return selectedSubuser;
    }

    /**
     * Query the list of subusers
     */
    public ArrayList<Subuser> querySubusers() {
        ArrayList<Subuser> list = new ArrayList<>();

        if(!enabled) return list;

        Account account = Account.current();
        String where;
        // Without an account, only sessions with no user_pk or a 0 user_pk count; otherwise the
        // account's pk is matched.
        if (account == null) {
            where = "(user_pk IS NULL OR user_pk=0)";
        } else {
            where = "user_pk=" + account.getUserPk();
        }

        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();

        // Groups sessions by lower-cased subuser name and counts each group, so "Sam" and "sam"
        // form one entry.
        Cursor c = db.query("sessions", new String[]{"count(id) AS session_count", "subuser"}, where, null, "lower(subuser)", null, null, null);
        if(c.moveToFirst()) {
            while(!c.isAfterLast()) {
                Subuser subuser = new Subuser();
                String name = c.getString(c.getColumnIndex("subuser"));

                // Sessions with no subuser name belong to the account itself.
                if(name == null || name.isEmpty()) name = "[ACCOUNT]";

                subuser.setName(name);
                subuser.sessionCount = c.getInt(c.getColumnIndex("session_count"));
                list.add(subuser);

                c.moveToNext();
            }
        }
        c.close();

        // at least one
        if(list.size() == 0) {
            // An empty result still yields the account entry, so callers always get at least one
            // item.
            Subuser subuser = new Subuser();
            subuser.setName("[ACCOUNT]");
            list.add(subuser);
        }

        return list;
    }


    /**
     * Load from the saved settings and load from the DB
     */
    public void loadSubusers() {
        if(!enabled) return;

        // Database names come first, then saved names not already present by exact match. A
        // database "Sam" plus saved "Sam" and "Lee" gives Sam, Lee.
        this.subusers = querySubusers();
        JSONArray array = Utilities.parseJsonArray(Prefs.getString("subusers", null));
        ArrayList<Subuser> list = Subuser.listFromJson(array);
        for(Subuser subuser : list) {
            if(findSubuser(subuser.name) == null) {
                this.subusers.add(subuser);
            }
        }
    }

    public void removeSubuser(Subuser subuser) {
        // if this was the current subuser, remove it
        if(selectedSubuser != null && selectedSubuser.name.equals(subuser.name)) {
            Logger.logDebug(logTag, "I deleted the selected");
            setSelectedSubuser(null);
        }

        // ArrayList.remove uses equals, which Subuser does not override, so only this exact
        // instance is removed; the selection check above compares by name.
        subusers.remove(subuser);
        saveSubusers();
    }

    /**
     * Save to preferences!!
     */
    public void saveSubusers() {
        // Session counts are not saved, since each entry's JSON holds only the name.
        Prefs.putString("subusers", Subuser.toJsonArray(subusers).toString());
    }


}
