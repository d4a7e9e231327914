/*
 * Holds the account's topic list and persists it as a JSON array in the topics_array preference.
 * The singleton starts from the saved array and at once asks the server for the current list. On
 * success that list replaces the saved one and is saved again. Topic.register and Topic.unregister
 * call addTopic and removeTopic after a server success, and leaving a group calls
 * removeGroupTopics.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicManager {

    private static String tag = "Topics";
    private static TopicManager instance;

    private ArrayList<Topic> topics = new ArrayList<>();

    /**
     * A null array gives an empty list, and entries that are not objects come back null from
     * fromJson and are skipped.
     */
    private static ArrayList<Topic> parseTopics(JSONArray a) {
        ArrayList<Topic> topics = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                Topic t = Topic.fromJson(a.optJSONObject(i));
                if (t != null) {
                    topics.add(t);
                }
            }
        }
        return topics;
    }

    /**
     * The cached list is usable at once. The server result arrives later, replaces it, and the
     * callback only logs.
     */
    public static TopicManager getInstance() {
        if (instance == null) {
            instance = new TopicManager();
            instance.topics = TopicManager.parseTopics(Prefs.getJsonArray("topics_array"));
            instance.fetchTopics(new Topic.TopicCallback() {
                @Override
                public void onSuccess() {
                    Logger.logDebug(tag, "Success getting topics");
                }

                @Override
                public void onError(String error) {
                    Logger.logDebug(tag, "Error getting topics");
                }
            });
        }
        return instance;
    }

    /**
     * Rewrites the whole array on each save rather than updating single entries.
     */
    private void saveTopics() {
        JSONArray a = new JSONArray();
        for (Topic t : topics) {
            a.put(t.toJson());
        }
        Prefs.putString("topics_array", a.toString());
    }

    /**
     * Topics already held by Topic.equals are ignored, so registering twice stores one entry.
     */
    public void addTopic(Topic topic) {
        if (hasTopic(topic)) {
            return;
        }
        topics.add(topic);
        saveTopics();
    }

    public boolean hasTopic(Topic topic) {
        return topics.contains(topic);
    }

    /**
     * Guests get the sign-in string and no request is sent. A success reply replaces the whole
     * list and saves it; a missing topics array yields an empty list.
     */
    public void fetchTopics(final Topic.TopicCallback callback) {
        Account account = Account.current();
        if (account.isGuest()) {
            if (callback  != null) {
                callback.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }

        JSONObject o = new JSONObject();
        try {
            o.put("user_pk", account.getUserPk());
            o.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError("Topic", "" + e, e);
        }

        ApiRequest r = new ApiRequest();
        r.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject j) {
                if (j.optBoolean("success")) {
                    topics = parseTopics(j.optJSONArray("topics"));
                    saveTopics();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(j.optString("error"));
                    }
                }
            }
        };
        r.post("get-topics", o);
    }

    /**
     * The index steps back after each remove so the element shifted into the freed slot is checked
     * too. Example: [G5, G5, X] with group 5 removes index 0 twice, then keeps X.
     */
    public void removeGroupTopics(Group g) {
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).isInGroup(g)) {
                topics.remove(i);
                i--;
            }
        }
    }

    /**
     * Removes the first entry equal by value and saves, even when nothing matched.
     */
    public void removeTopic(Topic topic) {
        topics.remove(topic);
        saveTopics();
    }

}
