/*
 * Extends setup so a step gets its answer list as soon as its name and code are stored. A few
 * codes have their answers written inline here, and most delegate to the shared table in
 * addAnswers. Codes with no branch leave the list empty.
 */
package com.velrazo.croberts.mantis.instruction;

import com.velrazo.croberts.mantis.shotgun.R;

public class ShotgunStep extends InstructionStep {
    @Override
    public void setup(int res, int code) {
        super.setup(res, code);

        // Answers are appended, so calling setup twice on the same step duplicates them.
        if (code == 0) {
            answers.add(new Answer(R.string.shotgun_answer_0));
        } else if (code == 1) {
            // Code 1 puts its own answer first, then the shared code-1 answers, beginning with
            // their two indented subs.
            answers.add(new Answer(R.string.shotgun_answer_1));
            addAnswers(code);
        } else if (code == 2) {
            addAnswers(code);
        } else if (code == 3) {
            addAnswers(code);
        } else if (code == 6) {
            // The first answer is the parent line, and the following three are indented under it.
            Answer answer1 = new Answer(R.string.shotgun_answer_6_0);
            Answer answer2 = new Answer(R.string.shotgun_answer_6_1);
            Answer answer3 = new Answer(R.string.shotgun_answer_6_2);
            Answer answer4 = new Answer(R.string.shotgun_answer_6_3);
            answer2.indented = true;
            answer3.indented = true;
            answer4.indented = true;

            answers.add(answer1);
            answers.add(answer2);
            answers.add(answer3);
            answers.add(answer4);
        } else if (code == 7) {
            answers.add(new Answer(R.string.shotgun_answer_7));
        } else if (code == 9) {
            addAnswers(code);
        } else if (code == 10) {
            answers.add(new Answer(R.string.shotgun_answer_10));
        } else if (code == 11) {
            addAnswers(code);
        } else if (code == 12) {
            addAnswers(code);
        } else if (code == 13) {
            answers.add(new Answer(R.string.shotgun_answer_13));
        } else if (code == 14) {
            addAnswers(code);
        } else if (code == 15) {
            addAnswers(code);
        } else if (code == 16) {
            addAnswers(code);
        } else if (code == 17) {
            addAnswers(code);
        } else if (code == 21) {
            addAnswers(code);
        }
    }

}
