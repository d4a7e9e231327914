package com.velrazo.croberts.mantis.instruction;

import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

/**
 * Holds an instruction header and the steps listed under it.
 */
public abstract class InstructionSet {
    public ArrayList<InstructionStep> steps = new ArrayList<>();
    public int header;

    /**
     * Creates a new, empty instruction set.
     * @return A new InstructionSet.
     */
    public static InstructionSet create() {
        // Always returns a StandardInstructionSet, so populate runs the subclass override that
        // fills steps.
        return new StandardInstructionSet();
    }

    /**
     * Positions outside 0 to 2 fall through the switch, leaving header 0 and no steps.
     */
    public static InstructionSet forPosition(int pos) {
        InstructionSet set = create();

        switch (pos) {
            case 0:
                set.populate(R.string.instruction_header_1, 0);
                break;
            case 1:
                set.populate(R.string.instruction_header_2, 1);
                break;
            case 2:
                set.populate(R.string.instruction_header_3, 2);
                break;
        }

        return set;
    }

    /**
     * Stores only the header; overrides call this first and then add the steps for the group.
     */
    public void populate(int res, int group) {
        this.header = res;
    }
}
