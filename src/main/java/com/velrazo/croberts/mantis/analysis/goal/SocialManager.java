/*
 * Keeps the signed-in user's groups, following, followers and follow requests in memory, and
 * writes the first three to the SOCIAL_SPACE preference as one JSON object. Registered listeners
 * are told whenever one of these lists changes. getInstance rebuilds the singleton from that saved
 * object and starts a loop that pings for messages, with each poll scheduling the next one 60
 * seconds later. Pushed events arrive through handlePush and go either to the add handlers or to
 * the message path. Incoming messages are dropped when they echo the last sent text or repeat a
 * handled id, counted per group when unclaimed, and reported to the group listener. The refresh
 * methods replace whole lists with server results, then save and notify.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import android.os.Handler;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager {

    /**
     * Lazily created by getInstance and shared by every caller.
     */
    private static SocialManager instance;

    private String tag = "Social";
    /**
     * Wall-clock milliseconds of the last refresh that ran. It stays 0 until the first one, and
     * refresh reads 0 as the app having just opened.
     */
    private long lastRefreshTime;
    /**
     * Listener for the group currently on screen, if any. handleMessages asks it for the active
     * group, and it hears about each processed message plus a null after each batch.
     */
    private GroupSessionListener groupListener;
    private ArrayList<SocialListener> listeners = new ArrayList<>();
    private ArrayList<Group> groups = new ArrayList<>();
    private ArrayList<User> following = new ArrayList<>();
    private ArrayList<User> followers = new ArrayList<>();
    /**
     * Follow requests live only in memory because toJson does not write them, so after a restart
     * they are empty until refreshFollowRequests returns.
     */
    private ArrayList<User> followRequests = new ArrayList<>();

    /**
     * Ids of messages already handled. processMessage skips any id found here, so a message that
     * arrives both by poll and by push is handled once. The lookup is a linear scan of this list.
     */
    public ArrayList<Integer> processedMessageIds = new ArrayList<>();

    /**
     * A Handler built without a Looper binds to the looper of the thread that creates the manager,
     * so polls run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Raises the stored unread count for one group under the key GROUP_<pk>_MSG_COUNT inside the
     * message_counts preference object, capped at 9. Example: a missing key reads as 0 and becomes
     * 1, a stored 8 becomes 9, and a stored 9 stays 9.
     */
    private void incrementGroupMessageCount(int group_pk) {
        JSONObject messageCounts = Prefs.getJsonObject("message_counts");
        // When nothing has been saved yet, start from an empty object so the first count is still
        // written.
        if (messageCounts == null) {
            messageCounts = new JSONObject();
        }
        try {
            int currentCount = messageCounts.optInt("GROUP_" + group_pk + "_MSG_COUNT") + 1;
            if (currentCount > 9) {
                currentCount = 9;
            }
            messageCounts.put("GROUP_" + group_pk + "_MSG_COUNT", currentCount);
            Prefs.putString("message_counts", messageCounts.toString());
        } catch (JSONException e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    /**
     * Asks for new messages once. Success and error both schedule the next poll 60 seconds later,
     * so a failed ping does not end the loop.
     */
    private void pollMessages() {
        Message.ping(new Message.PingListener() {
            @Override
            public void onError(String error) {
                schedulePoll(60000);
            }

            @Override
            public void onMessages(ArrayList<Message> messages) {
                handleMessages(messages);
                schedulePoll(60000);
            }
        });
    }

    /**
     * Posts a single delayed poll. The loop keeps running only because each poll schedules the
     * next one.
     */
    private void schedulePoll(int delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                pollMessages();
            }
        }, delay);
    }

    /**
     * Adds a pushed follower unless the id is missing (optInt gives 0) or a follower with that pk
     * already exists. addFollower then notifies listeners.
     */
    private void handleAddFollower(JSONObject j) {
        Logger.logDebug(tag, "Push Follower" + j);
        if (j == null) {
            return;
        }
        User e = new User();
        e.setPk(j.optInt("id"));
        e.setUsername(j.optString("username"));

        if (e.getPk() == 0) {
            Logger.logDebug(tag, "Invalid user id");
            return;
        }

        User existing = findFollower(e.getPk());
        if (existing != null) {
            Logger.logDebug(tag, "User is already a follower");
            return;
        }

        Logger.logDebug(tag, "Adding Follower!");
        addFollower(e);
    }

    /**
     * Same checks as for followers, but against the in-memory follow request list.
     */
    private void handleAddFollowerRequest(JSONObject j) {
        Logger.logDebug(tag, "Push Follower Request");
        if (j == null) {
            return;
        }
        User e = new User();
        e.setPk(j.optInt("id"));
        e.setUsername(j.optString("username"));

        if (e.getPk() == 0) {
            Logger.logDebug(tag, "Invalid user id");
            return;
        }

        User existing = findFollowRequest(e.getPk());
        if (existing != null) {
            Logger.logDebug(tag, "Follower Request already exists");
            return;
        }

        Logger.logDebug(tag, "Adding follower Request!");
        addFollowRequest(e);
    }

    /**
     * Builds a group from the push JSON and adds it with notify set, which sorts and saves through
     * notifyGroups. An id of 0 or a pk already held is ignored.
     */
    private void handleAddGroup(JSONObject j) {
        Logger.logDebug(tag, "Push Group");
        if (j == null) {
            return;
        }
        Group e = Group.fromJson(j);
        if (e.getGroupPk() == 0) {
            Logger.logDebug(tag, "Invalid group id");
            return;
        }

        Group existing = findGroup(e.getGroupPk());
        if (existing != null) {
            Logger.logDebug(tag, "Group already added");
            return;
        }

        Logger.logDebug(tag, "Adding Group!");
        addGroup(e, true);
    }

    /**
     * Adds a pushed member to a known group. It returns unchanged when the pk is 0, the JSON is
     * null, the group is unknown, the user cannot be parsed or has pk 0, or the group already
     * holds the member. Otherwise listeners get onGroupUpdated for that one group.
     */
    private void handleAddMember(int group_pk, JSONObject j) {
        Logger.logDebug(tag, group_pk + ": Push Member " + j);
        if (group_pk == 0 || j == null) {
            return;
        }
        Group group = findGroup(group_pk);
        if (group == null) {
            Logger.logDebug(tag, "Group does not exists");
            return;
        }

        User u = User.fromJson(j);
        if (u == null) {
            Logger.logDebug(tag, "Invalid user data");
            return;
        }
        if (u.getPk() == 0) {
            Logger.logDebug(tag, "Invalid user id");
            return;
        }
        if (group.containsMember(u)) {
            Logger.logDebug(tag, "Group already contains this member");
            return;
        }

        Logger.logDebug(tag, "Added Member to group");
        group.getMembers().add(u);
        notifyGroupChanged(group);
    }

    private void notifyListeners() {
        for (SocialListener l : listeners) {
            l.onRefresh();
        }
    }

    /**
     * Sorts groups by case-insensitive name. It is called after each load, refresh and add, so
     * listeners receive the groups in that order.
     */
    private void sortGroups() {
        Collections.sort(groups, new GroupNameComparator());
    }

    /**
     * Builds the snapshot that save writes and fromJson reads back, without follow requests. If a
     * put throws, the partly filled object is still returned, so fewer keys get saved.
     */
    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("groups", Group.toJsonArray(groups));
            o.put("following", User.toJsonArray(following));
            o.put("followers", User.toJsonArray(followers));
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
        return o;
    }

    /**
     * Entry for messages that may notify: processMessage with notify set to true.
     */
    private void handleMessage(Message m) {
        processMessage(m, true);
    }

    /**
     * A message whose summary equals the text this client last sent counts as its own echo and is
     * dropped. lastSentText is cleared on every call, so only the very next message can match it.
     * The echo check runs before the id check, so an echo's id is never recorded.
     */
    private void processMessage(Message m, boolean notify) {
        if (Message.lastSentText != null && Message.lastSentText.equals(m.getSummary())) {
            Message.lastSentText = null;
            return;
        }

        Message.lastSentText = null;

        if (processedMessageIds.contains(m.getMessageId())) {
            return;
        }
        processedMessageIds.add(m.getMessageId());

        // Only unclaimed messages raise the group's unread count.
        if (m.isUnclaimed()) {
            incrementGroupMessageCount(m.getGroupPk());
        }

        // With notify false the id is still recorded, the count raised and the group listener
        // told, but the message stays out of the bundle.
        if (notify) {
            MessageBundle.getInstance().add(m);
        }

        if (groupListener != null) {
            groupListener.onMessageReceived(m);
        }
    }

    /**
     * Rebuilds a manager from the saved snapshot; a null object gives an empty manager. Groups are
     * sorted on load because the saved order is not relied on.
     */
    private static SocialManager fromJson(JSONObject o) {
        SocialManager socialManager = new SocialManager();

        if (o != null) {
            socialManager.groups = Group.listFromJson(o.optJSONArray("groups"));
            socialManager.sortGroups();
            socialManager.following = User.listFromJson(o.optJSONArray("following"));
            socialManager.followers = User.listFromJson(o.optJSONArray("followers"));
        }
        return socialManager;
    }

    /**
     * The first call loads state from the SOCIAL_SPACE preference and schedules the first poll 10
     * seconds out. Later calls return the same instance.
     */
    public static SocialManager getInstance() {
        if (instance == null) {
            instance = fromJson(Prefs.getJsonObject("SOCIAL_SPACE"));
            instance.schedulePoll(10000);
        }
        return instance;
    }

    /**
     * Handles one batch, from a poll or an addSession push. Listeners are refreshed and the group
     * listener gets null afterwards even when the batch is empty.
     */
    private void handleMessages(ArrayList<Message> messages) {
        if (messages.size() > 0) {
            Group activeGroup = null;
            if (groupListener != null) {
                activeGroup = groupListener.getActiveGroup();
            }

            // With an active group, that group's messages are first handled with notify set, and
            // the pk of each one's first session is remembered.
            if (activeGroup != null) {
                ArrayList<Integer> groupSessionPks = new ArrayList<>();
                for (Message m : messages) {
                    if (activeGroup.getGroupPk() == m.getGroupPk()) {
                        handleMessage(m);
                        if (m.getSessions().size() > 0) {
                            groupSessionPks.add(m.getSessions().get(0).pk);
                        }
                    }
                }

                // The second pass covers the whole batch. A message whose first session pk was
                // already seen is processed silently. Otherwise the pk is recorded, and only the
                // first such message may notify. Example: active group 5 and messages A (group 5,
                // session 1), B (group 7, session 1), C (group 7, session 2). A notifies in the
                // first pass and is then stopped by the id check. B shares session 1 and stays
                // silent. C brings session 2 and notifies.
                boolean reporterSet = false;
                for (Message m : messages) {
                    if (m.getSessions().size() > 0) {
                        Session s = m.getSessions().get(0);
                        if (groupSessionPks.contains(s.pk)) {
                            processMessage(m, false);
                            continue;
                        } else {
                            groupSessionPks.add(s.pk);
                        }
                    }

                    processMessage(m, !reporterSet);
                    reporterSet = true;
                }
            } else {
                // With no active group, only the first message of the batch may notify.
                for (int i = 0; i < messages.size(); i++) {
                    processMessage(messages.get(i), i == 0);
                }
            }
        }

        notifyListeners();

        if (groupListener != null) {
            // A null message marks the end of a batch for the group listener.
            groupListener.onMessageReceived(null);
        }
    }

    /**
     * True when any stored group has messaging enabled. It does not look at the group listener's
     * active group.
     */
    public boolean hasActiveGroup() {
        for (Group g : groups) {
            if (g.isMessagingEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each notify method calls listeners by index inside one try. An exception from a listener is
     * logged and skips the listeners after it, without reaching the caller.
     */
    public void notifyFollowRequests() {
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onFollowRequestsChanged(followRequests);
            }
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    /**
     * Flags are recomputed first so listeners see up-to-date follower flags.
     */
    public void notifyFollowers() {
        try {
            updateFollowerFlags();
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onFollowersChanged(followers);
            }
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    public void notifyFollowing() {
        try {
            updateFollowerFlags();
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onFollowingChanged(following);
            }
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    public void notifyGroupChanged(Group group) {
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onGroupUpdated(group);
            }
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    /**
     * This is the only notify method that also saves, so group adds and leaves are persisted
     * through it.
     */
    public void notifyGroups() {
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onGroupsChanged(groups);
            }
            save();
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    /**
     * Dispatches a push by type, with each payload field being a JSON string parsed here. Unknown
     * types are ignored. A missing field or a non-numeric group_pk throws into the catch, and that
     * push is dropped after logging.
     */
    public void handlePush(String type, Map<String, String> data) {
        try {
            if (type.equals("addFollower")) {
                JSONObject user = new JSONObject(data.get("user"));
                handleAddFollower(user);
            } else if (type.equals("addFollowerRequest")) {
                JSONObject user = new JSONObject(data.get("user"));
                handleAddFollowerRequest(user);
            } else if (type.equals("addMember")) {
                int group_pk = Integer.valueOf(data.get("group_pk"));
                JSONObject user = new JSONObject(data.get("user"));
                handleAddMember(group_pk, user);
            } else if (type.equals("addGroup")) {
                JSONObject group = new JSONObject(data.get("group"));
                handleAddGroup(group);
            } else if (type.equals("addMessage") || type.equals("addAnnouncement")) {
                Message message = Message.fromJson(new JSONObject(data.get("message")));
                // A single pushed message may always notify. notifyListeners then runs just as it
                // does after a batch.
                handleMessage(message);
                notifyListeners();
            } else if (type.equals("addSession")) {
                // A session push is turned into message JSON and handled as a batch, just like a
                // poll result.
                JSONObject messagesRaw = Message.buildJson(data);
                ArrayList<Message> messages = Message.parseMessages(messagesRaw);
                handleMessages(messages);
            }
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    /**
     * Replaces the follow requests with the server list without saving. On error the old list is
     * kept.
     */
    public void refreshFollowRequests() {
        User.fetchIncomingRequests(new User.UserListCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                followRequests = users;
                notifyFollowRequests();
            }

            @Override
            public void onError(String error) {}
        });
    }

    /**
     * Replaces followers with the server list, saves, then notifies, and the notify step
     * recomputes the flags.
     */
    public void refreshFollowers() {
        User.fetchFollowers(new User.UserListCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                followers = users;
                save();
                notifyFollowers();
            }

            @Override
            public void onError(String error) {}
        });
    }

    public void refreshFollowing() {
        User.fetchFollowing(new User.UserListCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                following = users;
                save();
                notifyFollowing();
            }

            @Override
            public void onError(String error) {}
        });
    }

    /**
     * Replaces and sorts the groups, then saves. notifyGroups saves again.
     */
    public void refreshGroups() {
        Group.fetchGroups(new Group.GroupListCallback() {
            @Override
            public void onSuccess(ArrayList<Group> groups_) {
                groups = groups_;
                sortGroups();
                save();
                notifyGroups();
            }

            @Override
            public void onError(String error) {}
        });
    }

    /**
     * Removes the first follower with a matching pk. The break right after remove keeps the
     * for-each from iterating a modified list. Save and notify run even when nothing matched.
     */
    public void removeFollower(User u) {
        for (User e : followers) {
            if (e.getPk() == u.getPk()) {
                followers.remove(e);
                break;
            }
        }
        save();
        notifyFollowers();
    }

    public void removeFollowing(User u) {
        for (User e : following) {
            if (e.getPk() == u.getPk()) {
                following.remove(e);
                break;
            }
        }
        Logger.logDebug(tag, "We now have " + following.size() + " following");
        save();
        notifyFollowing();
    }

    /**
     * Drops the group's topics from TopicManager, removes the group by pk with the same
     * break-after-remove rule, then saves and notifies.
     */
    public void leaveGroup(Group g) {
        TopicManager.getInstance().removeGroupTopics(g);
        for (Group gr : groups) {
            if (gr.getGroupPk() == g.getGroupPk()) {
                Logger.logDebug(tag, "Removing " + gr.getName());
                groups.remove(gr);
                break;
            }
        }
        save();
        notifyGroups();
    }

    public void removeListener(SocialListener l) {
        listeners.remove(l);
    }

    /**
     * Removes the user from the matching group's members locally, then saves and notifies. If that
     * user is the signed-in non-guest account, the whole group is left too. An unknown group pk
     * changes nothing.
     */
    public void updateGroupOwner(int group_pk, User user) {
        Group g = null;
        for (Group groupz : groups) {
            if (groupz.getGroupPk() == group_pk) {
                groupz.removeMemberLocally(user);
                g = groupz;
                break;
            }
        }

        if (g == null) {
            return;
        }

        save();
        notifyGroupChanged(g);

        Account account = Account.current();
        if (!Account.current().isGuest() && account.getUserPk() == user.getPk()) {
            leaveGroup(g);
        }
    }

    public void save() {
        Prefs.putString("SOCIAL_SPACE", toJson().toString());
    }

    /**
     * Flags each follower the user does not follow back; the set of following pks keeps this one
     * pass per list. Example: following {1, 2} and followers {2, 3} leave follower 2 unflagged and
     * flag follower 3.
     */
    public void updateFollowerFlags() {
        Set<Integer> following_pks = new HashSet<>();
        for (User e : following) {
            following_pks.add(e.getPk());
        }
        for (User e : followers) {
            e.setFlagged(!following_pks.contains(e.getPk()));
        }
    }

    public void setGroupListener(GroupSessionListener groupListener) {
        this.groupListener = groupListener;
    }

    public void addFollower(User e) {
        followers.add(e);
        notifyFollowers();
    }

    public void addFollowRequest(User e) {
        followRequests.add(e);
        notifyFollowRequests();
    }

    /**
     * With notify true, saving happens through notifyGroups. With false, the list is saved
     * directly and listeners are not told.
     */
    public void addGroup(Group g, boolean notify) {
        groups.add(g);
        sortGroups();

        if (notify) notifyGroups();
        else save();
    }

    public void addListener(SocialListener l) {
        listeners.add(l);
    }

    /**
     * Empties every list and saves an empty snapshot; listeners are not notified.
     */
    public void clear() {
        groups.clear();
        following.clear();
        followRequests.clear();
        followers.clear();
        save();
    }

    /**
     * Runs all four refreshes when forced, on the first call (lastRefreshTime is 0), or once more
     * than 1800000 ms (30 minutes) have passed. Example: with a last refresh at t, a call at
     * t+1800000 does nothing and one at t+1800001 refreshes. The timestamp is set before the
     * requests go out, so a failed request still counts as a refresh.
     */
    public void refresh(boolean force) {
        boolean shouldRefresh = false;
        if (force) {
            shouldRefresh = true;
        } else {
            if (lastRefreshTime == 0) {
                Logger.logDebug(tag, "App just opened. Refresh");
                shouldRefresh = true;
            } else if (System.currentTimeMillis() - lastRefreshTime > 1800000) {
                Logger.logDebug(tag, "It has been more than 30 minutes");
                shouldRefresh = true;
            }
        }

        if (shouldRefresh) {
            lastRefreshTime = System.currentTimeMillis();
            refreshFollowing();
            refreshGroups();
            refreshFollowRequests();
            refreshFollowers();
        }
    }

    /**
     * These getters return the live lists, so a caller's change alters the manager's state
     * directly.
     */
    public ArrayList<User> getFollowRequests() {
        return followRequests;
    }

    public User findFollower(int pk) {
        for (User e : followers) {
            if (e.getPk() == pk) {
                return e;
            }
        }
        return null;
    }

    public User findFollowRequest(int pk) {
        for (User e : followRequests) {
            if (e.getPk() == pk) {
                return e;
            }
        }
        return null;
    }

    public ArrayList<User> getFollowers() {
        return followers;
    }

    public ArrayList<User> getFollowing() {
        return following;
    }

    /**
     * Linear search by pk. A pk of 0 or less returns null without searching, and every miss is
     * logged.
     */
    public Group findGroup(int group_pk) {
        if (group_pk > 0) {
            for (Group g : groups) {
                if (g.getGroupPk() == group_pk) {
                    return g;
                }
            }
        }
        Logger.logDebug(tag, "Could not find group " + group_pk);
        return null;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    /**
     * Set through setGroupListener. It supplies the active group and receives each processed
     * message, plus null at the end of a batch.
     */
    public interface GroupSessionListener {
        Group getActiveGroup();
        void onMessageReceived(Message m);
    }

    /**
     * Callbacks for the list changes described above; onRefresh follows every message batch or
     * single pushed message.
     */
    public interface SocialListener {
        void onFollowRequestsChanged(ArrayList<User> requests);
        void onFollowersChanged(ArrayList<User> entities);
        void onFollowingChanged(ArrayList<User> entities);
        void onGroupsChanged(ArrayList<Group> groups);
        void onGroupUpdated(Group group);
        void onRefresh();
    }

    /**
     * Orders by lowercased names with compareTo and reduces the result to -1, 0 or 1. Example:
     * "alpha" against "Beta" compares "alpha" with "beta" and gives -1.
     */
    private class GroupNameComparator implements Comparator<Group> {

        @Override
        public int compare(Group g1, Group g2) {
            if (g1.getName().toLowerCase().compareTo(g2.getName().toLowerCase()) < 0) {
                return -1;
            }

            if (g1.getName().toLowerCase().compareTo(g2.getName().toLowerCase()) > 0) {
                return 1;
            }
            return 0;
        }
    }

}
