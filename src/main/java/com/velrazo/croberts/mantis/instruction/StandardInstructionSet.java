/*
 * Fills an instruction set's step list for one of three groups, after the base populate stores the
 * header resource. Each step comes from InstructionStep.create and is set up with a name resource
 * and a code that picks its answers. The order of the adds is the order of the list.
 */
package com.velrazo.croberts.mantis.instruction;

import com.velrazo.croberts.mantis.shotgun.R;

public class StandardInstructionSet extends InstructionSet {
    @Override
    public void populate(int res, int group) {
        super.populate(res, group);

        // A group other than 0, 1 or 2 leaves steps empty while still keeping the header. Steps
        // are appended, so populating the same set twice repeats them.
        if (group == 0) {
            InstructionStep one = InstructionStep.create();
            InstructionStep two = InstructionStep.create();
            InstructionStep three = InstructionStep.create();
            InstructionStep four = InstructionStep.create();
            InstructionStep five = InstructionStep.create();
            InstructionStep six = InstructionStep.create();
            InstructionStep seven = InstructionStep.create();

            one.setup(R.string.instruction_0, 0);
            two.setup(R.string.instruction_1, 1);
            three.setup(R.string.instruction_2,2);
            // Code 17 sits fourth, between codes 2 and 3, because the list follows add order
            // rather than code order.
            four.setup(R.string.instruction_17, 17);
            five.setup(R.string.instruction_3, 3);
            six.setup(R.string.instruction_6, 6);
            seven.setup(R.string.instruction_7, 7);

            steps.add(one);
            steps.add(two);
            steps.add(three);
            steps.add(four);
            steps.add(five);
            steps.add(six);
            steps.add(seven);
        } else if (group == 1) {
            InstructionStep one = InstructionStep.create();
            InstructionStep two = InstructionStep.create();
            InstructionStep three = InstructionStep.create();
            InstructionStep four = InstructionStep.create();
            InstructionStep five = InstructionStep.create();
            InstructionStep six = InstructionStep.create();

            // This step reuses code 1, so it shows the same answers as the second step of group 0
            // even though its name resource differs.
            one.setup(R.string.instruction_8, 1);
            two.setup(R.string.instruction_9, 9);
            three.setup(R.string.instruction_10, 10);
            four.setup(R.string.instruction_11, 11);
            five.setup(R.string.instruction_12,12);
            six.setup(R.string.instruction_13, 13);

            steps.add(one);
            steps.add(two);
            steps.add(three);
            steps.add(four);
            steps.add(five);
            steps.add(six);
        } else if (group == 2) {
            InstructionStep one = InstructionStep.create();
            InstructionStep two = InstructionStep.create();
            InstructionStep three = InstructionStep.create();
            InstructionStep four = InstructionStep.create();

            one.setup(R.string.instruction_14, 14);
            two.setup(R.string.instruction_15, 15);
            three.setup(R.string.instruction_21,21);
            four.setup(R.string.instruction_16, 16);

            steps.add(one);
            steps.add(two);
            steps.add(three);
            steps.add(four);
        }
    }
}
