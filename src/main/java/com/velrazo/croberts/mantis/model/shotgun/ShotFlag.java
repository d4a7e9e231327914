/*
 * Marks an event at one sample index of a shot. It holds a type string, the shot's sequence within
 * its set, a dismissed flag and free-form string attributes.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import java.util.Hashtable;

public class ShotFlag {
    public int index;
    public String type;
    public boolean dismissed = false;
    public int sequence = 0;
    public Hashtable<String, String> attributes = new Hashtable();


    public ShotFlag(int i, String t, int s) {
        this.index = i;
        this.type = t;
        this.sequence = s;
    }

    /**
     * The copy shares the same attributes table object, so a change made through either flag shows
     * in both.
     */
    public ShotFlag withIndex(int newIndex) {
        ShotFlag copy = new ShotFlag(newIndex, this.type, this.sequence);
        copy.attributes = this.attributes;
        copy.dismissed = this.dismissed;
        return copy;
    }

    public int getIndex() {
        return this.index;
    }

    public String getType() {
        return this.type;
    }
}
