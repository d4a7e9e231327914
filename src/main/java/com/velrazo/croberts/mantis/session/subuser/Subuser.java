/*
 * A named sub-profile of the signed-in account, with the reserved name "[ACCOUNT]" standing for
 * the account itself. It converts to and from JSON for the saved list, finds its sessions in the
 * local sessions table by a case-insensitive name match, and delete removes it in three steps.
 * First it leaves SubuserManager (clearing the selection if it was selected), then its session and
 * shot rows are deleted, and for a non-guest account a remove-subuser request is posted.
 */
package com.velrazo.croberts.mantis.session.subuser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subuser {

    public int sessionCount;
    public String name;
    private String logTag = "Subuser";

    public static Subuser fromJson(JSONObject json) {
        // A null object gives null, which listFromJson then skips.
        if(json == null) return null;
        Subuser subuser = new Subuser();
        subuser.setName(json.optString("name"));
        return subuser;
    }

    public static ArrayList<Subuser> listFromJson(JSONArray jsonArray) {
        ArrayList<Subuser> list = new ArrayList<>();
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject returns null for entries that are not objects, so those are
                // dropped.
                Subuser subuser = Subuser.fromJson(jsonArray.optJSONObject(i));
                if (subuser != null) list.add(subuser);
            }
        }
        return list;
    }

    public static Subuser accountSubuser() {
        Subuser subuser = new Subuser();
        // Set directly, not through setName; isAccount compares against this exact string.
        subuser.name = "[ACCOUNT]";
        return subuser;
    }

    public static JSONArray toJsonArray(ArrayList<Subuser> subusers) {
        JSONArray json = new JSONArray();
        for(Subuser subuser : subusers) {
            json.put(subuser.toJson());
        }
        return json;
    }

    public String getDisplayName() {
        // The account entry shows the username, or the anonymous string for a guest account.
        if(isAccount()) {
            Account account = Account.current();
            if(!account.isGuest()) {
                return account.getUsername();
            }
            return Utilities.getStringResource(R.string.anonymous);
        }
        return name;
    }

    /**
     * Get a list of all session IDs for this subuser
     */
    public ArrayList<String> getSessionIds() {
        ArrayList<String> list = new ArrayList<>();

        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();

        // Compared in lower case on both sides, as querySubusers groups the names.
        Cursor c = db.query("sessions", new String[]{"id"}, "lower(subuser)=lower(?)", new String[]{name}, null, null, null, null);
        // Collects every matching id as a string, ready to use as query arguments in
        // deleteSessionData.
        if(c.moveToFirst()) {
            while (!c.isAfterLast()) {
                list.add(c.getString(c.getColumnIndex("id")));
                c.moveToNext();
            }
        }
        c.close();
        return list;
    }

    public boolean isAccount() {
        return name.equals("[ACCOUNT]");
    }

    public boolean isValid() {
        // setName trims names, so spaces at either end don't count toward the two characters.
        return name.length() >= 2;
    }

    /**
     * Delete this subuser from local storage and from the server
     */
    public void delete() {
        // first, remove from settings
        SubuserManager manager = SubuserManager.getInstance();
        // removeSubuser also clears the saved selection if this subuser was selected, and saves
        // the list.
        manager.removeSubuser(this);

        // second, remove the local data
        deleteSessionData();

        // last, make a request to the server
        Account account = Account.current();
        // Guest accounts skip the server call. A JSONException is logged and the request is still
        // sent with whatever keys were already put.
        if(!account.isGuest()) {
            JSONObject request = new JSONObject();
            try {
                request.put("user_pk", account.getUserPk());
                request.put("user_secret_key", account.getUserSecretKey());
                request.put("name", name);
            } catch(JSONException e) {
                Logger.logError(logTag, "" + e, e);
            }

            ApiRequest api = new ApiRequest();
            // The reply is only logged; local data is already gone whatever the server answers.
            api.listener = new ServerRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logDebug(logTag, response.toString());
                }
            };
            api.post("remove-subuser", request);
        }

    }

    public void deleteSessionData() {
        ArrayList<String> sessionIds = getSessionIds();
        // Builds one placeholder per id, so three ids give "?, ?, ?", bound to the id list below.
        StringBuilder sb = new StringBuilder();
        for(String sessionId : sessionIds) {
            if(sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("?");
        }

        SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        db.delete("sessions", "id IN (" + sb.toString() + ")", sessionIds.toArray(new String[sessionIds.size()]));
        // Shot rows are deleted by session_id using the same placeholders and ids.
        db.delete("shots", "session_id IN (" + sb.toString() + ")", sessionIds.toArray(new String[sessionIds.size()]));
    }

    public void setName(String value) {
        // Null becomes an empty name, which isValid then rejects.
        if (value == null) {
            value = "";
        }
        name = value.trim();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }
        return json;
    }

}
