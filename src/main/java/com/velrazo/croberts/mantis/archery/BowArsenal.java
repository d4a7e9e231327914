/*
 * Holds one shared list of known bows, merged from a JSON array in preferences and from the bow
 * ids recorded in the sessions table. getInstance creates the instance and loads it at once. reset
 * drops the list and reloads, since loadBows returns early while the list is non-null. Bows are
 * deduplicated by key(), so a local entry wins over a database one with the same key, and among
 * database rows the first in query order is kept.
 */
package com.velrazo.croberts.mantis.archery;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BowArsenal {
	private static BowArsenal instance;
	private String tag = "BowArsenal";
	private ArrayList<Bow> bows = null;

	public static BowArsenal getInstance() {
		if (instance == null) {
			instance = new BowArsenal();
			instance.reset();
		}
		return instance;
	}

	private void loadBows() {
		if (bows != null) {
			return;
		}

		bows = new ArrayList<Bow>();

		String bowsStr = Prefs.getString("LOCAL_BOWS", "[]");
		Logger.logDebug(tag, "Local str: " + bowsStr);
		JSONArray localBows;
		try {
			localBows = new JSONArray(bowsStr);
		} catch (JSONException e) {
			localBows = new JSONArray();
		}
		Logger.logDebug(tag, "local bows: " + localBows.length());
		for (int i = 0; i < localBows.length(); i++) {
			Bow bow = Bow.fromJson(localBows.optJSONObject(i));
			if (bow != null && isUnique(bow)) {
				bows.add(bow);
			}
		}

		ArrayList<Bow> dbBows = new ArrayList<Bow>();

		SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
		// Groups sessions case-insensitively by bow_id, giving one row per bow with its session
		// count.
		Cursor cur = db.query("sessions", new String[]{"count(id) AS session_count", "bow_id"}, null, null, "lower(bow_id)", null, "time_stamp DESC", null);
		try {
		if (cur.moveToFirst()) {
			while (!cur.isAfterLast()) {

				String encodedBow = cur.getString(cur.getColumnIndex("bow_id"));
				Bow bow = Bow.parse(encodedBow);
				if (bow != null) {
					bow.sessionCount = cur.getInt(cur.getColumnIndex("session_count"));
					dbBows.add(bow);
				}

				cur.moveToNext();
			}
		}
		} finally {
			cur.close();
		}

		Logger.logDebug(tag, "db_bows: " + dbBows.size());

		for (Bow bow : dbBows) {
			if (isUnique(bow)) {
				bows.add(bow);
			}
		}
	}

	public Bow findByKey(String key) {
		for (Bow bow : bows) {
			if (bow.key().equals(key)) {
				Logger.logDebug(tag, key + " found in " + bows.size() + " bows");
				return bow;
			}
		}
		return null;
	}

	public boolean isUnique(Bow lookingFor) {
		return (findByKey(lookingFor.key()) == null);
	}

	public void reset() {
		Logger.logDebug(tag, "Resetting the arsenal");
		bows = null;
		loadBows();
	}
}
