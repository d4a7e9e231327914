package com.velrazo.croberts.mantis.session;

import java.util.Comparator;

public class DrillIdComparator implements Comparator<Drill> {
    @Override
    public int compare(Drill o1, Drill o2) {
        // Sorts by drillId in ascending order. Comparing the ids instead of subtracting them
        // avoids int overflow.
        return (o1.drillId < o2.drillId ? -1 : (o1.drillId == o2.drillId ? 0 : 1));
    }
}
