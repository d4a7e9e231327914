/*
 * Holds the full list of tags and the chosen subset.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class TagSelection {

    public ArrayList<String> all = new ArrayList<>();
    public ArrayList<String> selected = new ArrayList<>();

    public String[] getSelectedArray() {
        // No selection gives null, not an empty array.
        if (selected.size() == 0) return null;
        return selected.toArray(new String[selected.size()]);
    }

    @Override
    public String toString() {
        // Joins all tags, not only the selected ones.
        return Utilities.joinAnd(all);
    }

}
