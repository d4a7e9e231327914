/*
 * Pairs a sport code with its display-name resource. getAll builds a fresh list each call with six
 * entries in fixed display order. It omits code 3, which ShotgunSession can still name.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class SportType {
    private int nameResId;
    private int sportCode = 2;

    public SportType(int nameId, int sport) {
        this.nameResId = nameId;
        this.sportCode = sport;
    }

    public static ArrayList<SportType> getAll() {
        ArrayList<SportType> types = new ArrayList();
        types.add(new SportType(R.string.open_train_premount, 2));
        types.add(new SportType(R.string.open_train_lowgun, 5));
        types.add(new SportType(R.string.american_trap, 4));
        types.add(new SportType(R.string.international_trap, 1));
        types.add(new SportType(R.string.international_skeet, 0));
        types.add(new SportType(R.string.handicap, 6));
        return types;
    }

    public int getSportCode() {
        return this.sportCode;
    }

    public int getNameResId() {
        return this.nameResId;
    }
}
