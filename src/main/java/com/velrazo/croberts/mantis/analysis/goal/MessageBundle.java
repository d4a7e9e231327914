/*
 * Gathers incoming messages into one batched notification, through a shared instance from
 * getInstance. add drops messages older than 12 seconds and those sent by the current account, and
 * starts a clock on the first accepted one. shouldNotify waits until five minutes after that clock
 * and until no recording or scoring is active. The remaining queries then describe the batch, and
 * clear or removing every pending message stops the clock.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessageBundle {

    private static MessageBundle instance;
    private String logTag = "MessageBundle";

    private ArrayList<Message> pending = new ArrayList<>();

    /**
     * Set on the first accepted add after a reset; later adds leave it alone, so the wait counts
     * from the oldest message in the batch.
     */
    private Calendar since;

    public static MessageBundle getInstance() {
        if (instance == null) {
            instance = new MessageBundle();
        }

        return instance;
    }

    public MessageBundle(){}

    /**
     * Copies only the pending references, not since, so the copy's shouldNotify stays false until
     * an add starts its clock.
     */
    public MessageBundle(MessageBundle other) {
        for (Message m : other.pending) {
            pending.add(m);
        }
    }

    public void add(Message m) {

        Date date = Calendar.getInstance().getTime();
        long diff = date.getTime() - m.getTimeStamp().getTime();

        //Don't notify for anything older than 12 seconds
        long duration = 1200;
        // 1200 * 10 = 12000 ms, so a message stamped 15000 ms ago is dropped; the message's
        // timeStamp must be non-null.
        if ((diff) > duration * 10) {
            return;
        }

        Account acnt = Account.current();
        User u = m.getUser();
        if (u != null) {
            //Don't notify messages from myself
            if (acnt.getUserPk() == u.getPk()) {
                return;
            }
        }

        if (since == null) {
            since = Calendar.getInstance();
        }

        pending.add(m);
    }

    public boolean shouldNotify() {
        try {
            //There are messages to notify on
            if (pending.size() == 0) {
                return false;
            }

            //The clock has not been started
            if (since == null) {
                return false;
            }

            //Get the current time
            Calendar now = Calendar.getInstance();
            if (now == null) {
                return false;
            }

            //Get the difference in time
            long diff = now.getTimeInMillis() - since.getTimeInMillis();
            // diff is now in seconds and is compared with 300 s, which is five minutes.
            diff /= 1000;
            long duration = 300;
            if (diff < duration) {
                return false;
            }

            //Not recording a session
            if (DataController.getInstance().recording) {
                return false;
            }

            //Not in the middle of scoring a string
            Session currentSession = DataController.getInstance().session;
            // Notifies only when there is no current session or it has no shots yet.
            return currentSession == null || currentSession.getShots().size() <= 0;
        } catch (Exception e){}

        return false;
    }

    public void clear() {
        since = null;
        pending.clear();
    }

    public Message get(int index) {
        return pending.get(index);
    }

    /**
     * Messages that carry sessions count as sessions and the rest as messages; either plural part
     * is omitted when its count is zero, and an empty batch gives "".
     */
    public String buildSummary(Context context) {
        StringBuilder sb = new StringBuilder();

        int numMessages = 0;
        int numSessions = 0;
        for (Message m : pending) {
            if (m.getSessions().size() > 0) {
                numSessions++;
            } else {
                numMessages++;
            }
        }

        if (numMessages > 0) {
            sb.append(context.getResources().getQuantityString(R.plurals.new_message, numMessages, numMessages));
        }
        if (numSessions > 0) {
            if (sb.length() > 0){
                sb.append(" \u2022 ");
            }
            sb.append(context.getResources().getQuantityString(R.plurals.new_session, numSessions, numSessions));
        }

        return sb.toString();
    }

    /**
     * Lists group names without duplicates, comma-separated in pending order, skipping groups
     * SocialManager cannot find.
     */
    public String senderNames() {

        StringBuilder sb = new StringBuilder();

        ArrayList<Integer> visitedGroups = new ArrayList<>();

        for (Message m : pending) {
            if (visitedGroups.contains(m.getGroupPk())) {
                continue;
            }

            Group g = SocialManager.getInstance().findGroup(m.getGroupPk());
            if (g == null) {
                continue;
            }

            visitedGroups.add(m.getGroupPk());

            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(g.getName());
        }

        return sb.toString();
    }

    /**
     * Returns the pending index (usable with get) of the first session message whose group is
     * known, or -1 if there is none; indexOfMessage does the same for messages without sessions.
     */
    public int indexOfSession() {
        int count = 0;
        for (Message m : pending) {
            if (m.getSessions().size() > 0) {
                Group g = SocialManager.getInstance().findGroup(m.getGroupPk());
                if (g != null) {
                    return count;
                }
            }

            count++;
        }
        return -1;
    }

    public int indexOfMessage() {
        Logger.logDebug(logTag, "messages size " + pending.size());

        int count = 0;
        for (Message m : pending) {
            if (m.getSessions().size() == 0) {
                Group g = SocialManager.getInstance().findGroup(m.getGroupPk());
                if (g != null) {
                    return count;
                }
            }

            count++;
        }
        return -1;
    }

    public void removeMessagesFrom(int groupPk) {
        try {

            for (int i=0;i<pending.size();i++) {
                Message m = pending.get(i);
                if (groupPk == m.getGroupPk()) {
                    pending.remove(m);
                    // Steps back because the removal shifts later items left; remove(m) uses
                    // Message.equals and so drops the first entry with the same message id.
                    i--;
                }
            }
        } catch (Exception e) {
            Logger.logError(logTag, e + "", e);
        }

        if (pending.size() == 0) {
            since = null;
        }
    }

    public int size() {
        return pending.size();
    }
}
