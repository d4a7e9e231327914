/*
 * Holds one training session that is stored as a row in the local SQLite "sessions" table, with
 * child rows in "shots", and exchanged with the server as JSON. The static factory forGunType
 * picks the concrete subclass from a gun type. query and readCursor rebuild sessions from rows,
 * while importSessions and fromJson bring in server data. toValues and toContentValues write rows,
 * and toJson builds the upload payload. Shots load lazily: getShots reads them from the database
 * whenever the in-memory list is empty and moves soft-deleted rows into deletedShots. sessionId is
 * the local row id, and pk is the server key, where 0 marks a session not yet on the server;
 * deletions wait in Prefs until the server confirms them.
 */
package com.velrazo.croberts.mantis.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcherySession;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Session {

	private static String TAG = "Session";
    /**
     * Shared by every session and never cleared in this class, so once it is set the analytics
     * events it guards are sent at most once per class load.
     */
    private static boolean errorReported;
    /**
     * 0 means the server has not assigned a key: loadUnsaved selects rows with pk = 0, and clearPk
     * and removeShot reset it to 0 so the session is picked up again.
     */
    public int pk;  // Primary key on the server
    public int drillId;
    public int dailyId;
    /**
     * -1 means no firearm: toValues then leaves the firearm_id column out, and getFirearm returns
     * null for any value below 1.
     */
    public int firearmId = -1;
    public int scoreBars;
    public int timeBars;
    /**
     * Local row id in "sessions"; 0 means not stored locally, in which case countShots and
     * loadShots return nothing and hasMultipleShots answers true.
     */
    public int sessionId;
    /**
     * 0 means unowned; toValues writes user_pk only when this is positive.
     */
    public int userPk = 0;
    public int gunType;
    public int fireType;
    /**
     * Cached count used only when the in-memory shot list is empty; see getShotCount.
     */
    private int shotCount;
    public boolean rightHanded;
    public float averageScore;
    public double manualScore = 0;
    public String drillName;
    public Date timeStamp;
    public String notes = "";
    /**
     * Client-side identifier sent to the server and used in the deletion queue; a new session gets
     * a fresh UUID, and readCursor or fromJson replace it with the stored value.
     */
    public String stamp;
    /**
     * Free-form data stored as JSON text in the extras column; fromJson leaves it non-null.
     */
    public JSONObject extras = new JSONObject();
    @SuppressWarnings("WeakerAccess")
    public boolean valid = true;
    public String organizationId;
    /**
     * Cached summary text: getSummary returns it as is when it is set, and removeShot clears it so
     * the summary is worked out again.
     */
    private String problem;
    private String subuser;
    /**
     * Soft-deleted shots are kept so that saveLocal and toJson can still write them with deleted
     * set to true.
     */
    protected ArrayList<Shot> deletedShots = new ArrayList<>();
    protected ArrayList<Shot> shots = new ArrayList<>();
    /**
     * Time text built by setTimeFromSeconds or read from storage; getTimeSeconds parses it back
     * into a number.
     */
    private String timeDisplay;
    public boolean deleting = false;
    public boolean synced = false;
    /**
     * Set on the session the troubleshooter records; SettingsFragment ends that session when it
     * comes back.
     */
    public boolean troubleshooting = false;

    /**
     * Lazily filled by getDrill and getFirearm.
     */
    private Drill drill;
    private Firearm firearm;

    /**
     * Counts only rows whose user_pk equals 0; a NULL user_pk does not match "= 0" in SQL, whereas
     * claimUnowned covers both cases.
     */
    public static int countUnowned() {
        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        Cursor cursor = db.query("sessions", new String[]{"id"}, "user_pk = 0",
                null, null, null, null, null);
        int value = cursor.getCount();
        cursor.close();
        return value;
    }

    public Session() {
        // Each new session gets its own random stamp; sessions rebuilt from a row or from JSON
        // overwrite it.
        stamp = UUID.randomUUID().toString();
    }

    /**
     * Returns every local session that the server has not yet given a key.
     */
    public static ArrayList<Session> loadUnsaved() {
        ArrayList<String> clauses = new ArrayList<>();
        clauses.add("pk = 0");
        return queryWhere(Utilities.joinAnd(clauses));
    }

    private boolean hasDrillName() {
        return drillName != null && drillName.length() > 0;
    }

    /**
     * Checks run in order: in the archery app every type gives ArcherySession; -1 is treated as 3
     * and then goes through the same checks as 3; 0 and 1 give SessionStore before the target-type
     * check; 3 gives ShotgunSession; anything else gives SessionStore. Callers assign the original
     * gunType afterwards, so a -1 stays in the field.
     */
    public static Session forGunType(int gunType) {
        if (AppConfig.isArcheryApp()) {
            return new ArcherySession();
        }

        if (gunType == -1) {
            gunType = 3;
        }

        if (gunType == 0 || gunType == 1) {
            return new SessionStore();
        }

        if (ArcheryController.isTargetType(gunType)) {
            return new ArcherySession();
        }

        if (gunType == 3) {
            return new ShotgunSession();
        }

        return new SessionStore();
    }

    /**
     * Deletes the session's local rows at once, appends its stamp to the Prefs queue, and saves
     * the queue before any network call, so stamps not yet confirmed are sent again on the next
     * call. A null session only resends what is pending. Server pks are read only from what is
     * already stored under "sessions_to_delete".
     */
    public static void queueDeletion(final Session session) {
        JSONArray sessionPks = Prefs.getJsonArray("sessions_to_delete");
        JSONArray sessionStamps = Prefs.getJsonArray("session_stamps_to_delete");
        if (sessionPks == null) {
            sessionPks = new JSONArray();
        }
        if (sessionStamps == null) {
            sessionStamps = new JSONArray();
        }

        if (session != null) {
            session.deleteLocal();
            sessionStamps.put(session.stamp);
            Prefs.putJsonArray("session_stamps_to_delete", sessionStamps);
        }

        // Nothing is pending, so no request is made.
        if (sessionPks.length() == 0 && sessionStamps.length() == 0) {
            return;
        }

        Account currentAccount = Account.current();
        final JSONObject json = new JSONObject();
        try {
            json.put("secret_key", "YOUR_SECRET_KEY");
            json.put("session_pks", sessionPks);
            json.put("session_stamps", sessionStamps);
            // Without a signed-in account the device uuid identifies the requester; otherwise the
            // user pk and user secret key are sent.
            if (currentAccount == null) {
                json.put("uuid", Account.getUuid());
            } else {
                json.put("user_pk", currentAccount.getUserPk());
                json.put("user_secret_key", currentAccount.getUserSecretKey());
            }
        } catch (Exception e) {
            // A failed put is only logged, and the request is still posted with whatever fields
            // were filled.
            Logger.logError(TAG, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // optString turns a boolean true into "true", so both a boolean and a string
                // "true" count as success; only then are both queues emptied.
                if ("true".equals(response.optString("success"))) {
                    Prefs.putJsonArray("sessions_to_delete", new JSONArray());
                    Prefs.putJsonArray("session_stamps_to_delete", new JSONArray());
                }
            }
        };
        req.post("delete-sessions/", json);
    }

    /**
     * Deletes the shots first, through a subquery on the user's session ids, so that the subquery
     * still finds the sessions; then it deletes the sessions.
     */
    public static void deleteAllForUser(Account account) {
        SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        String whereForUser = " WHERE user_pk=" + account.getUserPk();
        String sessionIds = "SELECT id FROM sessions" + whereForUser;
        String sharedCriteria = " session_id IN (" + sessionIds + ")";
        db.execSQL("DELETE FROM shots WHERE " + sharedCriteria);
        db.execSQL("DELETE FROM sessions" + whereForUser);
    }

	public static void removeTag(String tag, ArrayList<String> tags) {
		// Removes only the first equal entry, then writes the whole list back to the "tags"
		// preference.
		tags.remove(tag);
		Prefs.putString("tags", new JSONArray(tags).toString());
	}

    /**
     * Each line of the notes becomes a tag after trimming. A tag is kept only if it is shorter
     * than 20 characters and not already present, and it is inserted at the front, which reverses
     * the note's order. For example, notes "a\nb" with no existing tags give [b, a]. A blank line
     * becomes "", and loadTags skips that on reading.
     */
    public static void parseTags(String notes, ArrayList<String> tags) {

       String[] inputTags = notes.split("\n");
        ArrayList<String> noteTags = new ArrayList<>(Arrays.asList(inputTags));
        // Empty notes split into one empty string, so this returns before Prefs is written.
        if (notes.length() == 0 || noteTags.size() == 0) {
            return;
        }

        for (String tag : noteTags) {
            tag = tag.trim();

            if (tag.length() < 20 && !tags.contains(tag)) {
                tags.add(0, tag);
            }
        }
        Prefs.putString("tags", new JSONArray(tags).toString());
    }

	/**
	 * Inserts all summaries for one session in a single transaction. Any exception, such as a
	 * summary missing "score" or "angle" so that getDouble throws, leaves setTransactionSuccessful
	 * unreached and rolls back every summary for that session. The session row inserted by the
	 * caller stays.
	 */
	private static void insertShotSummaries(SQLiteDatabase db, JSONArray summaries, int sessionId) {


        db.beginTransaction();
		try {
			for (int i = 0; i < summaries.length(); i++) {
				JSONObject json = summaries.optJSONObject(i);
				if (json != null) {
					String extrasString = json.optString("extras");
					// A missing extras value yields "", which is stored as an empty JSON object.
					if (extrasString.equals("")) {
						extrasString = "{}";
					}
					ContentValues shotValues = new ContentValues();

					shotValues.put("session_id", sessionId);
					shotValues.put("score", json.getDouble("score"));
					shotValues.put("angle", json.getDouble("angle"));
					shotValues.put("extras", extrasString);
					shotValues.put("deleted", false);

					db.insert("shots", null, shotValues);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (!errorReported) {
				Analytics.logEvent("DB_SAVE_ERROR");
			}
			errorReported = true;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces the local copies of the given server sessions. It deletes the matching rows first,
	 * then builds each session through forGunType and fromJson. Sessions that carry shot_summaries
	 * are inserted at once together with their shots. The rest are batched and inserted in one
	 * transaction at the end. A JSONException skips only that entry, and the loop continues with
	 * the next one.
	 */
	static void importSessions(JSONArray jsonArray) {
		if (jsonArray == null) {
			return;
		}

		SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        // Deleting first makes a reimport of the same server sessions replace the old rows instead
        // of duplicating them.
        deleteSessions(db, jsonArray);
		ArrayList<ContentValues> extraValues = new ArrayList<>();

		for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject json = jsonArray.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                int gunType = json.optInt("gun_type");

                Session session = forGunType(gunType);

				// gunType has to be set before fromJson, because fromJson uses it to create each
				// Shot and copies it into every shot's JSON.
				session.gunType = gunType;
				session.fromJson(json);

				if (AppConfig.isFirearmsEnabled()) {
					// getJSONObject throws JSONException when "firearm" is absent or not an
					// object, and the catch below then skips the whole session.
					JSONObject firearmJson = json.getJSONObject("firearm");
					if (firearmJson != null && !firearmJson.equals("null")) {
						Firearm firearm = new Firearm(firearmJson);
						//  Make sure that they entered a full firearm
						if (firearm.make.length() > 0 && firearm.model.length() > 0) {
							firearm.gunType = gunType;
							firearm.arsenal = true;
							firearm.saveOrUpdate();

							session.firearmId = firearm.databaseId;
							session.firearm = firearm;
						}
					}
				}
				ContentValues values = session.toContentValues();

				JSONArray jsonSummaries = json.optJSONArray("shot_summaries");

				if (jsonSummaries != null) {
					// The new row id becomes the session_id of each summary row.
					int id = (int)db.insert("sessions", null, values);
					insertShotSummaries(db, jsonSummaries, id);
				} else {
					extraValues.add(values);
				}
			} catch (JSONException e) {
				Logger.logError(TAG, "" + e, e);
				Bundle bundle = new Bundle();
				bundle.putString("error", e.toString());
				bundle.putInt("i", i);
				bundle.putInt("length", jsonArray.length());
				bundle.putString("sessions", jsonArray.toString());
				if (!errorReported) {
					Analytics.logEvent("JSON_EXC_WITH_SESSIONS2", bundle);
				}
				errorReported = true;
			}
		}

		// Sessions without summaries are inserted together in one transaction, so a failure rolls
		// back this whole batch.
		db.beginTransaction();
		try {
			for (ContentValues value : extraValues) {
				db.insert("sessions", null, value);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Analytics.logEvent("DB_SAVE_ERROR");
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Gives the account every session whose user_pk is NULL or 0, such as sessions recorded before
     * sign-in.
     */
    public static void claimUnowned(Account account) {
        SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_pk", account.getUserPk());
        db.update("sessions", values, "(user_pk IS NULL OR user_pk=0)", null);
    }

	/**
	 * Builds a comma-separated list of server keys, using "id" when "pk" is absent and 0 when both
	 * are missing. For example, [{"pk":5},{"id":7}] gives "5,7". Shots are removed first, through
	 * a subquery, while their session rows still exist.
	 */
	private static void deleteSessions(SQLiteDatabase db, JSONArray jsonArray) {
        StringBuilder sessionIds = new StringBuilder();
	    for (int i = 0; i < jsonArray.length(); i++) {
	        JSONObject session = jsonArray.optJSONObject(i);
	        if (session == null) {
	            continue;
            }

	        if (i > 0) {
	            sessionIds.append(",");
            }
            sessionIds.append(session.optInt("pk", session.optInt("id")));
        }

		db.delete("shots", "session_id in ( select id from sessions where " +
                "sessions.pk IN (" + sessionIds.toString() + "))", null);
		db.delete("sessions", "pk IN (" + sessionIds + ")", null);
	}

	public static int maxScoreSince(int drillId, Date date) {
		SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
		// time_stamp is stored in seconds, so the date's milliseconds are divided by 1000 to
		// match.
		String sql = "SELECT max(average_score) FROM sessions WHERE drill_id = " + drillId +
                " AND time_stamp >= " + Long.toString(date.getTime() / 1000);

		Cursor cursor = db.rawQuery(sql, null);
		int result = 0;
		if (cursor.moveToFirst()) {
			// getInt truncates the maximum average, so 87.9 becomes 87.
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

    /**
     * Returns the session with the newest time_stamp, or null when the table has no rows; the
     * subclass comes from the gun_type column, as in query.
     */
    public static Session loadLast() {
        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        Cursor cursor = db.query("sessions", null, null, null, null,
                null, "time_stamp DESC", "1");
        Session result = null;
        if (cursor.moveToFirst()) {
            int gunType = cursor.getInt(cursor.getColumnIndex("gun_type"));
            result = forGunType(gunType);
            result.gunType = gunType;
            result.readCursor(cursor);
        }
        cursor.close();
        return result;
    }

	/**
	 * Extends toValues with columns written only on insert: stamp, drill, time display, subuser
	 * and owner. Unlike toValues, it calls timeStamp.getTime() without a null check.
	 */
	private ContentValues toContentValues() {
		ContentValues values = toValues();
		values.put("stamp", stamp);
		values.put("drill_id", drillId);
		values.put("time_display", getTimeDisplay());
		values.put("time_stamp", timeStamp.getTime() / 1000);
        values.put("subuser", subuser);


        Account account = Account.current();
		// For a non-guest with a positive user pk, that pk overrides the session's own user_pk.
		// Otherwise, if the account has an organization, its username is stored as
		// organization_id.
		if (!account.isGuest()) {
			if (account.getUserPk() > 0) {
                values.put("user_pk", account.getUserPk());
            } else if (account.organization != null) {
                values.put("organization_id", account.username);
            }
		}
        // A drillId of 0 or less is always stored under the name "Open Training".
        if (drillId > 0) {
            values.put("drill_name", drillName);
        } else {
            values.put("drill_name", "Open Training");
        }

		return values;
	}

	public static Session findById(int id) {
		// Ids of 0 or less, and results that are not exactly one row, give null.
		if (id <= 0) {
			return null;
		}
		ArrayList<String> clauses = new ArrayList<>();
		clauses.add("id=" + id);
		ArrayList<Session> sessions = queryWhere(Utilities.joinAnd(clauses));
		if (sessions.size() == 1) {
			return sessions.get(0);
		}

		return null;
	}

    /**
     * Runs query with no arguments, no ordering and no limit.
     */
    protected static ArrayList<Session> queryWhere(String where) {
        return query(where, null, null, null);
    }

    /**
     * Each row goes through forGunType, so the list mixes subclasses by gun_type; an empty list
     * means no rows matched.
     */
    public static ArrayList<Session> query(String where, String[] args, String orderBy, String limit) {
        ArrayList<Session> sessions = new ArrayList<>();

        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        Cursor cursor = db.query("sessions", null, where, args, null, null, orderBy, limit);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int gunType = cursor.getInt(cursor.getColumnIndex("gun_type"));
                Session session = forGunType(gunType);
                session.gunType = gunType;
                session.readCursor(cursor);
                sessions.add(session);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return sessions;
    }

	/**
	 * Counts every shot row of the session, including those flagged as deleted.
	 */
	private int countShots() {
		if (sessionId == 0) {
			return 0;
		}

		SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
		Cursor cursor = db.query("shots", null, "session_id=" + sessionId, null,
				null, null, null);
		int value = cursor.getCount();
		cursor.close();
		return value;
	}

	/**
	 * Returns every stored shot, both active and soft-deleted; getShots then separates them.
	 */
	private ArrayList<Shot> loadShots() {
		ArrayList<Shot> shots = new ArrayList<>();
		if (sessionId == 0) {
			return shots;
		}

		SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
		Cursor cursor = db.query("shots", null, "session_id=" + sessionId, null, null, null, null);
		// A closed cursor makes it wait 5 ms and call itself again, with no limit on retries.
		if (cursor.isClosed()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return loadShots();
		}
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
                // Shot.create picks the shot subclass from the session's gunType.
                Shot shot = Shot.create(gunType);
				shot.readFromCursor(cursor);
				shots.add(shot);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return shots;
	}

    public static ArrayList<String> loadTags() {
        ArrayList<String> newTags = new ArrayList<>();
        JSONArray jsonTags = Prefs.getJsonArray("tags");
        if (jsonTags != null) {
            for (int i = 0; i < jsonTags.length(); i++) {
                String tag = jsonTags.optString(i);
                // Empty or missing entries are skipped, so blank tags saved by parseTags never
                // come back.
                if (tag == null || tag.length() == 0) {
                    continue;
                }
                newTags.add(tag);
            }
        }
        return newTags;
    }

	/**
	 * Strips "s" and turns a decimal comma into a dot, so "12,5s" gives 12.5. A null timeDisplay
	 * or any text that does not parse is logged and gives 0.
	 */
	double getTimeSeconds() {
		double value = 0.0;
		try {
            value = Double.valueOf(timeDisplay.replace("s", "").replace(",", "."));
		} catch (Exception e) {
			Logger.logError(TAG, "" + e, e);
		}
		return value;
	}

	public String getTimeDisplay() {
		return timeDisplay;
	}

	private void setTimeDisplay(String timeDisplay) {
		this.timeDisplay = timeDisplay;
	}

    /**
     * Fetches the session from the server by pk. If the reply has shots, they replace the
     * in-memory list. onSuccess runs before the local write. The local write then deletes every
     * shot row of sessionId and inserts the current active shots in one transaction, so previously
     * stored soft-deleted rows are not written back. A reply with "error" calls onError only and
     * changes nothing locally.
     */
    public void fetchShots(final Account.SyncCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_pk", Account.current().getUserPk());
            params.put("session_pk", pk);
            params.put("user_secret_key", Account.current().getUserSecretKey());
        } catch (Exception e) {
            Logger.logError(TAG, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("error")) {
                        Account.SyncCallback cb = callback;
                        if (cb != null) {
                            cb.onError(response.getString("error"));
                        }
                        return;
                    }
                    JSONObject serverSession = response.getJSONObject("session");
                    JSONArray serverShots = serverSession.optJSONArray("shots");
                    if (serverShots != null && serverShots.length() > 0) {
                        ArrayList<Shot> internalShots = new ArrayList<>();
                        for (int i = 0; i < serverShots.length(); i++) {
                            JSONObject jsonShot = serverShots.optJSONObject(i);
                            if (jsonShot != null) {
                                Shot shot = Shot.create(gunType);
                                shot.readFromJson(jsonShot);
                                internalShots.add(shot);
                            }
                        }
                        shots = internalShots;
                    }
                    callback.onSuccess();

                    Logger.logDebug(TAG, "Now... Save shots in the background...");

                    SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
                    db.delete("shots", "session_id=" + sessionId, null);
                    db.beginTransaction();
                    try {
                        for (Shot shot : shots) {
                            shot.insertIntoDatabase(db, sessionId);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("Error parsing shots");
                }
            }
        };
        req.post("get-session/", params);
    }

    /**
     * A session with no shots, or with any shot that has no pitch samples, counts as incomplete.
     */
    public boolean hasIncompleteShots() {
        ArrayList<Shot> allShots = getShots();

        if (allShots.size() == 0) {
            return true;
        }
        for (Shot shot : allShots) {
            if (shot.pitch == null || shot.pitch.size() == 0) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Removes the shots before the session row, both by local id; the in-memory fields, including
	 * sessionId, stay as they were.
	 */
	public void deleteLocal() {
		deleting = true;
		SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
		db.execSQL("DELETE FROM shots WHERE session_id=" + sessionId);
		db.delete("sessions", "id=" + sessionId, null);
	}

	/**
	 * Always inserts a new row and sets sessionId to the new row id, so calling it twice gives two
	 * rows. Active shots are written with deleted false and soft-deleted ones with true. The
	 * caller owns db and can wrap the call in a transaction.
	 */
	public void saveLocal(SQLiteDatabase db) {
		if (!hasDrillName()) {
			drillName = "Open Training";
		}
		sessionId = (int) db.insert("sessions", null, toContentValues());
		for (Shot shot : getShots()) {
			shot.deleted = false;
			shot.insertIntoDatabase(db, sessionId);
		}
		for (Shot shot : deletedShots) {
			shot.deleted = true;
			shot.insertIntoDatabase(db, sessionId);
		}
	}

    public void setSubuser(String newValue) {
        // An empty name is stored as null, so toJson leaves subuser out and the column holds NULL.
        if (newValue != null && newValue.isEmpty()) {
            newValue = null;
        }
        subuser = newValue;
    }

    /**
     * Precision depends on size: 100 or more gives no decimals, 10 or more gives one, and anything
     * smaller gives two. For example, 123.4 gives "123", 12.345 gives "12.3", and 3.456 gives
     * "3.46". The default locale may print a decimal comma, which getTimeSeconds converts back.
     */
    public void setTimeFromSeconds(double seconds) {
        String display = "";
        if (seconds >= 100) {
            display = String.format(Locale.getDefault(),"%.0f", (double) Math.round(seconds));
        } else if (seconds >= 10) {
            display = String.format(Locale.getDefault(),"%.1f", (Math.round(seconds * 10) / 10.0));
        } else {
            display = String.format(Locale.getDefault(),"%.2f", (Math.round(seconds * 100) / 100.0));
        }

		timeDisplay = DataController.getInstance().context.getString(R.string.number_of_seconds,
				display);
	}

	/**
	 * Updates the pk in memory and in the row identified by sessionId.
	 */
	public void setPk(SQLiteDatabase db, int pk) {
        this.pk = pk;
        ContentValues values = new ContentValues();
        values.put("pk", this.pk);
        db.update("sessions", values, "id="+ sessionId, null);
	}

	/**
	 * Builds the upload payload. Active shots carry deleted false, and soft-deleted shots go in a
	 * separate array with deleted true. A JSONException is logged, and the partly built object is
	 * still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonShots = new JSONArray();
			for (Shot shot : getShots()) {
				JSONObject data = shot.toJson();
				data.put("deleted", false);
				jsonShots.put(data);
			}
			JSONArray deletedShotsJson = new JSONArray();
			for (Shot shot : deletedShots) {
				JSONObject data = shot.toJson();
				data.put("deleted", true);
				deletedShotsJson.put(data);
			}
			String serialNumber = ShooterSettings.getInstance().getSerialNumber();
			if (serialNumber != null && ! serialNumber.isEmpty()) {
				json.put("serial_number", serialNumber);
			}
            if (subuser != null) {
                json.put("subuser", subuser);
            }
            if (organizationId != null) {
                json.put("organization_id", organizationId);
            }
			json.put("stamp", stamp);
			json.put("model", MantisDevice.getInstance().getModel());
			json.put("shots", jsonShots);

			json.put("deleted_shots", deletedShotsJson);
			json.put("average_score", averageScore);
			json.put("manual_score", manualScore);
			json.put("problem", problem);
			json.put("extras", extras);
            // user_id is sent only for a positive owner, but user_pk is always sent, even when it
            // is 0.
            if (userPk > 0) {
                json.put("user_id", userPk);
            }
			json.put("user_pk", userPk);
			json.put("right_handed", rightHanded);
			json.put("pk", pk);
			json.put("fire_type", fireType);
			json.put("gun_type", gunType);
			json.put("notes", notes);
			json.put("drill_id", drillId);
            if (dailyId > 0) {
                json.put("daily_id", dailyId);
            }
			json.put("score_bars", scoreBars);
			json.put("time_bars", timeBars);
			json.put("shot_count", getShotCount());
			// A missing timeStamp is set to the current time on the session itself, so it stays
			// set after this call.
			if (timeStamp == null) {
				timeStamp = Calendar.getInstance().getTime();
			}

			json.put("time_stamp", timeStamp.getTime() / 1000);
            if (drillId > 0) {
                json.put("drill_name", drillName);
            } else {
                json.put("drill_name", "Open Training");
            }

            Drill drill = this.getDrill();
            if (drill != null) {
                // time_display is sent only when the drill shows average or total time.
                if (drill.displayAverageTime || drill.displayTotalTime) {
                    json.put("time_display", timeDisplay);
                }
            }

            Firearm firearm = getFirearm();
            if (firearm != null) {
                JSONObject firearmJson = firearm.toJson();
                json.put("firearm", firearmJson);
            } else {
                // With no firearm, an object with empty make, model and caliber is sent in its
                // place.
                JSONObject blankFirearm = new JSONObject();
                blankFirearm.put("make", "");
                blankFirearm.put("model", "");
                blankFirearm.put("caliber", "");
                json.put("firearm", blankFirearm);
            }
		} catch (JSONException e) {
			Logger.logError(TAG, "" + e, e);
		}

		return json;
	}

    /**
     * Does nothing when pk is already 0; otherwise the reset row appears again in loadUnsaved.
     */
    public void clearPk() {
        if (pk == 0) {
            return;
        }
        pk = 0;
        updateRow();
    }

	public void updateRow() {
        SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        // Writes only the toValues columns, so stamp, drill, time display, subuser and owner keep
        // the values they got at insert.
        db.update("sessions", toValues(), "id=" + sessionId, null);
    }

    public void addShot(Shot shot) {
        // Changes memory only; the shot reaches the database through saveLocal.
        shots.add(shot);
    }

    /**
     * After an edit to the session or one of its shots: a stored session writes its row again
     * (extras included), and DataController's listeners redraw.
     */
    public void refresh() {
        if (sessionId > 0) {
            updateRow();
        }
        DataController.getInstance().refreshListeners();
    }

    /**
     * Divides the sum of active scores by getShotCount, which equals the list size whenever the
     * list is not empty. With no shots, the float division gives NaN instead of throwing.
     */
    public void computeAverage() {
        float score = 0;
        for (Shot shot : getShots()) {
            score += shot.score;
        }
        averageScore = score / getShotCount();
    }

    /**
     * Sets timeDisplay, not manualScore, from the shot splits. If the drill displays average time
     * it uses the mean split, otherwise the total. For example, splits 1.2, 0.8 and 1.0 give a
     * total of 3.0, an average of 1.0 and "1.00". getDrill must not return null here.
     */
    public void computeManualScore() {
        ArrayList<Shot> cachedShots = getShots();

        float totalTime = 0;
        for (Shot shot : cachedShots) {
            totalTime += shot.split;  //  So for per shot, the default is to add them and divide by them all
        }

        double averageTime = (getDrill().displayAverageTime ? totalTime / cachedShots.size() : totalTime);
        setTimeFromSeconds(averageTime);
    }

    public boolean hasMultipleShots() {
        // A session not yet stored reports true without looking at any shots.
        if (sessionId == 0) {
            return true;
        }
        return getShots().size() > 1;
    }

    /**
     * Fills fields from the current row and leaves the cursor where it is. A column missing from
     * the row gives index -1; only organization_id is guarded against the resulting
     * IllegalStateException. scoreBars and timeBars are not read here.
     */
    public void readCursor(Cursor cursor) {
        sessionId = cursor.getInt(cursor.getColumnIndex("id"));

        setSubuser(cursor.getString(cursor.getColumnIndex("subuser")));
        try {
            organizationId = cursor.getString(cursor.getColumnIndex("organization_id"));
        } catch (IllegalStateException e) {
            Logger.logError(TAG, "" + e, e);
        }

        averageScore = cursor.getFloat(cursor.getColumnIndex("average_score"));
        manualScore = cursor.getFloat(cursor.getColumnIndex("manual_score"));
        rightHanded = cursor.getInt(cursor.getColumnIndex("right_handed")) == 1;
        pk = cursor.getInt(cursor.getColumnIndex("pk"));
        fireType = cursor.getInt(cursor.getColumnIndex("fire_type"));
        userPk = cursor.getInt(cursor.getColumnIndex("user_pk"));
        firearmId = cursor.getInt(cursor.getColumnIndex("firearm_id"));
        stamp = cursor.getString(cursor.getColumnIndex("stamp"));

        drillId = cursor.getInt(cursor.getColumnIndex("drill_id"));
        dailyId = cursor.getInt(cursor.getColumnIndex("daily_id"));
        notes = cursor.getString(cursor.getColumnIndex("notes"));
        setTimeDisplay(cursor.getString(cursor.getColumnIndex("time_display")));
        setShotCount(cursor.getInt(cursor.getColumnIndex("shot_count")));
        // time_stamp is stored in seconds and Date expects milliseconds.
        timeStamp = new Date(cursor.getLong(cursor.getColumnIndex("time_stamp")) * 1000);

        if (drillId > 0) {
            drillName = cursor.getString(cursor.getColumnIndex("drill_name"));
        } else {
            drillName = "Open Training";
        }

        // A NULL column or the text "null" both become empty notes.
        if (notes == null || notes.equals("null")) {
            notes = "";
        }

        String extrasString = cursor.getString(cursor.getColumnIndex("extras"));
        if (extrasString != null && !extrasString.isEmpty()) {
            try {
                extras = new JSONObject(extrasString);
            } catch (Exception e) {
                Logger.logError("Shot", "" + e, e);
            }
        }
    }

	/**
	 * right_handed, stamp, average_score and fire_type are required, because their get calls throw
	 * JSONException; every other field is optional. rightHanded is read first because each shot's
	 * JSON is given right_handed and gun_type before it is parsed. When neither "pk" nor "id" is
	 * present, pk keeps its current value.
	 */
	public void fromJson(JSONObject json) throws JSONException {

		Logger.logDebug(TAG, "convert");

		rightHanded = json.getBoolean("right_handed");

        JSONArray jsonShots = json.optJSONArray("shots");
        // Server sessions may send shot_summaries in place of full shots.
        if (jsonShots == null) {
            jsonShots = json.optJSONArray("shot_summaries");
        }
        if (jsonShots != null) {
            ArrayList<Shot> parsedShots = new ArrayList<>();
            for(int i = 0; i < jsonShots.length(); i++)
            {
                JSONObject jsonShot = jsonShots.optJSONObject(i);
                if (jsonShot == null) {
                    continue;
                }
    
                jsonShot.put("right_handed", rightHanded);
                jsonShot.put("gun_type", gunType);
    
                Shot shot = Shot.create(gunType);
                shot.readFromJson(jsonShot);
                parsedShots.add(shot);
            }
            shots = parsedShots;
        }

		stamp = json.getString("stamp");

        userPk = json.optInt("user_pk");  //  Do not use getInt here since this field may not be set

		if (json.has("pk")) {
            pk = json.optInt("pk");
		} else if (json.has("id")) {
			pk = json.optInt("id");
		}

		averageScore = (float) json.getDouble("average_score");
        // optDouble gives NaN when manual_score is absent.
        manualScore = (float) json.optDouble("manual_score");
		fireType = json.getInt("fire_type");
		drillId = json.optInt("drill_id");
        dailyId = json.optInt("daily_id");
		drillName = json.optString("drill_name");
		notes = json.optString("notes");
		scoreBars = json.optInt("score_bars");
		timeBars = json.optInt("time_bars");
        setTimeDisplay(json.optString("time_display"));
        setShotCount(json.optInt("shot_count"));

		// A missing time_stamp gives 0, which is the epoch.
		timeStamp = new Date(json.optLong("time_stamp") * 1000);
        // Absent keys give null here, not empty strings.
        subuser = json.optString("subuser", null);
        organizationId = json.optString("organization_id", null);
        String extrasJsonString = json.optString("extras");
        if (extrasJsonString.length() > 0) {
            //  Have to delay parsing since if this is "null", we will get an error
            try {
                extras = new JSONObject(extrasJsonString);
            } catch (JSONException e) {
                Log.e(TAG, "Server null...");
            }
        } else {
            extras = json.optJSONObject("extras");
        }

        //  The extras object may be missing
        if (extras == null) {
            extras = new JSONObject();
        }
	}

	/**
	 * A found drill is cached; a null result is looked up again on the next call.
	 */
	public Drill getDrill() {
        if (drill == null) {
            drill = Drill.findById(drillId);
        }
		return drill;
	}

    /**
     * Ids below 1 mean no firearm; otherwise it is looked up once and cached when found.
     */
    public Firearm getFirearm() {
        if (firearmId < 1) {
            return null;
        }
        if (firearm == null) {
            firearm = Firearm.findById(firearmId);
        }
        return firearm;
    }

    public Shot getLastShot() {
        // getShots may load the shots from the database first.
        ArrayList<Shot> cachedShots = getShots();
        if (cachedShots.size() > 0) {
            return cachedShots.get(cachedShots.size() - 1);
        }
        return null;
    }

    /**
     * Counts active shots and sums their scores for each problemType. Every problemType must lie
     * between 0 and 13. Type 1 is zeroed, and the most frequent type wins; on equal counts the
     * lower summed score wins. For example, type 3 with two shots summing 150 and type 5 with two
     * shots summing 120 gives type 5. If no type is picked, worstTo stays -1 and the great-shot
     * message is used.
     */
    public String getSummary() {
        if (problem != null) {
            return problem;
        }

        ArrayList<Integer> shotsWithProblemType = new ArrayList<>();
        ArrayList<Double> worstScore = new ArrayList<>();

        for (int i = 0; i < 14; i++) {
            shotsWithProblemType.add(0);
            worstScore.add(0.0);
        }

        for (Shot shot : getShots()) {
            shotsWithProblemType.set(shot.problemType, shotsWithProblemType.get(shot.problemType) + 1);
            worstScore.set(shot.problemType,
                    worstScore.get(shot.problemType) + shot.score);
        }

        shotsWithProblemType.set(1, 0);  //  Problem type 1 is left out of the count

        int worstTo = -1;
        int worstOccurrences = 0;
        double worstAfter = 0;
        for (int i = 0; i<shotsWithProblemType.size(); i++) {
            if ( shotsWithProblemType.get(i) > worstOccurrences) {
                worstTo = i;
                worstOccurrences = shotsWithProblemType.get(i);
                worstAfter = worstScore.get(i);
            } else if (shotsWithProblemType.get(i) == worstOccurrences) {
                //  On equal counts, prefer the problem type with the lower summed score
                if (worstScore.get(i) < worstAfter) {
                    worstTo = i;
                    worstOccurrences = shotsWithProblemType.get(i);
                    worstAfter = worstScore.get(i);
                }
            }
        }

        String shotFaultString = ShotFault.faultMessage(worstTo, rightHanded, gunType);
        if (worstTo == -1) {
            shotFaultString = DataController.getInstance().context.getString(R.string.GREAT_SHOT);
        }
        return (shotFaultString);
    }

    @Override
    public String toString() {
        return sessionId + " score: " + averageScore;
    }

    private void setShotCount(int shotCount) {
        this.shotCount = shotCount;
    }

    /**
     * Tries the size of the in-memory list first, then the cached count, then a database count
     * that includes soft-deleted rows. A database count of 0 is cached as 0, so the query runs
     * again on every call.
     */
    public int getShotCount() {
        if (this.shots != null && this.shots.size() > 0) {
            return shots.size();
        }

        if (this.shotCount != 0) {
            return shotCount;
        }
        setShotCount(countShots());

        return shotCount;
    }

    /**
     * An empty list triggers a database load on every call, so a session with no shots queries the
     * database each time. Loaded rows flagged deleted go to deletedShots, which is rebuilt here.
     */
    public ArrayList<Shot> getShots() {
        if (shots.size() == 0) {
            ArrayList<Shot> loaded = loadShots();
            shots.clear();
            deletedShots.clear();
            for (Shot shot : loaded) {
                if (shot.deleted) {
                    deletedShots.add(shot);
                    continue;
                }
                shots.add(shot);
            }
        }
        return shots;
    }

    /**
     * Soft-deletes the shot. It marks the shot, moves it to deletedShots and updates its row, then
     * resets the summary, bars and pk so the session is uploaded again. Removing the last shot
     * queues deletion of the whole session; otherwise the average and time are recomputed and a
     * stored row is rewritten.
     */
    public void removeShot(Shot shot) {
	    if (shot == null) {
	        return;
        }

        // The flag is set before the membership check, so a shot that is not in the list is still
        // flagged, but nothing else changes.
        shot.deleted = true;

	    int index = shots.indexOf(shot);
	    if (index < 0) {
	        return;
        }

	    shots.remove(shot);
        deletedShots.add(shot);
        shotCount--;
	    shot.updateInDatabase();

        //  Unless the drill buzzes for every shot (each split then starts at its own buzzer), carry
        //  the removed split over to the next shot
        boolean addToNext = getDrill() == null || !getDrill().buzzEveryShot;
	    // Nothing is carried when the last shot is removed. For example, splits 1.0, 0.4 and 0.6
	    // with the middle shot removed leave 1.0 and 1.0.
	    if (addToNext && index < shots.size()) {
            Shot nextShot = shots.get(index);
            nextShot.split += shot.split;
            nextShot.updateInDatabase();
	     }

	    problem = null;
        scoreBars = 0;
        timeBars = 0;
        pk = 0;
        if (shots.size() == 0) {
            queueDeletion(this);
        } else {
            computeAverage();
            if (getDrill() != null) {
                computeManualScore();
            }
            if (sessionId > 0) {
                updateRow();
            }
        }
    }

    /**
     * Columns shared by insert and update. shot_count goes through getShotCount, which may query
     * the database. time_stamp is written only when set, user_pk only when positive, and
     * firearm_id only when not -1.
     */
    protected ContentValues toValues() {
		ContentValues values = new ContentValues();

		values.put("manual_score", manualScore);
		values.put("average_score", averageScore);
		values.put("right_handed", rightHanded);
		values.put("pk", pk);
		values.put("fire_type", fireType);
		values.put("gun_type", gunType);
		values.put("score_bars", scoreBars);
		values.put("time_bars", timeBars);
		values.put("shot_count", getShotCount());
        if (timeStamp != null) {
			values.put("time_stamp", timeStamp.getTime() / 1000);
        }
        if (userPk > 0) {
            values.put("user_pk", userPk);
        }
		values.put("extras", extras.toString());
		values.put("notes", notes);
		if (firearmId != -1) {
            values.put("firearm_id", firearmId);
		}
		return values;
	}
}
