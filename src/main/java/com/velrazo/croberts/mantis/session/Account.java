/*
 * Keeps one user account's identity, profile and challenge progress, stores it as JSON in
 * preferences under a key made from the user pk, and exchanges it with a backend for login,
 * sign-up, profile edits and session upload. The static login, verify and create calls post
 * credentials, and on success they pass the reply to saveAccount, which imports the account, gives
 * it unowned sessions, merges local challenge progress and selects it. The static currentAccount
 * caches the selected account, and current() also moves an older preference-based login into the
 * account library. A sync uploads unsaved sessions in batches through performSync, which calls
 * itself while sessions remain, writes the returned pks back and applies challenge state only from
 * the first reply. Changes to the syncing flag and the sync token are announced through the static
 * changeListener.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.archery.BowArsenal;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AmazonMessaging;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.FirebaseInstanceIdService;
import com.velrazo.croberts.mantis.util.ImageUploader;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.OrganizationUtils;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.RandomId;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

import device.info.library.core.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user account
 */
public class Account {

    /**
     * Shared by every Account instance, not per account; setSyncing and setLastSyncedToken call
     * it, and when it is null nobody is notified.
     */
    public static AccountChangeListener changeListener;
    private static String logTag = "Account";
    /**
     * Cache of the selected account: current() fills it, activate() sets it to this, and
     * resetCurrent() and logout() clear it so the next current() reloads it.
     */
    private static Account currentAccount;

    // Backend
    private int userPk;
    public String username;
    private String lastSyncedToken;
    /**
     * Set from the device uuid in fromPreferences and for guests in syncUp; performSync sends it
     * only when it is non-null.
     */
    private String uuid;
    private String userSecretKey;

    private String description;
    /**
     * setPrivacy turns any value other than "public" or "private" into "public", so only those two
     * values are ever stored.
     */
    private String privacy = "public";

    /**
     * fromPreferences builds an account when a positive user pk or this organization is present,
     * and logout clears the organization preference only for accounts with no positive pk.
     */
    public String organization = null;

    /**
     * Blocks a second performSync with attempt 0 while a batch is in flight; it is set at the
     * start of a sync and cleared on each response.
     */
    private boolean syncing = false;
    private String profilePicUrl;

    /**
     * Wall-clock millis recorded each time setLastSyncedToken stores a new token.
     */
    private long lastSyncedTime;

    // Challenges
    public int challengeNumber;
    /**
     * Course and challenge numbers, challengeDate and challengeSyncToken round-trip through toJson
     * and readChallengeJson and are also sent with each sync.
     */
    public int courseNumber;
    /**
     * startDate is not among the keys toJson writes or fromJson reads; it is set by
     * loadLocalAccount and copied by mergeChallengeProgress.
     */
    public Date startDate;
    public Date challengeDate;
    public int challengeSyncToken;
    /**
     * In a sync the three marksmanship flags go out as the current epoch seconds and the three
     * combat flags as true; readFlag accepts either form when they come back.
     */
    public boolean basicMarksmanshipCompleted;
    public boolean advancedMarksmanshipCompleted;
    public boolean eliteMarksmanshipCompleted;
    public boolean basicCombatCompleted;
    public boolean advancedCombatCompleted;
    public boolean eliteCombatCompleted;

    /**
     * A sync reports onError at the first failing batch, or onSuccess only after the last batch;
     * updateAccount, updateProfilePic and fetchAccount use it for a single request.
     */
    public interface SyncCallback {
        void onSuccess();

        void onError(String msg);
    }

    /**
     * onAuthStarted fires before the request is posted; onAuthSucceeded fires only after
     * saveAccount has imported and selected the new account.
     */
    public interface AuthListener {
        void onAuthStarted();

        void onAuthSucceeded();

        void onError(String msg);
    }

    public interface AccountChangeListener {
        void onAccountChanged();
    }

    /**
     * Progress is merged before selectAccount, so the account is selected only after it carries
     * the challenge progress and completion flags taken over from the local account.
     */
    public static void saveAccount(JSONObject response) {
        Account account = AccountLibrary.getInstance().importAccount(response);
        Session.claimUnowned(account);
        Account.mergeChallengeProgress(account);
        AccountLibrary.getInstance().selectAccount(account);
    }

    /**
     * Posts the access token with the device uuid; a reply whose "success" is not boolean true
     * goes to onError with its "error" text, which is empty when absent.
     */
    public static void loginWithFacebook(String token, final AuthListener listener) {
        JSONObject data = new JSONObject();
        String uuid = Account.getUuid();

        try {
            if (uuid != null) {
                data.put("uuid", uuid);
            }

            data.put("user_access_token", token);

        } catch (Exception e) {
            Logger.logError("Account", "" + e, e);
        }

        if (listener != null) {
            listener.onAuthStarted();
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    saveAccount(response);
                    if (listener != null) {
                        listener.onAuthSucceeded();
                    }
                } else if (listener != null) {
                    listener.onError(response.optString("error"));
                }
            }
        };
        request.post("login-with-facebook/", data);
    }

    /**
     * attempt counts the batches of one sync. Only attempt 0 is refused while isSyncing is set,
     * and only attempt 0 applies the challenge fields from the reply; continuation calls skip
     * both.
     */
    private void performSync(final SyncCallback callback, final int attempt) {
        if (isSyncing() && attempt == 0) {
            if (callback != null) {
                callback.onError("Sync already in progress");
            }
            return;
        }

        // Goes through setSyncing rather than the field so changeListener hears that a sync began.
        setSyncing(true);

        JSONObject data = new JSONObject();
        JSONArray sessionsData = new JSONArray();

        // Upload a limited number of sessions per request;
        // the rest follow in further requests.
        final int maxCount = 5;
        final int maxShots = 60;
        int shotCount = 0;
        final ArrayList<Session> sessions = new ArrayList<>();
        // The list of unsaved sessions is loaded again on every batch, so a continuation call
        // starts from whatever is still unsaved at that point.
        final ArrayList<Session> unsaved = Session.loadUnsaved();
        int index = 0;

        for (Session s : unsaved) {

            JSONObject obj = s.toJson();

            try {
                // Report sessions that are about to be uploaded with 0 shots.
                JSONArray arr = obj.getJSONArray("shots");
                // getJSONArray throws when "shots" is missing or not an array; the catch below
                // only prints the trace, and the session is still queued for upload.
                if (arr.length() == 0) {
                    Bundle params = new Bundle();
                    params.putInt("shot_count", s.getShotCount());
                    params.putInt("shot_count2", s.getShots().size());
                    params.putInt("session_pk", s.pk);
                    params.putInt("session_id", s.sessionId);
                    params.putString("session_time", s.timeStamp.toString());
                    params.putString("current_time", new Date().toString());
                    params.putString("stamp", s.stamp);

                    Analytics.logEvent("UPLOADING_SESSION_WITH_0_SHOTS", params);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            sessionsData.put(obj);
            sessions.add(s);

            // Count the shots that have been queued
            shotCount += s.getShotCount();
            index++;
            // Limits are tested after a session is added, so a batch can pass 60 shots. Example:
            // sessions of 25, 25 and 20 shots give totals 25, 50 and 70, and the batch stops after
            // the third with 70 shots; six small sessions stop at five by count.
            if (shotCount >= maxShots || index >= maxCount) {
                break;
            }
        }

        // True when the loop stopped early. Example: with 8 unsaved sessions and 5 taken, the
        // sizes differ and the response handler starts another batch.
        boolean hasMore = sessions.size() != unsaved.size();

        try {
            data.put("secret_key", "SECRET_KEY_PLACEHOLDER");
            data.put("phone_type", "android");
            DeviceInfo deviceInfo = new DeviceInfo();
            data.put("device_info", deviceInfo.toJson());

            // The local copy is only used for the null test; the value put is the field itself.
            String uuid = this.uuid;
            if (uuid != null) {
                data.put("uuid", this.uuid);
            }
            // Guests have pk 0 and send no user credentials, only the uuid.
            if (this.userPk > 0) {
                data.put("user_pk", this.userPk);
                data.put("user_secret_key", this.userSecretKey);
            }
            data.put("app", "2");
            data.put("last_synced_token", this.getLastSyncedToken());
            data.put("sessions", sessionsData);
            data.put("challenge_number", challengeNumber);
            data.put("course_number", courseNumber);
            // Dates are sent as epoch seconds. Any exception in this block is logged, and the
            // request still goes out holding the keys put before the failure.
            data.put("challenge_date", challengeDate.getTime() / 1000);
            data.put("challenge_sync_token", challengeSyncToken);

            if (basicMarksmanshipCompleted) {
                data.put("basic_marksmanship_completed", System.currentTimeMillis() / 1000);
            }
            if (advancedMarksmanshipCompleted) {
                data.put("advanced_marksmanship_completed", System.currentTimeMillis() / 1000);
            }
            if (eliteMarksmanshipCompleted) {
                data.put("elite_marksmanship_completed", System.currentTimeMillis() / 1000);
            }
            if (basicCombatCompleted) {
                data.put("basic_combat_completed", true);
            }
            if (advancedCombatCompleted) {
                data.put("advanced_combat_completed", true);
            }
            if (eliteCombatCompleted) {
                data.put("elite_combat_completed", true);
            }
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                // Any "error" key counts as failure, even alongside other data. The flag is
                // cleared by direct assignment, so changeListener is not called here, unlike
                // setSyncing.
                if (response.has("error")) {
                    syncing = false;

                    Bundle params = new Bundle();
                    params.putString("error", response.optString("error"));
                    Analytics.logEvent("MAGIC_SYNC_ERROR", params);

                    if (callback != null) {
                        callback.onError(response.optString("error"));
                    }
                    return;
                }
                // Returned pks are written onto this batch's sessions before the server's own
                // sessions are imported.
                applySyncResults(sessions, response);
                Session.importSessions(response.optJSONArray("sessions"));

                // Only the first batch's reply updates and saves challenge state; later batches
                // change only sessions and the token.
                if (attempt == 0) {
                    readChallengeJson(response);
                    ChallengeManager.checkTimeout();
                    save();
                }

                // Stored after every batch, so a continuation request sends the newest token;
                // setLastSyncedToken also saves the account and notifies the listener.
                setLastSyncedToken(response.optString("last_synced_token"));
                syncing = false;

                // hasMore was fixed when this batch was built. Bow reset and onSuccess happen
                // once, after the final batch.
                if (hasMore) {
                    performSync(callback, attempt + 1);
                } else {
                    if (AppConfig.shouldResetBows()) {
                        BowArsenal.getInstance().reset();
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        };
        request.post("magic-sync/", data);
    }

    /**
     * Take challenge progress from the local account and apply it to the new account
     * if the local account is further along, then clear the local course progress.
     */
    public static void mergeChallengeProgress(Account newAccount) {
        // The local account is the one saved under "0_account"; loadLocalAccount creates and saves
        // an empty one when that key is absent.
        Account oldAccount = Account.loadLocalAccount();

        // Completion flags are OR-merged: a course finished on either account stays finished on
        // the new one, and nothing here sets a flag back to false.
        if (oldAccount.basicMarksmanshipCompleted) {
            newAccount.basicMarksmanshipCompleted = true;
        }
        if (oldAccount.advancedMarksmanshipCompleted) {
            newAccount.advancedMarksmanshipCompleted = true;
        }
        if (oldAccount.eliteMarksmanshipCompleted) {
            newAccount.eliteMarksmanshipCompleted = true;
        }
        if (oldAccount.basicCombatCompleted) {
            newAccount.basicCombatCompleted = true;
        }
        if (oldAccount.advancedCombatCompleted) {
            newAccount.advancedCombatCompleted = true;
        }
        if (oldAccount.eliteCombatCompleted) {
            newAccount.eliteCombatCompleted = true;
        }

        // Same course: import when the local challenge is further along, e.g. local 4 and new 3.
        // Different course: import only when the new account has no challenge (below 1), e.g. new
        // course 1 challenge 0 takes the local course and challenge.
        boolean shouldImportChallenges = false;
        if (oldAccount.courseNumber == newAccount.courseNumber) {
            if (oldAccount.challengeNumber > newAccount.challengeNumber) {
                shouldImportChallenges = true;
            }
        } else {
            if (newAccount.challengeNumber < 1) {
                shouldImportChallenges = true;
            }
        }

        if (shouldImportChallenges == true) {
            newAccount.challengeDate = oldAccount.challengeDate;
            newAccount.courseNumber = oldAccount.courseNumber;
            newAccount.challengeNumber = oldAccount.challengeNumber;
            newAccount.startDate = oldAccount.startDate;

            // Receiving more progress
            newAccount.challengeSyncToken = oldAccount.challengeSyncToken + 1;
            newAccount.save();
        }
        // Local course and challenge numbers are zeroed whether or not they were imported, so they
        // cannot be merged into a later account; completion flags stay set.
        oldAccount.courseNumber = 0;
        oldAccount.challengeNumber = 0;

        oldAccount.save();
    }

    /**
     * Besides the token, stamps lastSyncedTime with the current millis, saves the whole account
     * and notifies any listener.
     */
    private void setLastSyncedToken(String lastSyncedToken) {
        this.lastSyncedToken = lastSyncedToken;
        this.lastSyncedTime = System.currentTimeMillis();
        this.save();

        if (changeListener != null) {
            changeListener.onAccountChanged();
        }
    }

    /**
     * Both an empty string and the literal text "null" become null, so hasProfilePic is false for
     * them; updateAccount relies on passing "" to clear the picture.
     */
    private void setProfilePicUrl(String profilePicUrl) {

        if (profilePicUrl != null && profilePicUrl.length() == 0) {
            profilePicUrl = null;
        }

        if (profilePicUrl != null && profilePicUrl.equals("null")) {
            profilePicUrl = null;
        }

        this.profilePicUrl = profilePicUrl;
    }

    /**
     * Posts username, password and device uuid. One exact server error string is swapped for the
     * localized invalid email/password message; any other error text is passed through unchanged.
     */
    public static void verifyCredentials(final Context context,
                                         String username, String password, final AuthListener listener) {
        JSONObject data = new JSONObject();
        final String uuid = Account.getUuid();

        try {
            data.put("secret_key", "SECRET_KEY_PLACEHOLDER");
            data.put("username", username);
            data.put("password", password);
            if (uuid != null) {
                data.put("uuid", uuid);
            }

        } catch (Exception e) {
            Logger.logError("Account", "" + e, e);
        }

        if (listener != null) {
            listener.onAuthStarted();
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    saveAccount(response);
                    if (listener != null) {
                        listener.onAuthSucceeded();
                    }
                } else {
                    if (listener != null) {
                        String error = response.optString("error");
                        if (error.equals("invalid email/username and password")) {
                            listener.onError(context.getString(R.string.invalid_email_password));
                        } else {
                            listener.onError(error);
                        }
                    }
                }
            }
        };
        request.post("verify/", data);
    }

    /**
     * Starts a sync with no callback, so its outcome is not reported to the caller.
     */
    public static void sync() {
        syncUp(null);
    }

    /**
     * A guest gets the device uuid, yet syncNow then rejects guests with "Not Logged In". When a
     * sync is already running this returns without calling the callback at all, unlike
     * performSync, which reports an error.
     */
    public static void syncUp(final SyncCallback callback) {
        Account account = current();

        if (account.isGuest()) {
            account.setUuid(getUuid());
        }

        if (account.isSyncing()) {
            Logger.logDebug(logTag, "syncUp is already happening");
            return;
        }

        account.syncNow(callback);
    }

    /**
     * When possible, true and false are represented as the epoch seconds at which
     * this happened.
     */
    private void readChallengeJson(JSONObject json) {
        // optInt gives 0 for missing keys, so absent fields reset the challenge state to zero.
        challengeNumber = json.optInt("challenge_number");
        courseNumber = json.optInt("course_number");
        // Seconds are multiplied by 1000 for Date; a missing challenge_date gives the epoch
        // itself.
        challengeDate = new Date(json.optLong("challenge_date", 0) * 1000);
        challengeSyncToken = json.optInt("challenge_sync_token");

        basicMarksmanshipCompleted = readFlag("basic_marksmanship_completed", json);
        advancedMarksmanshipCompleted = readFlag("advanced_marksmanship_completed", json);
        eliteMarksmanshipCompleted = readFlag("elite_marksmanship_completed", json);

        basicCombatCompleted = readFlag("basic_combat_completed", json);
        advancedCombatCompleted = readFlag("advanced_combat_completed", json);
        eliteCombatCompleted = readFlag("elite_combat_completed", json);
    }

    /**
     * Pks match sessions by position: the i-th pk belongs to the i-th uploaded session, and a
     * missing entry reads as 0.
     */
    private void applySyncResults(ArrayList<Session> sessions, JSONObject response) {
        JSONArray pks = response.optJSONArray("session_pks");
        if (pks == null) {
            pks = new JSONArray();
        }

        // The "update_users" array may be absent, so null is passed on in that case.
        AccountLibrary.getInstance().updateAccounts(response.optJSONArray("update_users"));

        Logger.logDebug(logTag, "Uploading back success..." + pks.toString());

        SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        boolean isOrg = OrganizationUtils.isOrganization();

        for (int i = 0; i < sessions.size(); i++) {
            Session s = sessions.get(i);
            int pk = pks.optInt(i);
            // Only sessions without a pk are updated. For an organization a pk of 0 is stored as
            // -1, e.g. session index 2 with no pks returned gets -1; otherwise 0 is written.
            if (s.pk == 0) {
                if (pk == 0 && isOrg) {
                    pk = -1;
                }
                s.setPk(db, pk);
            }
        }
    }

    /**
     * Does not touch stored data; the next current() fetches the selected account from
     * AccountLibrary again.
     */
    public static void resetCurrent() {
        currentAccount = null;
    }

    /**
     * Always makes and stores a new uuid, replacing any existing one, whereas getUuid keeps a
     * stored value.
     */
    public static String initUserUuid() {
        String uuid = RandomId.generateUniqueId();
        Prefs.putString("user_uuid", uuid);
        return uuid;
    }

    /**
     * Returns null for null input. Reads the keys toJson writes; uuid and startDate are not read,
     * and a missing token defaults to "0".
     */
    public static Account fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        Account a = new Account();
        a.setUserPk(json.optInt("user_pk", 0));
        a.setUserSecretKey(json.optString("user_secret_key", ""));
        a.setUsername(json.optString("username"));
        a.setPrivacy(json.optString("privacy"));
        a.setDescription(json.optString("description"));
        a.setProfilePicUrl(json.optString("profile_pic_url"));
        // Null when the key is absent, which is how a null organization appears after toJson.
        a.organization = json.optString("organization", null);
        a.lastSyncedToken = json.optString("last_synced_token", "0");
        a.lastSyncedTime = json.optLong("last_synced_time", 0);
        a.readChallengeJson(json);

        Logger.logDebug(logTag, "Convert " + a.username + " in " + a.organization);
        return a;
    }

    /**
     * Imports user preferences to an account, or returns null when they hold
     * neither a user nor an organization.
     */
    public static Account fromPreferences(SharedPreferences prefs) {
        int userPk = prefs.getInt("user_pk", 0);
        String organization = prefs.getString("organization", null);

        // A pk of 0 or below counts as no user, so neither a user nor an organization yields null.
        if (userPk <= 0 && organization == null) {
            return null;
        }

        Account a = new Account();
        a.setUserPk(userPk);
        a.setUserSecretKey(prefs.getString("user_secret_key", ""));
        a.setUsername(prefs.getString("username", ""));
        a.setPrivacy(prefs.getString("privacy", "public"));
        a.setDescription(prefs.getString("user_description", ""));
        a.setProfilePicUrl(prefs.getString("profile_pic_url", null));
        // The uuid comes from the device-wide preference, not from the prefs argument.
        a.setUuid(getUuid());
        a.lastSyncedToken = "0";
        a.challengeNumber = prefs.getInt("challenge_number", 0);
        a.courseNumber = prefs.getInt("course_number", 0);
        // Unlike the ints above, the date and completion flags are read through the Prefs helper;
        // a missing date defaults to now.
        a.challengeDate = new Date(Prefs.getLong("challenge_date", new Date().getTime()));

        a.basicMarksmanshipCompleted = Prefs.getBoolean("completed_basic_training", false);
        a.advancedMarksmanshipCompleted = Prefs.getBoolean("completed_advanced_marksmanship", false);
        a.eliteMarksmanshipCompleted = Prefs.getBoolean("completed_elite_marksmanship", false);
        a.basicCombatCompleted = Prefs.getBoolean("basic_combat_completed", false);
        a.advancedCombatCompleted = Prefs.getBoolean("advanced_combat_completed", false);
        a.eliteCombatCompleted = Prefs.getBoolean("elite_combat_completed", false);

        a.organization = organization;

        return a;
    }

    /**
     * Posts username, email, password and device uuid to create a user; on success the reply goes
     * through saveAccount exactly as a login reply does.
     */
    public static void createUser(final Context context,
                                  String username, String password, String firstName, String email,
                                  final AuthListener listener) {
        JSONObject data = new JSONObject();
        final String uuid = Account.getUuid();

        try {
            data.put("secret_key", "SECRET_KEY_PLACEHOLDER");
            data.put("username", username);
            data.put("email", email);
            data.put("password", password);
            if (uuid != null) {
                data.put("uuid", uuid);
            }

        } catch (Exception e) {
            Logger.logError("Account", "" + e, e);
        }

        ApiRequest request = new ApiRequest();

        if (listener != null) {
            listener.onAuthStarted();
        }

        request.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    saveAccount(response);

                    if (listener != null) {
                        listener.onAuthSucceeded();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };

        request.post("create-user/", data);
    }

    /**
     * Lazily loads the selected account. A guest with a nonzero "user_pk" preference is rebuilt
     * from preferences, imported and selected, and the preference is then zeroed so this runs
     * once.
     */
    public static Account current() {
        if (currentAccount == null) {
            currentAccount = AccountLibrary.getInstance().getSelectedAccount();
        }

        if (currentAccount.isGuest() && Prefs.getInt("user_pk", 0) != 0) {
            Account account = fromPreferences(Prefs.getPreferences());
            currentAccount = AccountLibrary.getInstance().importAccount(account.toJson());
            AccountLibrary.getInstance().selectAccount(currentAccount);
            Prefs.putInt("user_pk", 0);
        }

        return currentAccount;
    }

    /**
     * Generates and stores the uuid the first time, so later calls return the same value.
     */
    public static String getUuid() {
        String u = Prefs.getString("user_uuid", null);
        if (u == null) {
            u = RandomId.generateUniqueId();
            Prefs.putString("user_uuid", u);
        }
        return u;
    }

    /**
     * A freshly created local account is saved at once under "0_account", so later calls read the
     * same stored account.
     */
    public static Account loadLocalAccount() {
        JSONObject json = Prefs.getJsonObject("0_account");
        if (json != null) {
            return fromJson(json);
        } else {
            Account a = new Account();
            a.userPk = 0;
            a.courseNumber = 0;
            a.challengeNumber = 0;
            a.challengeDate = new Date();
            a.startDate = new Date();
            a.save();
            return a;
        }
    }

    /**
     * Returns the current account only when it is logged in and its username contains
     * "leaderboard", otherwise null.
     */
    public static Account getLeaderboardAccount() {
        Account account = current();
        if (!account.isGuest() && account.getUsername().contains("leaderboard")) {
            return account;
        }
        return null;
    }

    /**
     * Sums shot_count over sessions whose time_stamp, compared in epoch seconds, falls in the
     * half-open range from the day's start t up to t + 86400.
     */
    public static int sumShotsForDay(Date day) {
        day = Utilities.startOfDay(day);
        long t = day.getTime() / 1000;

        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT shot_count FROM sessions WHERE time_stamp >= " + Long.toString(t) + " AND time_stamp < " + Long.toString(t + 86400), null);

        int shotCount = 0;
        // An empty result skips the loop and returns 0.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int c = cursor.getInt(0);
                shotCount += c;

                cursor.moveToNext();
            }
        }
        cursor.close();

        return shotCount;
    }

    public boolean hasProfilePic() {
        return profilePicUrl != null && profilePicUrl.length() > 0;
    }

    /**
     * Guests report the user id "0".
     */
    public void logCrashlyticsUser() {
        FirebaseCrashlytics.getInstance().setUserId("" + userPk);
    }

    /**
     * Only pk 0 counts as a guest; any other pk, including -1, does not.
     */
    public boolean isGuest() {
        return this.userPk == 0;
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    /**
     * Makes this the current account, stores its pk as selected, refreshes social data and starts
     * a sync. On success or failure the callback copies this account's challengeNumber into
     * ChallengeManager, which on success includes any value the sync's first reply set.
     */
    public void activate() {
        currentAccount = this;
        Prefs.putInt("selected_user_pk", this.userPk);

        SocialManager.getInstance().refresh(true);

        this.syncNow(new SyncCallback() {

            @Override
            public void onSuccess() {
                ChallengeManager.challengeNumber = challengeNumber;
                ChallengeManager.refreshProgress();
            }

            @Override
            public void onError(String msg) {
                ChallengeManager.challengeNumber = challengeNumber;
                ChallengeManager.refreshProgress();
            }
        });

        FirebaseInstanceIdService.registerTokenWithServer();

        if (AppConfig.admAvailable) {
            AmazonMessaging.registerWithAdm(AppConfig.admRegistrationId);
        }

        DetectionAlgorithm.refreshIfStale();

        logCrashlyticsUser();
    }

    /**
     * Clears social, subuser and push registrations, then removes the login from preferences:
     * "user_pk" for a user, "organization" otherwise. The saved "<pk>_account" JSON is left in
     * place.
     */
    public void logout() {
        SocialManager.getInstance().clear();
        SubuserManager.getInstance().clearSubusers();
        FirebaseInstanceIdService.unregisterTokenFromServer();

        if (AppConfig.admAvailable) {
            AmazonMessaging.unregisterFromAdm(AppConfig.admRegistrationId);
        }

        SharedPreferences prefs = Prefs.getPreferences();
        if (this.userPk > 0) {
            prefs.edit().putInt("user_pk", 0).apply();
        } else {
            prefs.edit().putString("organization", null).apply();
        }

        prefs.edit().putBoolean("guest", true).apply();
        prefs.edit().putString("last_synced_token", "0").apply();
        prefs.edit().putString("privacy", "public").apply();

        currentAccount = null;
    }

    /**
     * Pending deletions are queued before the upload starts, and performSync starts at attempt 0
     * so the in-progress check applies.
     */
    public void syncNow(final SyncCallback callback) {
        if (isGuest()) {
            if (callback != null) {
                callback.onError("Not Logged In");
            }
            return;
        }

        Session.queueDeletion(null);
        performSync(callback, 0);
    }

    /**
     * The key is the pk plus "_account", e.g. pk 42 gives "42_account", and a guest writes the
     * "0_account" slot that loadLocalAccount reads.
     */
    public void save() {
        Prefs.putJsonObject(this.userPk + "_account", toJson());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserPk(int userPk) {
        this.userPk = userPk;
    }

    /**
     * Null becomes an empty string and surrounding spaces are trimmed.
     */
    public void setUsername(String username) {
        if (username == null) {
            username = "";
        }

        this.username = username.trim();
    }

    public void setPrivacy(String privacy) {
        if (!privacy.equals("public") && !privacy.equals("private")) {
            this.privacy = "public";
        } else {
            this.privacy = privacy;
        }
    }

    public void setUserSecretKey(String userSecretKey) {
        this.userSecretKey = userSecretKey;
    }

    /**
     * Every change, on or off, notifies the shared changeListener.
     */
    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
        if (changeListener != null) {
            changeListener.onAccountChanged();
        }
    }

    /**
     * Completion flags are written as booleans; readFlag turns the text "true" into true and
     * "false" into false. challengeDate is written as epoch seconds, and uuid is not written.
     */
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("user_pk", this.userPk);
            obj.put("user_secret_key", this.userSecretKey);
            obj.put("username", this.username);
            obj.put("privacy", this.privacy);
            obj.put("description", this.description);
            obj.put("profile_pic_url", this.profilePicUrl);

            obj.put("course_number", this.courseNumber);
            obj.put("challenge_number", this.challengeNumber);
            obj.put("challenge_sync_token", this.challengeSyncToken);
            obj.put("basic_marksmanship_completed", this.basicMarksmanshipCompleted);
            obj.put("advanced_marksmanship_completed", this.advancedMarksmanshipCompleted);
            obj.put("elite_marksmanship_completed", this.eliteMarksmanshipCompleted);
            obj.put("basic_combat_completed", this.basicCombatCompleted);
            obj.put("advanced_combat_completed", this.advancedCombatCompleted);
            obj.put("elite_combat_completed", this.eliteCombatCompleted);
            obj.put("challenge_date", this.challengeDate.getTime() / 1000);
            obj.put("organization", this.organization);
            obj.put("last_synced_token", this.lastSyncedToken);
            obj.put("last_synced_time", this.lastSyncedTime);

            Logger.logDebug(logTag, "toJSON: " + username + " in " + organization);
        } catch (JSONException e) {
            Logger.logError(logTag, "" + e, e);
        }
        return obj;
    }

    public User toUserModel() {
        User user = new User();
        user.setPk(userPk);
        user.setUsername(username);
        user.setProfilePicUrl(profilePicUrl);
        return user;
    }

    /**
     * Sends the profile fields already set on this object. Success means any "success" key is
     * present, unlike the login calls, which need boolean true; the picture URL is cleared locally
     * only after success.
     */
    public void updateAccount(final boolean removePicture, final SyncCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("user_pk", this.getUserPk());
            data.put("user_secret_key", this.getUserSecretKey());
            data.put("description", this.getDescription());
            data.put("username", this.getUsername());
            data.put("privacy", this.getPrivacy());

            if (removePicture) {
                data.put("remove_picture", true);
            }
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.has("success")) {
                    if (removePicture) {
                        setProfilePicUrl("");
                    }
                    save();

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.optString("error"));
                    }
                }
            }
        };
        request.post("update-account/", data);
    }

    /**
     * The URL from the reply is stored before success is checked, so a failed upload with no "url"
     * sets profilePicUrl to null; the account is saved only on success.
     */
    public void updateProfilePic(Bitmap bitmap, final SyncCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("user_pk", this.getUserPk());
            data.put("user_secret_key", this.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ImageUploader uploader = new ImageUploader();
        uploader.setFileName("profile_pic");
        uploader.setImage(bitmap);
        uploader.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {

                setProfilePicUrl(response.optString("url"));

                if (response.has("success")) {
                    save();

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.optString("error"));
                    }
                }
            }
        };
        uploader.uploadImage("update-profile-pic", data);
    }

    /**
     * When the other account has pk 0, usernames are compared, otherwise pks. Example: this pk 5
     * named "a" equals a pk-0 account named "a", while a pk-5 account equals this whatever its
     * name.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that == this) {
            return true;
        }
        if (!(that instanceof Account)) {
            return false;
        }

        Account other = (Account) that;

        if (other.getUserPk() == 0) {
            return other.getUsername().equals(this.getUsername());
        }

        return other.getUserPk() == this.getUserPk();
    }


    /**
     * A positive number means true, such as an epoch completion time. Otherwise the text decides:
     * empty (missing key), "false" or "null" in any case gives false, and any other text gives
     * true.
     */
    public boolean readFlag(String key, JSONObject challengeJson) {
        if (challengeJson.optLong(key, 0) > 0) {
            return true;
        }

        String value = challengeJson.optString(key);
        if (value == null) {
            return false;
        } else if (value.isEmpty()) {
            return false;
        } else if (value.toLowerCase().equals("false")) {
            return false;
        } else if (value.toLowerCase().equals("null")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the picture from "profile_picture", a different key from the "profile_pic_url" used by
     * fromJson and toJson, then saves the account.
     */
    public void fetchAccount(final SyncCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("user_pk", this.userPk);
            data.put("user_secret_key", this.userSecretKey);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.has("success")) {
                    setUsername(response.optString("username"));
                    setPrivacy(response.optString("privacy"));
                    setDescription(response.optString("description"));
                    setProfilePicUrl(response.optString("profile_picture"));
                    save();

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.optString("error"));
                    }
                }
            }
        };
        request.post("get-account", data);
    }

    public String getDescription() {
        return description;
    }

    public int getUserPk() {
        return userPk;
    }

    public long getLastSyncedTime() {
        return lastSyncedTime;
    }

    /**
     * "0" when the account came from preferences or JSON without a token.
     */
    public String getLastSyncedToken() {
        return lastSyncedToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getUserSecretKey() {
        return userSecretKey;
    }
}
