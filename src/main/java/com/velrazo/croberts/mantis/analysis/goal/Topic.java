/*
 * Represents a subscription of the signed-in account to one object, identified by object type,
 * object id and reason. register and unregister post the account's pk and secret key along with
 * these three fields. Only a success reply adds the topic to TopicManager or removes it from
 * there, and the callback runs after that. Guests get the sign-in message through the callback and
 * no request is sent. toJson and fromJson share the same three keys, which is how TopicManager
 * stores its list.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import org.json.JSONObject;

public class Topic {

    private String objectType;
    private int objectId;
    private String reason;
    private String tag = "Topic";

    public Topic(String objectType, int objectId, String reason) {
        this.objectType = objectType;
        this.objectId = objectId;
        this.reason = reason;
    }

    public Topic() {}

    /**
     * Missing keys become an empty string or 0 through the opt getters. A null object gives null,
     * which parseTopics skips.
     */
    public static Topic fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }

        Topic e = new Topic();
        e.setObjectType(j.optString("object_type"));
        e.setObjectId(j.optInt("object_id"));
        e.setReason(j.optString("reason"));
        return e;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getReason() {
        return reason;
    }

    /**
     * A topic belongs to a group only when its type is exactly GROUP and its id equals that
     * group's pk.
     */
    public boolean isInGroup(Group group) {
        return (objectType.equals("GROUP") && objectId == group.getGroupPk());
    }

    /**
     * Equality by value on id, type and reason is what lets TopicManager's contains and remove
     * find a topic built separately from the stored one.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof Topic)) {
            return false;
        }

        Topic topic = (Topic) o;
        return (topic.getObjectId() == getObjectId() && topic.getObjectType().equals(getObjectType()) && topic.getReason().equals(getReason()));
    }

    public void register(final TopicCallback callback) {
        Account account = Account.current();
        // Guests are refused before any request, with the sign-in string passed to the callback
        // when one is given.
        if (account.isGuest()) {
            if (callback  != null) {
                callback.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }

        // If building the body throws, the error is logged and the request is still posted with
        // the fields added so far.
        JSONObject o = new JSONObject();
        try {
            o.put("user_pk", account.getUserPk());
            o.put("user_secret_key", account.getUserSecretKey());
            o.put("object_type", objectType);
            o.put("object_id", objectId);
            o.put("reason", reason);
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }

        ApiRequest r = new ApiRequest();
        r.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject j) {
                // Local state changes only on a success flag. Any other reply passes the server's
                // error text to the callback.
                if (j.optBoolean("success")) {
                    // Adds this instance to the manager, where addTopic skips it if an equal topic
                    // is already stored.
                    TopicManager.getInstance().addTopic(Topic.this);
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
        r.post("register-topic", o);
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public JSONObject toJson() {
        JSONObject e = new JSONObject();
        try {
            e.put("object_type", objectType);
            e.put("object_id", objectId);
            e.put("reason", reason);
        } catch (Exception ee) {
            Logger.logError(tag, "" + ee, ee);
        }
        return e;
    }

    /**
     * Mirrors register against unregister-topic. On success the manager removes the topic by value
     * equality, so a fresh Topic with the same three fields works.
     */
    public void unregister(final TopicCallback callback) {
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
            o.put("object_type", objectType);
            o.put("object_id", objectId);
            o.put("reason", reason);
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }

        ApiRequest r = new ApiRequest();
        r.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject j) {
                if (j.optBoolean("success")) {
                    TopicManager.getInstance().removeTopic(Topic.this);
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
        r.post("unregister-topic", o);
    }

    /**
     * Both callbacks are optional; every call site in register, unregister and fetchTopics checks
     * for null first.
     */
    public interface TopicCallback {
        void onSuccess();
        void onError(String error);
    }
}
