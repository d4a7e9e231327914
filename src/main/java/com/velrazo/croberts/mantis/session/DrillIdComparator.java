package com.velrazo.croberts.mantis.session;

import java.util.Comparator;

public class DrillIdComparator implements Comparator<Drill> {
    @Override
    public int compare(Drill o1, Drill o2) {
        // Sorts by id in ascending order. Comparing the ids instead of subtracting them
        // avoids int overflow.
        return (o1.id < o2.id ? -1 : (o1.id == o2.id ? 0 : 1));
    }
}
