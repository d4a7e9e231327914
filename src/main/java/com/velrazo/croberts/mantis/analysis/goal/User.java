/*
 * Models a user in the social features. Objects are built from server JSON, turned back into JSON,
 * and passed between Android components through a Parcel. Static methods fetch lists of users:
 * incoming follow requests, followers, people followed and search matches. Instance methods send
 * follow, unfollow, remove and accept actions for this user's pk. Every request first rejects
 * guest accounts with a localized sign-in message, then posts the current account's pk and secret
 * key through ApiRequest, and reports back through one of the callback interfaces. The follow,
 * accept, remove-follower and unfollow actions also update the shared SocialManager singleton's
 * lists when they succeed.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements Parcelable {

    /**
     * Log tag used by the instance methods; the static methods pass the literal "User" instead.
     */
    private String tag = "User";
    private double averageScore;
    /**
     * Starts as an empty string, and setDescription turns null into "", so code going through
     * these paths never sees a null description.
     */
    private String description = "";
    private Date dateAccountCreated;
    private Date dateLastTrained;
    /**
     * The pk is sent as followee_pk, follower_pk or requested_user_pk by the action methods below,
     * so it must be set before any of them is called.
     */
    private int pk, sessionCount, shotCount;
    private String profilePicUrl, username;
    protected int weeklyShotCount, weeklySessionCount;
    protected double weeklyAverageScore;
    protected double weeklyBenchmarkScore;
    private boolean privateAccount = false;
    private boolean flagged = false;
    private boolean admin = false;

    /**
     * Starts empty rather than null. fromJson replaces it only when the JSON has a "sessions"
     * object. It is not parceled, so a copy rebuilt from a Parcel always has an empty list.
     */
    private ArrayList<Session> sessions = new ArrayList<>();

    /**
     * Empty input, null, and the literal text "null" all clear the date; org.json's optString can
     * render a JSON null as that text. If parsing fails, the error is logged and the field keeps
     * its previous value.
     */
    private void parseDateAccountCreated(String dateString) {

        if (dateString == null || dateString.equals("") || dateString.equals("null")) {
            dateAccountCreated = null;
            return;
        }
        try {
            dateAccountCreated = Utilities.fileStampFormat.parse(dateString);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }
    }

    /**
     * Same rules as parseDateAccountCreated, applied to the last-trained date.
     */
    private void parseDateLastTrained(String dateString) {

        if (dateString == null || dateString.equals("") || dateString.equals("null")) {
            dateLastTrained = null;
            return;
        }
        try {
            dateLastTrained = Utilities.fileStampFormat.parse(dateString);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }
    }

    /**
     * Returns null only for null input. Absent keys fall back to the opt defaults: 0 for ints,
     * false for booleans, "" for strings, and NaN for doubles. For example, a missing
     * "average_score" leaves averageScore as NaN, not 0.
     */
    public static User fromJson(JSONObject userObject) {

        if (userObject == null) return null;

        User user = new User();
        user.setPk(userObject.optInt("pk"));
        // Goes through the setter, so a null username is stored as "" and surrounding whitespace
        // is trimmed.
        user.setUsername(userObject.optString("username"));
        user.setPrivate(userObject.optBoolean("private"));
        user.setProfilePicUrl(userObject.optString("profile_pic_url"));
        user.setDescription(userObject.optString("description"));
        user.setAverageScore(userObject.optDouble("average_score"));
        user.setSessionCount(userObject.optInt("session_count"));
        user.setShotCount(userObject.optInt("shot_count"));
        user.setWeeklyShotCount(userObject.optInt("weekly_shot_count"));
        user.setWeeklySessionCount(userObject.optInt("weekly_session_count"));
        user.setWeeklyAverageScore(userObject.optDouble("weekly_average_score"));
        user.setWeeklyBenchmarkScore(userObject.optDouble("weekly_benchmark_score"));
        user.setAdmin(userObject.optBoolean("admin"));

        // The dates are parsed by instance helpers, so this has to happen after the User exists; a
        // bad date string leaves that date null.
        user.parseDateAccountCreated(userObject.optString("date_account_created"));
        user.parseDateLastTrained(userObject.optString("date_last_trained"));

        // Sessions arrive as a JSON object keyed by session id, not as an array, so they are
        // walked through its key iterator.
        JSONObject sessionsObject = userObject.optJSONObject("sessions");
        if (sessionsObject != null) {
            ArrayList<Session> sessions = new ArrayList<>();
            Iterator<String> sessionIterator = sessionsObject.keys();
            while (sessionIterator.hasNext()) {
                String sessionKey = sessionIterator.next();
                JSONObject sessionObj = sessionsObject.optJSONObject(sessionKey);
                Logger.logDebug("User", "id: " + sessionKey + " session: " + sessionObj);
                if (sessionObj == null) continue;
                try {
                    // The gun type chooses which Session variant forGunType returns, and it is
                    // also written onto the session before fromJson reads the rest of the object.
                    int gunType = sessionObj.optInt("gun_type");
                    Session session = Session.forGunType(gunType);
                    session.gunType = gunType;
                    session.fromJson(sessionObj);
                    // Inserting at index 0 reverses the iteration order. Since JSONObject key
                    // order is not something to rely on, fetchProfile re-sorts the list by
                    // timestamp afterwards.
                    sessions.add(0, session);
                } catch (Exception e) {
                    Logger.logError("User", e + "", e);
                }
            }
            user.setSessions(sessions);
        }

        return user;
    }

    /**
     * A null array gives an empty list. Elements that are not objects come back from optJSONObject
     * as null, fromJson then returns null, and they are dropped.
     */
    static ArrayList<User> listFromJson(JSONArray usersObjectArray) {

        ArrayList<User> users = new ArrayList<>();
        if (usersObjectArray == null) return users;
        for (int i=0; i < usersObjectArray.length(); i++) {
            User user = fromJson(usersObjectArray.optJSONObject(i));
            if (user != null) users.add(user);
        }
        return users;
    }

    /**
     * Each result carries only pk, read from the "id" key, and username. Every other field keeps
     * its constructor default.
     */
    static void fetchIncomingRequests(final UserListCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        // If put throws, the error is logged and the request is still sent with whatever keys were
        // already added.
        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError("User", e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A false or missing success flag goes to onError with the server's "error" text,
                // which is "" when that key is absent.
                if (response.optBoolean("success")) {
                    JSONArray requestsJson = response.optJSONArray("incoming_requests");
                    // A missing array is treated as empty, so a successful response always reaches
                    // onSuccess, possibly with an empty list.
                    if (requestsJson == null) requestsJson = new JSONArray();
                    ArrayList<User> requests = new ArrayList<>();
                    for (int i=0; i < requestsJson.length(); i++) {
                        JSONObject userObject = requestsJson.optJSONObject(i);
                        if (userObject == null) continue;
                        User user = new User();
                        user.setPk(userObject.optInt("id"));
                        user.setUsername(userObject.optString("username"));
                        requests.add(user);
                    }
                    if (callback != null) callback.onSuccess(requests);
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        // The listener is assigned before post, so the response has a handler to reach.
        request.post("get-follow-requests", postData);
    }

    /**
     * Same flow as fetchIncomingRequests but reads the "followers" array. Each entry again fills
     * only pk (from "id") and username.
     */
    public static void fetchFollowers(final UserListCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError("User", e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    JSONArray requestsJson = response.optJSONArray("followers");
                    if (requestsJson == null) requestsJson = new JSONArray();
                    ArrayList<User> requests = new ArrayList<>();
                    for (int i=0; i < requestsJson.length(); i++) {
                        JSONObject userObject = requestsJson.optJSONObject(i);
                        if (userObject == null) continue;
                        User user = new User();
                        user.setPk(userObject.optInt("id"));
                        user.setUsername(userObject.optString("username"));
                        requests.add(user);
                    }
                    if (callback != null) callback.onSuccess(requests);
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("get-followers", postData);
    }

    /**
     * Unlike the other two list fetches, members sit inside a "following" object under "members"
     * and are fully parsed with fromJson. A missing object or array yields an empty list.
     */
    static void fetchFollowing(final UserListCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError("User", e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    JSONObject obj = response.optJSONObject("following");
                    if (obj == null) obj = new JSONObject();
                    JSONArray membersJson = obj.optJSONArray("members");
                    if (membersJson == null) membersJson = new JSONArray();
                    ArrayList<User> members = new ArrayList<>();
                    for (int i=0; i < membersJson.length(); i++) {
                        User user = User.fromJson(membersJson.optJSONObject(i));
                        if (user != null) members.add(user);
                    }
                    if (callback != null) callback.onSuccess(members);
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("get-following", postData);
    }

    /**
     * A null list gives an empty array. Each user goes through toJson, so sessions, dates and the
     * flagged state are not included.
     */
    static JSONArray toJsonArray(ArrayList<User> users) {

        JSONArray arr = new JSONArray();

        if (users == null) return arr;

        for (int i=0; i < users.size(); i++) {
            arr.put(users.get(i).toJson());
        }
        return arr;
    }

    /**
     * Matches are parsed with listFromJson, so they are full user objects, and entries that are
     * not objects are skipped.
     */
    public static void searchPeople(String searchTerm, final UserListCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
            postData.put("search_term", searchTerm);
        } catch (Exception e) {
            Logger.logError("User", e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    ArrayList<User> users = User.listFromJson(response.optJSONArray("matches"));
                    if (callback != null) callback.onSuccess(users);
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("search-people/", postData);
    }

    /**
     * Success here is a string message, not a boolean, and is matched against two exact texts.
     * "Your follow request is pending" gives onSuccess(false) and touches no local list.
     * "Success!" gives onSuccess(true). Any other value, including a missing key, goes to onError.
     */
    public void follow(final FollowCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
            postData.put("followee_pk", pk);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optString("success").equals("Your follow request is pending")) {
                    if (callback != null) callback.onSuccess(false);
                } else if (response.optString("success").equals("Success!")) {
                    // The returned user is added to SocialManager's following list and listeners
                    // are notified. If the response has no "user" object, the callback still
                    // reports true but the local list is left unchanged.
                    User user = User.fromJson(response.optJSONObject("user"));
                    if (user != null) {
                        SocialManager.getInstance().getFollowing().add(user);
                        SocialManager.getInstance().notifyFollowing();
                    }
                    if (callback != null) callback.onSuccess(true);
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("follow", postData);
    }

    public double getAverageScore() {
        return averageScore;
    }

    public Date getDateAccountCreated() {
        return dateAccountCreated;
    }

    public String getDescription() {
        return description;
    }

    public int getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public ArrayList<Session> getSessions() {
        return sessions;
    }

    public int getSessionCount() { return sessionCount; }
    public int getShotCount() { return shotCount; }

    public double getWeeklyAverageScore() {
        return weeklyAverageScore;
    }

    public double getWeeklyBenchmarkScore() {
        return weeklyBenchmarkScore;
    }

    /**
     * Prefers the benchmark score whenever it is positive. For example, a benchmark of 80.0
     * returns 80.0, while a benchmark of 0.0 with an average of 72.5 returns 72.5. A NaN benchmark
     * fails the comparison, so the average is returned.
     */
    public double getWeeklyScore() {
        if (weeklyBenchmarkScore > 0.0) return weeklyBenchmarkScore;
        else return weeklyAverageScore;
    }

    /**
     * The weekly session count, which Group.sumMemberPoints adds up for the group's sessions total.
     */
    public int getWeeklyPoints() {
        return weeklySessionCount;
    }

    public int getWeeklySessionCount() {
        return weeklySessionCount;
    }

    /**
     * Divides in float and widens to double, with no clamping. For example, 50 shots gives 0.25
     * and 300 shots gives 1.5.
     */
    public double getWeeklyProgress() {
        return weeklyShotCount / 200f;
    }

    public int getWeeklyShotCount() {
        return weeklyShotCount;
    }

    /**
     * Null, empty and the literal text "null" all count as having no picture. The last matches
     * what optString can produce for a JSON null.
     */
    public boolean hasProfilePic() {
        if (profilePicUrl == null) return false;
        return (profilePicUrl.length() != 0) && (!profilePicUrl.equals("null"));
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Delegates to removeFollower; both names perform the same request.
     */
    public void dropFollower(final ActionCallback callback) {
        removeFollower(callback);
    }

    /**
     * Sends this user's pk as follower_pk, removing this user from the current account's
     * followers.
     */
    public void removeFollower(final ActionCallback callback) {
        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
            postData.put("follower_pk", pk);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {

                    // Passes this same instance to SocialManager, not a newly parsed copy.
                    SocialManager.getInstance().removeFollower(User.this);

                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("remove-follower", postData);
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAverageScore(double averageScore) {
        this.averageScore = averageScore;
    }

    /**
     * Sends this user's pk as follower_pk to approve their request. On success, the user object
     * returned by the server, if present, is added to SocialManager's followers. The callback
     * fires either way.
     */
    public void acceptFollower(final ActionCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
            postData.put("follower_pk", pk);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {

                    User user = User.fromJson(response.optJSONObject("user"));
                    if (user != null) {
                        SocialManager.getInstance().addFollower(user);
                    }

                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("accept-follower", postData);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setDescription(String description) {
        if (description == null) description = "";
        this.description = description;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    /**
     * Null becomes "", and the value is then trimmed, so "  abc " is stored as "abc".
     */
    public void setUsername(String username) {
        if (username == null) username = "";
        this.username = username.trim();
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setPrivate(boolean privateAccount) {
        this.privateAccount = privateAccount;
    }

    /**
     * Stores the given list reference as-is. Null is accepted here, which would later break
     * getSessions callers that iterate or sort it.
     */
    public void setSessions(ArrayList<Session> sessions) {
        this.sessions = sessions;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setShotCount(int shotCount) {
        this.shotCount = shotCount;
    }

    public void setWeeklyAverageScore(double weeklyAverageScore) {
        this.weeklyAverageScore = weeklyAverageScore;
    }

    public void setWeeklyBenchmarkScore(double weeklyBenchmarkScore) {
        this.weeklyBenchmarkScore = weeklyBenchmarkScore;
    }

    public void setWeeklySessionCount(int weeklySessionCount) {
        this.weeklySessionCount = weeklySessionCount;
    }

    public void setWeeklyShotCount(int weeklyShotCount) {
        this.weeklyShotCount = weeklyShotCount;
    }

    public interface ActionCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface FollowCallback {
        void onSuccess(boolean isFollowing);
        void onError(String error);
    }

    public interface UserListCallback {
        void onSuccess(ArrayList<User> results);
        void onError(String error);
    }

    // Orders sessions newest first.
    public class SessionDateComparator implements Comparator<Session> {

        /**
         * Compares timestamps in milliseconds with explicit branches and no subtraction. For
         * example, 2000 against 1000 returns -1, so the 2000 session sorts first; equal times
         * return 0. This is an inner class, so it needs an enclosing User instance.
         */
        @Override
        public int compare(Session session1, Session session2) {
            if (session1.timeStamp.getTime() > session2.timeStamp.getTime()) return -1;
            if (session1.timeStamp.getTime() < session2.timeStamp.getTime()) return 1;
            return 0;
        }
    }

    /**
     * Asks the server for the full profile of this user's pk. Success is judged by the presence of
     * a "user" object, not by a success flag. The result is a one-element list.
     */
    public void fetchProfile(final UserListCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
            postData.put("requested_user_pk", pk);
        } catch (Exception e) {
            Logger.logError("User", e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject userObject = response.optJSONObject("user");
                if (userObject != null) {
                    User user = User.fromJson(userObject);
                    // Sorting is needed because fromJson's session order depends on JSON key
                    // iteration.
                    Collections.sort(user.getSessions(), new SessionDateComparator());
                    ArrayList<User> results = new ArrayList<>();
                    results.add(user);
                    if (callback != null) callback.onSuccess(results);
                } else {
                    // The raw response is only logged. The caller gets the generic api_error
                    // string, not any server message.
                    Logger.logDebug(tag, response.toString());
                    if (callback != null) callback.onError(Utilities.getStringResource(R.string.api_error));
                }
            }
        };
        request.post("get-other-user-profile", postData);
    }

    /**
     * Writes the same keys fromJson reads for the scalar fields, so those round-trip. Sessions,
     * dates and the flagged state are left out.
     */
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("pk", pk);
            obj.put("username", username);
            obj.put("private", privateAccount);
            obj.put("profile_pic_url", profilePicUrl);
            obj.put("description", description);
            obj.put("average_score", averageScore);
            obj.put("session_count", sessionCount);
            obj.put("shot_count", shotCount);
            obj.put("weekly_shot_count", weeklyShotCount);
            obj.put("weekly_session_count", weeklySessionCount);
            obj.put("weekly_average_score", weeklyAverageScore);
            obj.put("weekly_benchmark_score", weeklyBenchmarkScore);
            obj.put("admin", admin);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }

        return obj;
    }

    /**
     * Sends this user's pk as followee_pk. On success, this instance is removed from
     * SocialManager's following list.
     */
    public void unfollow(final ActionCallback callback) {

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback != null) callback.onError(Utilities.getStringResource(R.string.please_signin));
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("user_pk", account.getUserPk());
            postData.put("user_secret_key", account.getUserSecretKey());
            postData.put("followee_pk", pk);
        } catch (Exception e) {
            Logger.logError(tag, e + "", e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {

                    SocialManager.getInstance().removeFollowing(User.this);

                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onError(response.optString("error"));
                }
            }
        };
        request.post("unfollow", postData);
    }

    /**
     * Used by fromJson and the list fetches. Fields not set afterwards keep their declared
     * defaults.
     */
    public User() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor's read order exactly: five ints, three
        // strings, three flag bytes, three doubles, then two dates. Sessions and tag are not
        // written.
        out.writeInt(pk);
        out.writeInt(sessionCount);
        out.writeInt(shotCount);
        out.writeInt(weeklyShotCount);
        out.writeInt(weeklySessionCount);
        out.writeString(username);
        out.writeString(profilePicUrl);
        out.writeString(description);
        out.writeByte((byte) (privateAccount ? 1 : 0));
        out.writeByte((byte) (flagged ? 1 : 0));
        out.writeByte((byte) (admin ? 1 : 0));
        out.writeDouble(averageScore);
        out.writeDouble(weeklyBenchmarkScore);
        out.writeDouble(weeklyAverageScore);
        // Dates go in as Serializable values, so a null date is carried through as null.
        out.writeSerializable(dateAccountCreated);
        out.writeSerializable(dateLastTrained);
    }

    /**
     * Android uses this creator to rebuild parceled users; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side
     * corrupts every field after the change. Sessions stay as the empty default list.
     */
    private User(Parcel in) {
        pk = in.readInt();
        sessionCount = in.readInt();
        shotCount = in.readInt();
        weeklyShotCount = in.readInt();
        weeklySessionCount = in.readInt();
        username = in.readString();
        profilePicUrl = in.readString();
        description = in.readString();
        privateAccount = (in.readByte() != 0);
        flagged = (in.readByte() != 0);
        admin = (in.readByte() != 0);
        averageScore = in.readDouble();
        weeklyBenchmarkScore = in.readDouble();
        weeklyAverageScore = in.readDouble();
        dateAccountCreated = (Date) in.readSerializable();
        dateLastTrained = (Date) in.readSerializable();
    }
}
