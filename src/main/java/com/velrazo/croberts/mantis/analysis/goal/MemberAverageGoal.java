/*
 * Counts group members whose weekly benchmark score is at least target, which defaults to 90, and
 * reports that count as text and as a percent of the group.
 */
package com.velrazo.croberts.mantis.analysis.goal;

public class MemberAverageGoal extends Goal {

    public MemberAverageGoal() {
        super("MEMBER_AVERAGE");
        setTarget(90d);
    }

    private int countMembersAtTarget(Group group) {
        int num = 0;
        for(User user : group.getMembers()) {
            if(user.getWeeklyBenchmarkScore()>=target) num+=1;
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
        // An empty group gives 0 instead of dividing by zero; 3 of 4 members at target gives 75.
        if(total>0) {
            return (value/total)*100d;
        } else return 0;
    }

    @Override
    public String describeTarget() {
        return "Goal: "+target+" benchmark per member";
    }
}
