/*
 * Counts group members whose weekly shot count is at least shotTarget, which defaults to 200, and
 * reports that count as text and as a percent of the group.
 */
package com.velrazo.croberts.mantis.analysis.goal;

public class MemberShotsGoal extends Goal {

    public MemberShotsGoal() {
        super("MEMBER_SHOTS");
        setShotTarget(200);
    }

    private int countMembersAtTarget(Group group) {
        int num = 0;
        for(User user : group.getMembers()) {
            // The comparison is inclusive, so exactly 200 shots against the default counts.
            if(user.getWeeklyShotCount()>=shotTarget) num+=1;
        }
        return num;
    }

    @Override
    public String describeProgress(Group group) {
        int actualMembers = countMembersAtTarget(group);
        int totalMembers = group.getMembers().size();
        return actualMembers+" members out of "+totalMembers;
    }

    @Override
    public double computePercent(Group group) {
        double total = (double)group.getMembers().size();
        double value = (double)countMembersAtTarget(group);
        // An empty group gives 0 rather than dividing by zero.
        if(total>0) {
            return (value/total)*100d;
        } else return 0;
    }

    @Override
    public String describeTarget() {
        return "Goal: "+shotTarget+" shots per member";
    }
}
