/*
 * Models one user group: its settings, members, pending join requests, optional goal and a locally
 * cached message list. It converts to and from server JSON and Android Parcels. Its actions post
 * the current account's pk and secret key to server endpoints and report back through
 * ActionCallback, GroupListCallback or JoinCallback. Each of these actions stops with a sign-in
 * error for guest accounts before building a request. Incoming messages pass through addMessage,
 * which drops repeated ids, tracks the lowest id for paging and folds session messages from the
 * same user and day into one entry.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a group of users
 */

public class Group implements Parcelable {
    /**
     * Rebuilds a Group through the private Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    /**
     * Stays null unless setGoal is called; fromJson sets it from the same top-level JSON that
     * holds the group fields.
     */
    private Goal goal;
    /**
     * Only "open" or "closed" once set through setPrivacy; anything else falls back to "open".
     */
    private String privacy = "open";
    private String visibility = "visible";
    private int groupPk;
    private String name;
    /**
     * Shared by reference with callers of getMembers and setMembers, so changes made outside also
     * change this group.
     */
    private ArrayList<User> members;
    private ArrayList<User> pendingRequests;
    private boolean admin = false;
    private boolean messagingEnabled = false;
    private String sortBy = "SHOTS"; // Default to SHOT order
    /**
     * Usually ordered by message id, largest first, except entries without a positive id, which
     * addMessage puts at the front without sorting.
     */
    private ArrayList<Message> messages;
    /**
     * Holds every positive message id addMessage has accepted, including ids merged into another
     * entry or later removed with removeMessageAt, so such an id returns -2 if it is added again.
     */
    private HashSet<Integer> seenMessageIds;
    /**
     * Cleared by fetchMessages when a page holds fewer than 30 messages, or when a paging call
     * adds nothing new.
     */
    private boolean hasMore;
    /**
     * Set false by each fetchMessages request. In this class only setCanFetch sets it back to
     * true, so a caller must do that before the next fetch that is not forced.
     */
    private boolean canFetch;
    /**
     * Lowest positive message id seen so far, or -1 before any; fetchMessages sends it as the
     * paging cursor.
     */
    private int lastMessageId;
    private String logTag = "Group";

    public Group() {
        this.members = new ArrayList<>();
        this.pendingRequests = new ArrayList<>();
        this.messages = new ArrayList<>();
        this.seenMessageIds = new HashSet<>();
        this.goal = null;
        this.hasMore = true;
        this.canFetch = true;
        this.lastMessageId = -1;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Goal, sort order, messaging flag
     * and messages are not parcelled, so they start at their defaults after a round trip.
     */
    private Group(Parcel in) {
        super();
        groupPk = in.readInt();
        name = in.readString();
        privacy = in.readString();
        visibility = in.readString();
        admin = in.readByte() != 0;
        members = new ArrayList<>();
        pendingRequests = new ArrayList<>();
        messages = new ArrayList<>();
        seenMessageIds = new HashSet<>();
        goal = null;
        hasMore = true;
        canFetch = true;
        lastMessageId = -1;
        in.readTypedList(members, User.CREATOR);
        in.readTypedList(pendingRequests, User.CREATOR);
    }

    /**
     * A null list gives an empty JSON array rather than null.
     */
    static JSONArray toJsonArray(ArrayList<Group> groups) {
        JSONArray groupList = new JSONArray();
        if(groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                groupList.put(groups.get(i).toJson());
            }
        }

        return groupList;
    }

    /**
     * Writes keys that fromJson reads back. Any exception is logged and the object is returned
     * with whatever keys were written before it.
     */
    private JSONObject toJson() {
        JSONObject group = new JSONObject();
        try {
            JSONObject settings = new JSONObject();
            settings.put("privacy", privacy);
            settings.put("visibility", visibility);
            group.put("pk", groupPk);
            group.put("name", name);
            group.put("members", User.toJsonArray(members));
            group.put("admin", admin);
            group.put("settings", settings);
            group.put("sort_by", sortBy);
            group.put("messaging_enabled", messagingEnabled);
            // The goal's fields sit beside the group's, where fromJson reads them.
            if(this.goal != null) {
                group.put("goal_name", goal.getGoalName());
                group.put("goal_average", goal.getTarget());
                group.put("goal_shots", goal.getShotTarget());
            }
            // Only the pk and username of each pending user are stored, which is all fromJson
            // reads back for them.
            JSONArray pendingRequests = new JSONArray();
            for(int i = 0; i < this.pendingRequests.size(); i++) {
                User pending = this.pendingRequests.get(i);
                JSONObject pendingJson = new JSONObject();
                pendingJson.put("pk", pending.getPk());
                pendingJson.put("username", pending.getUsername());
                pendingRequests.put(pendingJson);
            }
            group.put("pending_member_requests", pendingRequests);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        return group;
    }

    /**
     * Returns null for null input. Missing keys fall back to optInt 0, optBoolean false and
     * optString "", and the setters map "" to the defaults "SHOTS", "open" and "visible".
     */
    static Group fromJson(JSONObject json) {
        if(json == null) {
            return null;
        }
        Group group = new Group();
        group.setGoal(Goal.fromJson(json));
        group.setGroupPk(json.optInt("pk"));
        group.setSortBy(json.optString("sort_by"));
        group.setName(json.optString("name"));
        group.setMembers(User.listFromJson(json.optJSONArray("members")));
        group.setAdmin(json.optBoolean("admin"));
        group.setMessagingEnabled(json.optBoolean("messaging_enabled"));
        // Without a settings object, privacy and visibility keep the constructor defaults.
        JSONObject settings = json.optJSONObject("settings");
        if(settings != null) {
            group.setPrivacy(settings.optString("privacy"));
            group.setVisibility(settings.optString("visibility"));
        }
        JSONArray pendingRequests = json.optJSONArray("pending_member_requests");
        if(pendingRequests == null) {
            pendingRequests = new JSONArray();
        }
        for(int i = 0; i < pendingRequests.length(); i++) {
            JSONObject userJson = pendingRequests.optJSONObject(i);
            if(userJson != null) {
                User user = new User();
                user.setPk(userJson.optInt("pk"));
                user.setUsername(userJson.optString("username"));
                // optInt gives 0 when "pk" is missing or not a number, so such entries are left
                // out of the pending list.
                if(user.getPk() != 0) {
                    group.addPendingRequest(user);
                }
            }
        }
        return group;
    }

    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than the input
     * array.
     */
    static ArrayList<Group> listFromJson(JSONArray listJson) {
        ArrayList<Group> groups = new ArrayList<>();
        if(listJson != null) {
            for (int i = 0; i < listJson.length(); i++) {
                JSONObject groupJson = listJson.optJSONObject(i);
                if(groupJson != null) {
                    groups.add(fromJson(groupJson));
                }
            }
        }

        return groups;
    }

    /**
     * Passes the response's "groups" array to the listener without checking a success flag; a
     * missing array yields an empty list through listFromJson.
     */
    static void fetchGroups(final GroupListCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            Logger.logError("Group", "" + e, e);
        }
        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onSuccess(listFromJson(response.optJSONArray("groups")));
                }
            }
        };
        req.post("get-groups/", request);
    }

    /**
     * Unlike fetchGroups, this checks the "success" flag and reports the server's "error" text
     * when it is false.
     */
    public static void searchGroups(String search, final GroupListCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("search_term", search);
        } catch (Exception e) {
            Logger.logError("Group", "" + e, e);
        }
        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
               if(response.optBoolean("success")) {
                   if(listener != null) {
                       listener.onSuccess(listFromJson(response.optJSONArray("matches")));
                   }
               } else {
                   if(listener != null) {
                       listener.onError(response.optString("error"));
                   }
               }
            }
        };
        req.post("search-groups/", request);
    }

    /**
     * Recursively scans from offset for an entry the incoming message can join. Entries with no
     * sessions and entries by another user are skipped. A match needs the same user and calendar
     * day, no later session-less entry with a larger id, and fewer than 25 sessions. Example with
     * ids largest first: [A 90 plain, B 80 user 7 today, C 70 plain]. An incoming id 85 from user
     * 7 today skips A and returns 1. An incoming id 95 returns null at A, because checkOpen is
     * true only at the first step.
     */
    private Integer findMergeIndex(int offset, Message message, boolean checkOpen) {
        if(offset < messages.size()) {
            Message current = messages.get(offset);
            if(this.messages.get(offset).getSessions().size() == 0) {
                if(checkOpen) {
                    if(message.getMessageId() > current.getMessageId()) {
                        return null;
                    }
                }
                return findMergeIndex(offset+1, message, false);
            } else if(message.getUser().getPk() != current.getUser().getPk()) {
                return findMergeIndex(offset+1, message, false);
            } else {
                // Both dates are read in the device's default time zone, so "same day" means the
                // same local year and day of year.
                Calendar onDay = Calendar.getInstance();
                Calendar checkDay = Calendar.getInstance();
                onDay.setTime(current.getTimeStamp());
                checkDay.setTime(message.getTimeStamp());
                if(onDay.get(Calendar.YEAR) == checkDay.get(Calendar.YEAR) && onDay.get(Calendar.DAY_OF_YEAR) == checkDay.get(Calendar.DAY_OF_YEAR)) {
                    // The nearest session-less entry after offset, searched through to the end of
                    // the list.
                    Message nextEmpty = findEmptyMessageFrom(offset+1);
                    // With ids largest first, a plain entry listed after this one but with a
                    // larger id than the incoming message means the incoming message belongs below
                    // that entry, so the search moves on.
                    if((nextEmpty != null && nextEmpty.getMessageId() > message.getMessageId())) {
                        return findMergeIndex(offset+1, message, false);
                    }
                    // Caps one merged entry at 25 sessions; a full entry is passed over and the
                    // search continues.
                    if(current.getSessions().size() >= 25) {
                        return findMergeIndex(offset+1, message, false);
                    }
                    return offset;
                } else {
                    return findMergeIndex(offset+1, message, false);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry from offset onward with an empty session list, or null if there is
     * none.
     */
    private Message findEmptyMessageFrom(int offset) {
        if(offset < this.messages.size()) {
            Message current = messages.get(offset);
            if(current.getSessions().size() == 0) {
                return current;
            }
            return findEmptyMessageFrom(offset+1);
        }
        return null;
    }

    private void addPendingRequest(User user) {
        this.pendingRequests.add(user);
    }

    /**
     * Uses TimestampComparator, which orders by message id and not by time stamp.
     */
    public void sortMessages() {
        Collections.sort(this.messages, new TimestampComparator());
    }

    public void markAllRead() {
        for(Message msg : this.messages) {
            msg.setVisible(true);
        }
    }

    /**
     * The name is sent only when it is 5 to 50 characters long; otherwise the key is left out.
     * Goal fields are sent only when a goal is set.
     */
    public void editGroup(final ActionCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
            request.put("privacy", this.privacy);
            request.put("visibility", this.visibility);
            request.put("sort_by", this.sortBy);
            if(this.goal != null) {
                request.put("goal_name", this.goal.getGoalName());
                request.put("goal_average", this.goal.getTarget());
                request.put("goal_shots", this.goal.getShotTarget());
            }
            if((this.name.length() >= 5) && (this.name.length() <= 50)) {
                request.put("name", this.name);
            }
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("edit-group/", request);
    }

    /**
     * Matches by pk only, so a different User object with the same pk counts as a member.
     */
    public boolean containsMember(User user) {
        for(User u : this.members) {
            if(u.getPk() == user.getPk()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the name length (5 to 50) locally before any request. Only the name and privacy are
     * sent. On success the group built from the response's "group" object is registered with
     * SocialManager.
     */
    public void createGroup(final ActionCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        if(this.name == null || this.name.length() < 5) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.group_error_short_name));
            }
            return;
        } else if(this.name.length() > 50) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.group_error_long_name));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("name", this.name);
            request.put("privacy", this.privacy);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    Group group = Group.fromJson(response.optJSONObject("group"));
                    SocialManager.getInstance().addGroup(group, false);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("create-group/", request);
    }

    /**
     * Refuses locally whenever the cached member list has more than one user, so only a one-member
     * group reaches the server.
     */
    public void deleteGroup(final ActionCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        if(this.members.size() > 1) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.ask_us_to_delete_group));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    // On success the group is dropped through the same SocialManager call that
                    // leaveGroup uses.
                    SocialManager.getInstance().leaveGroup(Group.this);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("delete-group/", request);
    }

    /**
     * With more=true it asks for the page after lastMessageId; otherwise it asks without a cursor.
     * A paging call returns quietly when hasMore is false, and a call without force returns
     * quietly when canFetch is false. Neither case calls the listener.
     */
    public void fetchMessages(boolean more, boolean force, final ActionCallback listener) {
        if(more && !this.hasMore) {
            Logger.logDebug(logTag, "There are no more messages");
            return;
        }
        if(!force && !this.canFetch) {
            Logger.logDebug(logTag, "Fetch too soon");
            return;
        }
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
            // Before any message has a positive id, lastMessageId is -1 and no cursor is sent even
            // when paging.
            if(more && this.lastMessageId != -1) {
                request.put("message_id", this.lastMessageId);
            }
        } catch (JSONException err) {
            Logger.logError(logTag, "" + err, err);
        }
        // Cleared before posting, so further unforced calls are refused until setCanFetch(true).
        this.canFetch = false;
        Logger.logDebug(logTag, "Get More!");
        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
                public void onResponse(JSONObject response) {
                    if (response.optBoolean("success")) {
                        JSONArray messages = response.optJSONArray("messages");
                        if (messages != null) {
                            Logger.logDebug(logTag, "I fetched " + messages.length() + " messages");
                            // A page shorter than 30 ends paging; for example 12 returned messages
                            // set hasMore to false.
                            if (messages.length() < 30) {
                                Group.this.hasMore = false;
                            }
                            boolean addedNew = false;
                            for (int i = 0; i < messages.length(); i++) {
                                Message message = Message.fromJson(messages.optJSONObject(i));
                                // Messages the list already contains are skipped; addMessage also
                                // returns -2 for ids it has seen, so either check stops repeats.
                                if (message != null && !Group.this.messages.contains(message)) {
                                    Group.this.addMessage(message);
                                    addedNew = true;
                                }
                            }
                            if(!addedNew && more) {
                                Group.this.hasMore = false; // This is a case where we tried to paginate and didn't get anything new back
                            }
                            // Sorted once after the whole batch, though addMessage also sorts
                            // after each positive-id message.
                            Group.this.sortMessages();
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(response.optString("error"));
                        }
                    }
                }
        };
        req.post("get-messages", request);

    }

    /**
     * Reads the per-group counter from the stored "message_counts" JSON; for group pk 12 the key
     * is "GROUP_12_MSG_COUNT". A missing store or key gives 0.
     */
    public int getUnreadCount() {
        JSONObject counts = Prefs.getJsonObject("message_counts");
        if(counts != null) {
            String key = "GROUP_" + this.groupPk + "_MSG_COUNT";
            int count = counts.optInt(key);
            return count;
        }
        return 0;
    }

    /**
     * Averages only over members with a positive weekly score. Example: scores 4, 0 and 8 give 12
     * / 2 = 6. With no such member it returns 0 rather than dividing by zero.
     */
    public double getAverageScore() {
        double points = 0;
        int usersWithPoints = 0;
        for(User user : this.members) {
            double memberPoints = user.getWeeklyScore();
            if(memberPoints > 0) {
                usersWithPoints++;
                points += memberPoints;
            }
        }
        if(usersWithPoints > 0) {
            return points / usersWithPoints;
        }
        return 0;
    }

    public Goal getGoal() {
        return this.goal;
    }

    public int getGroupPk() {
        return groupPk;
    }

    /**
     * Returns the first member with the pk, or null if none matches.
     */
    public User findMember(int userPk) {
        for(User user : this.members) {
            if(user.getPk() == userPk) {
                return user;
            }
        }
        return null;
    }

    public ArrayList<User> getMembers() {
        return this.members;
    }

    /**
     * Out-of-range offsets, negative ones included, return null rather than throwing.
     */
    public Message getMessage(int offset) {
        if(offset >= 0 && offset < this.messages.size()) {
            return this.messages.get(offset);
        }
        return null;
    }

    public int getMessageCount() {
        return this.messages.size();
    }

    public String getName() {
        return name;
    }

    /**
     * Same result as lookupMessageIndex; -1 when the message is not in the list.
     */
    public int indexOfMessage(Message message) {
        return this.messages.indexOf(message);
    }

    public String getPrivacy() {
        return this.privacy;
    }

    public ArrayList<User> getPendingRequests() {
        return this.pendingRequests;
    }

    public String getSortBy() {
        return this.sortBy;
    }

    /**
     * Sums weekly points over all members, including those with zero.
     */
    public int sumMemberPoints() {
        int points = 0;
        for(User user : this.members) {
            points += user.getWeeklyPoints();
        }
        return points;
    }

    public int sumMemberShots() {
        int shots = 0;
        for(User user : this.members) {
            shots += user.getWeeklyShotCount();
        }
        return shots;
    }

    public String getVisibility() {
        return this.visibility;
    }

    public boolean hasMoreMessages() {
        return this.hasMore;
    }

    public int lookupMessageIndex(Message message) {
        return this.messages.indexOf(message);
    }

    /**
     * Returns -2 for an id already seen, the index of the entry it merged into, or -1 when it was
     * stored as its own entry. Ids of 0 or less skip the id checks and are put at the front of the
     * list. Example: adding ids 50, 40 and 60 in turn moves lastMessageId to 50, then 40, and
     * leaves it at 40.
     */
    public int addMessage(Message message) {
        if(message.getMessageId() > 0) {
            if(this.seenMessageIds.contains(message.getMessageId())) {
                return -2;
            }
            this.seenMessageIds.add(message.getMessageId());
            if(this.lastMessageId == -1 || message.getMessageId() < this.lastMessageId) {
                this.lastMessageId = message.getMessageId();
            }
        }
        // Only messages that carry sessions are tried for merging; plain messages always get their
        // own entry.
        if(message.getSessions().size() > 0) {
            Integer mergeIndex = findMergeIndex(0, message, true);
            if (mergeIndex != null) {
                Message mergeInto = this.messages.get(mergeIndex);
                // Only the incoming message's first session is moved into the existing entry,
                // which is then re-sorted by MessageOrderComparator.
                mergeInto.getSessions().add(message.getSessions().get(0));
                Collections.sort(mergeInto.getSessions(), new MessageOrderComparator());
                // The merged entry takes the larger of the two ids, so ordering by id still places
                // it by its newest session.
                if(message.getMessageId() > mergeInto.getMessageId()) {
                    mergeInto.setMessageId(message.getMessageId());
                }
                return mergeIndex;
            }
        }
        if(message.getMessageId() > 0) {
            this.messages.add(message);
            try {
                Collections.sort(this.messages, new TimestampComparator());
            } catch (java.util.ConcurrentModificationException cme) {
                Logger.logError(logTag, "" + cme, cme);
            }
        } else {
            this.messages.add(0, message);
        }
        return -1;
    }

    /**
     * Sends the user's own admin flag with the request. Locally, the member list only grows when
     * the server reports a fresh add.
     */
    public void addMember(final User user, final ActionCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
            request.put("user_to_add_pk", user.getPk());
            request.put("admin", user.isAdmin());
            request.put("V2", true);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                // Read as a string so both a boolean true and the text "already a member" can be
                // checked. Only "true" adds the returned user; "already a member" still counts as
                // success but changes nothing.
                String success = response.optString("success");
                if (success.equals("already a member") || success.equals("true")) {
                    if (success.equals("true")) {
                        User added = User.fromJson(response.optJSONObject("user"));
                        if(added != null) {
                            members.add(added);
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("add-to-group/", request);
    }

    public boolean isAdmin() {
        return this.admin;
    }

    public boolean isMessagingEnabled() {
        return this.messagingEnabled;
    }

    /**
     * Same as addMember.
     */
    public void addUser(final User user, final ActionCallback listener) {
        addMember(user, listener);
    }

    /**
     * A "success" of "pending" reports onResult(false), meaning the join awaits approval. "true"
     * reports onResult(true) after the group from the response is subscribed to topics and
     * registered with SocialManager. Any other value reports the server's error.
     */
    public void joinGroup(final JoinCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
            request.put("V2", true);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (response.optString("success").equals("pending")) {
                    if(listener != null) {
                        listener.onResult(false);
                    }
                } else if (response.optString("success").equals("true")) {
                    JSONObject groupObj = response.optJSONObject("group");
                    Group group = fromJson(groupObj);
                    // Topic subscriptions follow the "enabled_messages" and
                    // "enabled_announcements" flags of the returned group object, and are skipped
                    // when that object is missing.
                    if(groupObj != null) {
                        if (groupObj.optBoolean("enabled_messages")) {
                            TopicManager.getInstance().addTopic(new Topic("GROUP", group.getGroupPk(), "MESSAGE"));
                        }
                        if (groupObj.optBoolean("enabled_announcements")) {
                            TopicManager.getInstance().addTopic(new Topic("GROUP", group.getGroupPk(), "ANNOUNCEMENT"));
                        }
                    }
                    if(group != null) {
                        SocialManager.getInstance().addGroup(group, false);
                    }
                    if(listener != null) {
                        listener.onResult(true);
                    }
                } else {
                    if(listener != null){
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("join-group/", request);
    }

    /**
     * Admins get extra checks first. A one-member group is deleted instead of left. A multi-member
     * group needs at least two admins among its members, which includes this user, or the request
     * is refused.
     */
    public void leaveGroup(final ActionCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        if(this.isAdmin()) {
            if (this.members.size() == 1) { // The last user in this group
                Logger.logDebug(logTag, "I am the last member. We should delete this instead");
                deleteGroup(listener);
                return;
            } else {
                boolean hasOtherAdmin = hasOtherAdmin();
                if(!hasOtherAdmin) {
                    Logger.logDebug(logTag, "I am the only admin. STOP THIS!");
                    if(listener != null) {
                        listener.onError(Utilities.getStringResource(R.string.error_admin_leave));
                    }
                    return;
                }
            }
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    SocialManager.getInstance().leaveGroup(Group.this);
                    if(listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if(listener != null){
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("leave-group/", request);
    }

    /**
     * When not leaving and the group has one member, this deletes the group instead. Removing an
     * admin needs at least two admins in the member list. On success
     * SocialManager.updateGroupOwner is called with this group's pk and the removed user.
     */
    public void removeMember(final User user, boolean leaving, final ActionCallback listener) {
        Account account = Account.current();
        if(account.isGuest()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.please_signin));
            }
            return;
        }
        if(!leaving && this.members.size() == 1) { // Are we deleting ourselves and are the last one?
            deleteGroup(listener);
            return;
        }
        if(user.isAdmin() && !this.hasOtherAdmin()) {
            if(listener != null) {
                listener.onError(Utilities.getStringResource(R.string.make_another_admin));
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("user_pk", account.getUserPk());
            request.put("user_secret_key", account.getUserSecretKey());
            request.put("group_pk", this.groupPk);
            request.put("user_to_delete_pk", user.getPk());
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }
        Logger.logDebug(logTag, "Removing " + user.getUsername() + " from " + getName());
        ApiRequest req = new ApiRequest();
        req.listener = new ServerRequest.ResponseListener() {
            public void onResponse(JSONObject response) {
                if (response.optBoolean("success")) {
                    SocialManager.getInstance().updateGroupOwner(Group.this.groupPk, user);
                    if(listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if(listener != null) {
                        listener.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("delete-from-group/", request);
    }

    /**
     * Removes only the first member whose pk matches. Returning right after the remove keeps the
     * for-each loop from advancing over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public void removeMemberLocally(User user) {
        for(User member : this.members) {
            if(member.getPk() == user.getPk()) {
                this.members.remove(member);
                return;
            }
        }
    }

    /**
     * No range check: an invalid offset throws IndexOutOfBoundsException. The removed message's id
     * stays in seenMessageIds.
     */
    public void removeMessageAt(int offset) {
        this.messages.remove(offset);
    }

    /**
     * Writes 0 under this group's key in "message_counts", starting a new store if there was none,
     * and then drops this group's bundled messages. If the put fails, neither the save nor the
     * bundle removal happens.
     */
    public void clearUnreadCount() {
        JSONObject counts = Prefs.getJsonObject("message_counts");
        if(counts == null) {
            counts = new JSONObject();
        }
        String key = "GROUP_" + this.groupPk + "_MSG_COUNT";
        try {
            counts.put(key, 0);
            Logger.logDebug(logTag, "Setting count to 0 for " + this.groupPk);
            Prefs.putString("message_counts", counts.toString());
            MessageBundle.getInstance().removeMessagesFrom(this.groupPk);
        } catch (JSONException err) {
            Logger.logError(logTag, "" + err, err);
        }
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setCanFetch(boolean canFetch) {
        this.canFetch = canFetch;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public void setGroupPk(int groupPk) {
        this.groupPk = groupPk;
    }

    /**
     * True only when no unforced fetch is pending and the last page did not end paging.
     */
    public boolean canFetchMore() {
        return this.canFetch && this.hasMore;
    }

    /**
     * Stores the given list itself, not a copy; fromJson passes the list built by
     * User.listFromJson.
     */
    public void setMembers(ArrayList<User> members) {
        this.members = members;
    }

    public void setMessagingEnabled(boolean enabled) {
        this.messagingEnabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor; adding a field means changing both in
     * the same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(groupPk);
        out.writeString(name);
        out.writeString(privacy);
        out.writeString(visibility);
        out.writeByte((byte) (admin ? 1 : 0));
        out.writeTypedList(members);
        out.writeTypedList(pendingRequests);
    }

    /**
     * Must not be null. Only "open" and "closed" are kept; fromJson's "" for a missing key becomes
     * "open".
     */
    public void setPrivacy(String privacy) {
        if(privacy.equals("open") || privacy.equals("closed")) {
            this.privacy = privacy;
        } else {
            this.privacy = "open";
        }
    }

    /**
     * Null or empty input becomes "SHOTS"; any other text is stored as given, without checking it.
     */
    public void setSortBy(String sortBy) {
        if(sortBy == null || sortBy.equals("")) {
            this.sortBy = "SHOTS";
        } else {
            this.sortBy = sortBy;
        }
    }

    /**
     * True when at least two members have the admin flag, counting any caller who is an admin.
     * Example: admins A and B give true at B; only A gives false.
     */
    public boolean hasOtherAdmin() {
        int admins = 0;
        for(User user : this.members) {
            if(user.isAdmin()) {
                admins++;
                if(admins > 1) {
                    return true;
                }
            }
        }
        return admins > 1;
    }

    /**
     * Must not be null. Only "hidden" and "visible" are kept; anything else becomes "visible".
     */
    public void setVisibility(String visibility) {
        if(visibility.equals("hidden") || visibility.equals("visible")) {
            this.visibility = visibility;
        } else {
            this.visibility = "visible";
        }
    }

    /**
     * Receives the result of edit, create, delete, add, leave, remove and message-fetch actions.
     */
    public interface ActionCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface GroupListCallback {
        void onSuccess(ArrayList<Group> groups);
        void onError(String error);
    }

    /**
     * Orders by message id, larger ids first. Equal ids compare as 0, so the stable
     * Collections.sort keeps their current order.
     */
    private class TimestampComparator implements java.util.Comparator<Message> {
        public int compare(Message msg1, Message msg2) {
            if(msg1.getMessageId() > msg2.getMessageId()) {
                return -1;
            } else if(msg1.getMessageId() < msg2.getMessageId()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * A session whose pk is 0 or less sorts ahead of any session with a positive pk. All other
     * sessions sort by pk, larger first.
     */
    private class MessageOrderComparator implements java.util.Comparator<Session> {
        public int compare(Session session1, Session session2) {
            // Two non-positive pks compare equal, so the stable sort keeps such sessions in their
            // current order.
            if(session1.pk <= 0 && session2.pk <= 0) {
                return 0;
            }
            if(session1.pk <= 0) {
                return -1;
            }
            if(session2.pk <= 0) {
                return 1;
            }
            if(session1.pk > session2.pk) {
                return -1;
            } else if(session1.pk < session2.pk) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * onResult(false) means the join request is pending; onResult(true) means the group was joined
     * and registered locally.
     */
    public interface JoinCallback {
        void onResult(boolean joined);
        void onError(String error);
    }
}
