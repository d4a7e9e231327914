/*
 * Holds the user's session filter: drill, search notes, handedness, fire type, gun type and
 * subuser. load reads each setting from SharedPreferences, with defaults meaning "all" (3 for
 * handedness, 99 for fire type), and each setter writes its value straight back to prefs.
 * buildQuery turns the settings into a SQL selection over the sessions table, starting with one
 * clause for the account. Subclasses supply refresh, which load, reset and setGunType call after
 * their changes.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.session.subuser.Subuser;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public abstract class SessionFilter {

    /**
     * Shared by all filters; -1 means unset. load prefers it over the stored FILTER_DRILL, and
     * setDrillId puts it back to -1.
     */
    public static int cachedDrillId = -1;

    protected int drillId;
    protected String notes;
    protected int handedness;
    protected int fireType;
    protected int gunType;
    protected String subuserGuid;
    protected Firearm scope;
    protected String tag = "Filter";

    public static SportFilter createDefault() {
        SportFilter sf = new SportFilter();
        sf.load();

        return sf;
    }

    public int getDrillId() {
        return drillId;
    }

    public int getFireType() {
        return fireType;
    }

    public Firearm getScope() {
        return scope;
    }

    public int getGunType() {
        return gunType;
    }

    public int getHandedness() {
        return handedness;
    }

    /**
     * Counts sessions by the search terms alone, with no account or other setting applied; each
     * space-separated term becomes one LIKE clause and joinAnd combines them.
     */
    public long countSessions() {
        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        ArrayList<String> notes = new ArrayList<>();

        // Splitting on single spaces turns a double space into an empty term, whose LIKE '%%'
        // matches any non-null notes.
        if (!this.notes.isEmpty()) {
            String[] terms = this.notes.split(" ");
            for (String term : terms) {
                String str = DatabaseUtils.sqlEscapeString(term);
                // sqlEscapeString wraps the term in single quotes and doubles any quote inside it,
                // so the contains check holds for every term. Taking off the outer pair keeps the
                // doubled quotes, e.g. o'clock becomes 'o''clock' and then o''clock, which fits
                // inside the '%...%' literal.
                if(str.contains("'"))
                    str = str.substring(1,str.length()-1);
                notes.add("notes LIKE '%" + str + "%'");
            }
        }

        String select = Utilities.joinAnd(notes);

        Log.i("trace",select);

        return DatabaseUtils.queryNumEntries(db,"sessions",select,null);
    }

    public String getNotes() {
        return notes;
    }

    /*
     * Returns a list of filter labels, such as:
     *
     * - "Live fire" (or "Dry fire" etc.)
     *
     * - "Right handed" or "Left handed"
     *
     * - The search notes
     *
     */
    protected ArrayList<String> getLabels(Context context) {
        ArrayList<String> labels = new ArrayList<String>();

        // Fire type 99 and any other value besides 1 to 3 add no label; likewise handedness 3 adds
        // none.
        switch (fireType) {
            case 1: labels.add(context.getString(R.string.live_fire)); break;
            case 2: labels.add(context.getString(R.string.dry_fire)); break;
            case 3: labels.add(context.getString(R.string.co2)); break;
        }

        switch (handedness) {
            case 1: labels.add(context.getString(R.string.right_handed)); break;
            case 2: labels.add(context.getString(R.string.left_handed)); break;
        }

        if (!notes.isEmpty()) {
            labels.add(notes);
        }

        return labels;
    }

    public Subuser getSubuser() {
        return SubuserManager.getInstance().findSubuser(subuserGuid);
    }

    /**
     * The first clause always limits rows to the account: guests see rows with no user_pk,
     * accounts still without a server user_pk match organization_id through a bound parameter, and
     * others match on user_pk. drillId and gunType add no clause here.
     */
    protected TagSelection buildQuery() {
        TagSelection selection = new TagSelection();

        Account account = Account.current();

        if (account.isGuest()) {
            // Guest mode, select sessions where user_pk is unassigned

            selection.all.add("(user_pk IS NULL or user_pk=0)");
        }
        else if (account.getUserPk() <= 0) {
            // No user_pk has been assigned yet, match by organization

            selection.all.add("organization_id=?");
            selection.selected.add(account.getUsername());
        }
        else {
            selection.all.add("user_pk=" + account.getUserPk());
        }

        // Handedness 1 selects right_handed=1; any other value except 3, such as 2, selects
        // right_handed=0.
        if (handedness != 3) {
            selection.all.add("right_handed=" + (handedness == 1 ? 1 : 0));
        }

        if (fireType != 99) {
            selection.all.add("fire_type=" + fireType);
        }

        if (!notes.isEmpty()) {
            String[] terms = notes.split(" ");
            for (String term : terms) {
                String str = DatabaseUtils.sqlEscapeString(term);
                if(str.contains("'"))
                    str = str.substring(1,str.length()-1);
                selection.all.add("notes LIKE '%" + str + "%'");
            }
        }

        // A subuser that is the account itself matches rows with no subuser; any other subuser
        // matches by its escaped name.
        Subuser subuser = SubuserManager.getInstance().findSubuser(subuserGuid);
        if (subuser != null) {
            if (subuser.isAccount()) {
                Logger.logDebug(tag, "subuser account");
                selection.all.add("subuser IS NULL");
            } else {
                Logger.logDebug(tag, "subuser: " + subuser.name);
                String s = DatabaseUtils.sqlEscapeString(subuser.name);
                selection.all.add("subuser=" + s);
            }
        }

        return selection;
    }

    protected void load() {
        SharedPreferences preferences = Prefs.getPreferences();

        // A cached drill id takes precedence over the stored one
        drillId = cachedDrillId;
        if (drillId == -1) {
            drillId = preferences.getInt("FILTER_DRILL", -1);
        }
        notes = preferences.getString("REVIEW_SEARCH_NOTE", "");
        handedness = preferences.getInt("FILTER_HANDEDNESS1", 3);
        fireType = preferences.getInt("FILTER_FIRE_TYPE1", 99);
        gunType = preferences.getInt("FILTER_GUN_TYPE1", 2);
        subuserGuid = preferences.getString("FILTER_SUBUSER_GUID", null);
        refresh();
    }

    public boolean hasFilters() {
        // The account clause is counted too, so only a size above 1 means a setting is active; for
        // example, a fire type alone gives 2 and returns true.
        int size = buildQuery().all.size();
        Logger.logDebug(tag, buildQuery().toString());

        // The account condition is always present
        return size > 1;
    }

    public void reset() {
        setDrillId(-1);
        setNotes("");
        setHandedness(3);
        // Passing false keeps the drill selection, since setDrillId(-1) has already cleared it
        // above.
        setFireType(99,false); // All
        setGunType(2);
        setSubuser(null);
        refresh();
    }

    public void setDrillId(int obj) {
        cachedDrillId = -1;
        drillId = obj;
        Prefs.putInt("FILTER_DRILL", obj);
    }

    /**
     * When resetFilters is true, the drill selection is cleared before the new fire type is
     * stored.
     */
    public void setFireType(int type, boolean resetFilters) {
        if (resetFilters) {
            setDrillId(-1);
        }
        fireType = type;

        Prefs.putInt("FILTER_FIRE_TYPE1", type);
    }

    public void setGunType(int m) {
        // Clears the drill when it doesn't fit the new gun type: 0 with a drill that isn't a
        // pistol drill, or 1 with one that isn't a rifle drill. Type 2 keeps any drill.
        Drill drill = Drill.findById(getDrillId());

        if (drill != null) {
            if (m == 0 && !drill.pistol) {
                setDrillId(-1);
            } else if (m == 1 && !drill.rifle) {
                setDrillId(-1);
            }
        }

        gunType = m;
        Prefs.putInt("FILTER_GUN_TYPE1", gunType);

        refresh();
    }

    public void setHandedness(int handedness) {
        this.handedness = handedness;

        Prefs.putInt("FILTER_HANDEDNESS1", handedness);
    }

    public void setNotes(String notes) {
        this.notes = notes;

        Prefs.putString("REVIEW_SEARCH_NOTE", notes);
    }

    public void setSubuser(Subuser subuser) {
        // Stores the subuser's name; buildQuery and describe look it up again through findSubuser.
        this.subuserGuid = (subuser == null) ? null : subuser.name;
        Prefs.putString("FILTER_SUBUSER_GUID", this.subuserGuid);
    }

    /**
     * Joins the labels with " / " and falls back to the "showing all sessions" text when there are
     * none. It then puts the subuser's display name in front, and the username in front of that
     * for a signed-in account, giving e.g. "user: subuser: Live fire / Right handed".
     */
    public String describe(Context context) {
        ArrayList<String> labels = getLabels(context);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.size(); ++i) {
            if (i > 0) {
                sb.append(" / ");
            }
            sb.append(labels.get(i));
        }
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.showing_all_sessions));
        }

        Subuser subuser = SubuserManager.getInstance().findSubuser(subuserGuid);
        if (subuser != null) {
            sb.insert(0, subuser.getDisplayName() + ": ");
        }

        Account account = Account.current();
        if (!account.isGuest()) {
            sb.insert(0, account.getUsername() + ": ");
        }

        return sb.toString();
    }

    protected abstract void refresh();
}
