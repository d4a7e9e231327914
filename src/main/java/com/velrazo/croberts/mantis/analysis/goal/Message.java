/*
 * Models one chat message posted to a group, which may carry shooting sessions, and exchanges it
 * with the server. fromJson builds a message from one server message object, and parseMessages
 * spreads a single session across one message per entry of a msg_to_group map. ping, send, update
 * and delete work the same way: each returns early through its listener for a guest account or an
 * invalid id, then posts a JSON body with the account's pk and secret key and reports the response
 * through ActionListener or PingListener. ping and getLastMessageId share the persisted
 * "last_message_id" preference, so each ping asks only for messages after the last one saved.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    /**
     * Only delete and send log under this tag; the other logging calls pass the literal "Message".
     */
    private String logTag = "Message";

    private User user;
    private int groupPk;
    private int messageId;
    private String text;
    /**
     * Set from server seconds by setTimeStamp(long), or to the current time by send and
     * setTimeStamp(null); getAgeSeconds and isUnclaimed dereference it, so it must be set before
     * either is called.
     */
    private Date timeStamp;
    private Date timeUpdated;
    /**
     * Computed only inside setHighlighted and only for a signed-in account, so it stays false
     * until then.
     */
    private boolean sentByMe;
    private boolean edited;
    private boolean highlighted;
    private boolean visible = true;
    private boolean announcement;
    /**
     * Kept in ScoreComparator order by addSession, so index 0 is the session that getSummary
     * describes.
     */
    private ArrayList<Session> sessions = new ArrayList<>();

    /**
     * Written by send before the request completes, so it holds the text whether or not the send
     * succeeds.
     */
    public static String lastSentText;

    /**
     * Used by delete, send and update; onError receives either a local reason or the server's
     * "error" field, which is "" when absent.
     */
    public interface ActionListener {
        void onSuccess();
        void onError(String failReason);
    }

    public interface PingListener {
        void onMessages(ArrayList<Message> messages);
        void onError(String error);
    }


    /**
     * Persists under the same key that getLastMessageId reads; ping calls this with the first
     * message id of each response.
     */
    public static void saveLastMessageId(int messageId) {
        Prefs.putInt("last_message_id", messageId);
    }

    /**
     * Re-sorts the whole list on each add, so a session with pk 0 or less moves to the front ahead
     * of saved sessions.
     */
    public void addSession(Session session) {
        sessions.add(session);
        Collections.sort(sessions, new ScoreComparator());
    }

    /**
     * Returns null only for a null object; missing keys fall back to org.json defaults (0, "" or
     * false), and a time of 0 leaves timeStamp and timeUpdated null because the long setters
     * ignore values that are not positive.
     */
    public static Message fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        Message m = new Message();

        User u = new User();
        u.setPk(json.optInt("user_pk"));
        u.setUsername(json.optString("username"));
        u.setProfilePicUrl(json.optString("profile_pic"));

        m.setMessageId(json.optInt("pk"));
        m.setText(json.optString("text"));
        m.setGroupPk(json.optInt("group_pk"));
        m.setUser(u);
        m.setTimeStamp(json.optLong("time_stamp"));
        m.setTimeUpdated(json.optLong("time_updated"));
        m.setAnnouncement(json.optBoolean("announcement"));

        // Session.forGunType picks the session object from gun_type, and gunType is assigned
        // before fromJson reads the rest; a JSONException is logged and the message is still
        // returned without the session.
        JSONObject s = json.optJSONObject("session");
        if (s != null) {
            try {
                int gunType = s.optInt("gun_type");
                Session session = Session.forGunType(gunType);
                session.gunType = gunType;
                session.fromJson(s);

                m.addSession(session);
            } catch (JSONException e) {
                Logger.logError("Message", e + "", e);
            }
        }

        return m;
    }


    /**
     * Produces the two keys that parseMessages reads, each parsed from a JSON string in
     * pathParams; if the "session" string fails to parse, neither key is added and an empty object
     * is returned.
     */
    public static JSONObject buildJson(Map<String, String> pathParams) {
        JSONObject json = new JSONObject();

        try {
            json.put("session", new JSONObject(pathParams.get("session")));
            json.put("msg_to_group", new JSONObject(pathParams.get("msg_to_group")));
        } catch (Exception e) {
            Logger.logError("Message", e + "", e);
        }

        return json;
    }


    /**
     * Expects a "session" object plus a "msg_to_group" object whose keys are message ids and whose
     * values are group pks, e.g. {"17":3,"18":5} yields messages 17 and 18 when groups 3 and 5 are
     * known. All results share the same Session and User instances; keys must be numeric because
     * Integer.valueOf parses them.
     */
    public static ArrayList<Message> parseMessages(JSONObject json) {
        ArrayList<Message> messages = new ArrayList<>();

        JSONObject obj = json.optJSONObject("msg_to_group");
        if (obj != null) {

            Session s = null;
            Date timeStamp = null;
            User u = null;

            try {
                JSONObject scoreObj = json.optJSONObject("session");

                int gunType = scoreObj.optInt("gun_type");
                s = Session.forGunType(gunType);
                s.gunType = gunType;
                s.fromJson(scoreObj);

                // A positive top-level time_stamp is passed to Date.setTime unchanged; otherwise
                // the parsed session's own timeStamp is reused.
                long time = json.optLong("time_stamp");
                if (time > 0) {
                    Logger.logDebug("Message", "time_stamp: " + time);

                    timeStamp = new Date();
                    timeStamp.setTime(time);
                } else {
                    Logger.logDebug("Message", "session.time_stamp: " + s.timeStamp.getTime());
                    timeStamp = s.timeStamp;
                }

                // The sender comes from the session object, and its picture key is profile_pic_url
                // rather than the profile_pic key that fromJson reads.
                u = new User();
                u.setPk(scoreObj.optInt("user_pk"));
                u.setUsername(scoreObj.optString("username"));
                u.setProfilePicUrl(scoreObj.optString("profile_pic_url"));

            } catch (JSONException e) {
                Logger.logError("Message", e + "", e);
                s = null;
            }

            // s is null when session parsing threw, and then no messages are returned.
            if (s != null) {

                Iterator<String> it = obj.keys();
                while (it.hasNext()){
                    String key = it.next();

                    int groupPk = obj.optInt(key);

                    // Entries whose group SocialManager cannot find are dropped, and the result
                    // follows JSONObject key iteration order.
                    Group g = SocialManager.getInstance().findGroup(groupPk);
                    if (g != null) {
                        Message m = new Message();
                        m.setMessageId(Integer.valueOf(key));
                        m.setGroupPk(g.getGroupPk());
                        m.setUser(u);
                        m.setTimeStamp(timeStamp);
                        m.addSession(s);

                        messages.add(m);
                    }
                }
            } else {
                Logger.logDebug("Message", "Session is null");
            }
        } else {
            Logger.logDebug("Message", "msg_to_group is null");
        }

        return messages;
    }

    /**
     * Orders by pk, highest first. Sessions with pk 0 or less sort before all others and compare
     * equal to one another.
     */
    private class ScoreComparator implements Comparator<Session> {
        @Override
        public int compare(Session session1, Session session2) {
            // Worked case: pk 0 against pk 5 gives Boolean.compare(false, true) = -1, so the
            // unsaved session comes first; two sessions with pk 0 or less give 0.
            if (session1.pk <= 0 || session2.pk <= 0) {
                return Boolean.compare(session2.pk <= 0, session1.pk <= 0);
            } else if (session1.pk > session2.pk) {
                return -1;
            } else if (session1.pk < session2.pk) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns 0 when nothing is saved, in which case ping omits last_id and the server gets no
     * lower bound.
     */
    public static int getLastMessageId() {
        return Prefs.getInt("last_message_id", 0);
    }

    /**
     * The three guards run in order (foreground, active group, signed in), and the first one that
     * fails reports its reason and sends no request.
     */
    public static void ping(final PingListener listener) {

        if (!AppConfig.isForeground) {
            if (listener != null) {
                listener.onError("Ping disabled.  App is in the background");
            }
            return;
        }
        if (!SocialManager.getInstance().hasActiveGroup()) {
            if (listener != null) {
                listener.onError("Ping disabled.  Not in a group with messaging");
            }
            return;
        }
        Account acnt = Account.current();
        if (acnt.isGuest()){
            if (listener != null) {
                listener.onError("Ping disabled.  Not logged in");
            }
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("user_pk", acnt.getUserPk());
            body.put("user_secret_key", acnt.getUserSecretKey());

            body.put("V2", true);

            //Only ask for messages after the last saved id.
            int lastId = getLastMessageId();
            if (lastId > 0) {
                // A saved id of 41 sends last_id 42.
                body.put("last_id", lastId+1);
            }
        } catch (Exception e) {
            Logger.logError("Message", e+"", e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject json) {

                // A missing "success" field reads as false and goes to onError. On success, null
                // array entries are skipped, and only the first parsed message's id is saved, so
                // the saved value depends on the order the server returns.
                boolean success = json.optBoolean("success");
                if (success) {
                    ArrayList<Message> messages = new ArrayList<>();

                    JSONArray array = json.optJSONArray("messages");
                    if (array != null) {
                        boolean lastIdSet = false;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            Message m = Message.fromJson(obj);
                            if (m != null) {
                                messages.add(m);

                                //Save the id of the first message received
                                if (!lastIdSet) {
                                    Message.saveLastMessageId(m.getMessageId());
                                    lastIdSet = true;
                                }
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onMessages(messages);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(json.optString("error"));
                    }
                }
            }
        };
        req.post("ping-messages", body);
    }

    public Message() {}

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The value is in seconds and is scaled to milliseconds, e.g. 90 becomes 90000 ms; zero or
     * negative values leave the field unchanged.
     */
    public void setTimeStamp(long timeStamp) {
        if (timeStamp > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeStamp * 1000L);

            this.timeStamp = c.getTime();
        }
    }

    /**
     * A null argument stamps the message with the current time instead of clearing it.
     */
    public void setTimeStamp(Date timeStamp) {
        if (timeStamp == null) {
            this.timeStamp = Calendar.getInstance().getTime();
        } else {
            this.timeStamp = timeStamp;
        }
    }

    /**
     * Same seconds-to-milliseconds scaling as setTimeStamp(long); non-positive input keeps the
     * previous value.
     */
    public void setTimeUpdated(long timeUpdated) {
        if (timeUpdated > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeUpdated * 1000L);

            setTimeUpdated(c.getTime());
        }
    }

    public void setTimeUpdated(Date timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    /**
     * Also recomputes sentByMe by comparing the account pk with the sender's pk, so user must be
     * set when the account is signed in.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;

        Account acnt = Account.current();
        if (!acnt.isGuest()){
            sentByMe = acnt.getUserPk() == user.getPk();
        }
    }

    public void setGroupPk(int groupPk) {
        this.groupPk = groupPk;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public Date getTimeUpdated() {
        return timeUpdated;
    }

    public int getGroupPk() {
        return groupPk;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * Integer division truncates, so 59999 ms gives 59; a timestamp in the future gives a negative
     * age.
     */
    public long getAgeSeconds() {
        Date d = Calendar.getInstance().getTime ();
        return ((d.getTime() - timeStamp.getTime()) / 1000);
    }

    public ArrayList<Session> getSessions() {
        return sessions;
    }

    /**
     * Shot counts are summed by fireType (1, 2, 3 to the live, dry and CO2 labels), and sessions
     * of any other type add no shots but still count toward the average. Worked example: scores
     * 80, 85 and 90.5 total 255.5, 255.5 / 3 * 100 = 8516.67, which rounds to 8517 and gives
     * 85.17. The output is each non-zero shot group with a bullet, then the plural session count,
     * a bullet, the average and its label.
     */
    public String getSessionsSummary(Context context) {
        int count = sessions.size();

        double average = 0.0;
        double total = 0.0;
        int liveShots = 0;
        int dryShots = 0;
        int co2Shots = 0;
        for (Session s : sessions) {
            if (s.fireType == 1) {
                liveShots += s.getShotCount();
            } else if (s.fireType == 2) {
                dryShots += s.getShotCount();
            } else if (s.fireType == 3) {
                co2Shots += s.getShotCount();
            }
            total += s.averageScore;
        }

        //Average score rounded to two decimals
        if (count > 0) {
            average = Math.round(total / count * 100.0) / 100.0;
        }

        String summary = "";
        if (liveShots > 0) {
            summary = liveShots + " " + context.getString(R.string.live) + " \u2022 ";
        }
        if (dryShots > 0) {
            summary = summary + dryShots + " " + context.getString(R.string.dry) + " \u2022 ";
        }
        if (co2Shots > 0) {
            summary = summary + co2Shots + " " + context.getString(R.string.co2) + " \u2022 ";
        }

        if (count == 1) {
            context.getString(R.string.session);
        } else {
            context.getString(R.string.sessions);
        }

        String avgScoreLabel = context.getString(R.string.average_score);
        return summary + context.getResources().getQuantityString(R.plurals.new_session, count, count)
                + " \u2022 " + average + " " + avgScoreLabel;
    }

    /**
     * Reads the shared DataController context. With no sessions it returns the plain text;
     * otherwise it describes only the first session in sorted order, with the average formatted to
     * one decimal in Locale.US, e.g. 87.75 prints as 87.8. An unknown fireType leaves a single
     * space before the shots label.
     */
    public String getSummary() {
        Context context = DataController.getInstance().context;

        if (sessions.size() == 0) {
            return text;
        } else {
            Session s = sessions.get(0);

            String shotsLabel = context.getString(R.string.shots);
            String avgScoreLabel = context.getString(R.string.average_score);

            String fireType = " ";
            if (s.fireType == 3){
                fireType += context.getString(R.string.co2) + " ";
            } else if (s.fireType == 2){
                fireType += context.getString(R.string.dry) + " ";
            } else if (s.fireType == 1){
                fireType += context.getString(R.string.live)+ " ";
            }

            return s.drillName + " \u2022 " + s.getShotCount() + fireType + shotsLabel
                    + " \u2022 " + String.format(Locale.US, "%.1f", s.averageScore)
                    + " " + avgScoreLabel;
        }
    }

    public User getUser() {
        return user;
    }

    public boolean isAnnouncement() {
        return announcement;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Ids of 0 or less are rejected locally; the request body names both the group and the message
     * pk.
     */
    public void delete(final ActionListener listener) {

        if (messageId <= 0) {
            if (listener != null) {
                listener.onError("This message cannot be deleted");
            }
            return;
        }

        Account acnt = Account.current();
        if (acnt.isGuest()){
            if (listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("user_pk", acnt.getUserPk());
            body.put("user_secret_key", acnt.getUserSecretKey());
            body.put("group_pk", groupPk);
            body.put("pk", messageId);
        } catch (Exception e) {
            Logger.logError("Message", e+"", e);
        }
        Logger.logDebug(logTag, "group_pk: " + groupPk + ", pk: " + messageId);

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject json) {

                boolean success = json.optBoolean("success");
                if (success) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(json.optString("error"));
                    }
                }
            }
        };
        req.post("remove-message", body);
    }

    /**
     * The sender and timestamp are set locally before posting. On success, the server's returned
     * message supplies the new pk, which is recorded in SocialManager.processedMessageIds. Nothing
     * checks for an existing id, so calling this again posts another message.
     */
    public void send(final ActionListener listener) {

        Account acnt = Account.current();
        if (acnt.isGuest()){
            if (listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }

        this.user = acnt.toUserModel();
        timeStamp = Calendar.getInstance().getTime();

        JSONObject body = new JSONObject();
        try {
            body.put("group_pk", groupPk);
            body.put("user_pk", acnt.getUserPk());
            body.put("user_secret_key", acnt.getUserSecretKey());
            body.put("text", text);
            body.put("announcement", announcement);
        } catch (Exception e) {
            Logger.logError("Message", e + "", e);
        }

        //Keep a copy of the last sent text.
        lastSentText = text;

        //Send
        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject json) {

                boolean success = json.optBoolean("success");
                if (success) {
                    Message m = Message.fromJson(json.optJSONObject("message"));
                    if (m != null) {
                        setMessageId(m.getMessageId());
                        SocialManager.getInstance().processedMessageIds.add(getMessageId());
                        Logger.logDebug(logTag, "Sent! " + getMessageId());
                    }

                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(json.optString("error"));
                    }
                }
            }
        };
        req.post("send-message", body);
    }

    public void setAnnouncement(boolean announcement) {
        this.announcement = announcement;
    }

    /**
     * On success, text is replaced by the returned message's getSummary(), which is that message's
     * text when it carries no session, and timeUpdated is copied from it.
     */
    public void update(final ActionListener listener) {

        if (messageId <= 0) {
            if (listener != null) {
                listener.onError("This message cannot be updated");
            }
            return;
        }

        Account acnt = Account.current();
        if (acnt.isGuest()){
            if (listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("pk", messageId);
            // user_pk comes from the message's sender, not from the account, so user must be set
            // before this is called.
            body.put("user_pk", user.getPk());
            body.put("user_secret_key", acnt.getUserSecretKey());
            body.put("text", text);
        } catch (Exception e) {
            Logger.logError("Message", e + "", e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject json) {

                boolean success = json.optBoolean("success");
                if (success) {
                    Message msg = Message.fromJson(json.optJSONObject("message"));
                    if (msg != null) {
                        setText(msg.getSummary());
                        setTimeUpdated(msg.getTimeUpdated());
                    }

                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(json.optString("error"));
                    }
                }
            }
        };
        req.post("update-message", body);
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isSentByMe() {
        return sentByMe;
    }

    /**
     * The checks run in order, so a message with sessions returns false before timeStamp or user
     * is read; 86400 seconds is one day.
     */
    public boolean isUnclaimed() {
        if (sessions.size() > 0) {
            return false;
        }

        //If its older than a day, its not eligible
        if (getAgeSeconds() > 86400) {
            return false;
        }

        //Otherwise,
        //the sender must not be the current user
        return Account.current().getUserPk() != user.getPk();
    }

    /**
     * Equality is by messageId alone, so ArrayList.remove and contains (as used by MessageBundle)
     * match any message with the same id, including any two unsent messages with id 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof Message)) return false;

        Message m2 = (Message)obj;
        return m2.getMessageId() == getMessageId();
    }
}
