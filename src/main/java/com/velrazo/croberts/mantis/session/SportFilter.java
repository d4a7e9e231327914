/*
 * Adds an optional sport filter on top of SessionFilter, stored in preferences under
 * "FILTER_SPORT", with -1 standing for no sport. The sport appears both as a label and as a
 * "sport=N" condition that every matching session must meet.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;

import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.ArrayList;

public class SportFilter extends SessionFilter {

    private Integer sport;

    @Override
    protected ArrayList<String> getLabels(Context context) {
        ArrayList<String> labels = super.getLabels(context);
        if (sport != null) {
            // The label comes from ShotgunSession's name resource for this sport number, so the
            // number must be one it knows.
            labels.add(context.getString(ShotgunSession.getNameResId(sport)));
        }
        return labels;
    }

    @Override
    protected TagSelection buildQuery() {
        TagSelection query = super.buildQuery();
        if (sport != null) {
            query.all.add("sport=" + sport);
        }
        return query;
    }

    @Override
    protected void load() {
        super.load();
        // load always sets gunType to 3, which overrides whatever super.load restored.
        gunType = 3;
        sport = Prefs.getInt("FILTER_SPORT", -1);
        if (sport < 0) {
            sport = null;
        }
    }

    @Override
    protected void refresh() {

    }

    @Override
    public void reset() {
        super.reset();
        setSport(null);
    }

    public Integer getSport() {
        return sport;
    }

    public void setSport(Integer sport) {
        this.sport = sport;
        // Saving on every set keeps preferences in step with the field, so the next load restores
        // it, and null is saved as -1.
        Prefs.putInt("FILTER_SPORT", this.sport == null ? -1 : this.sport);
    }
}
