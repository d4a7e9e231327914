/*
 * Describes one instruction step: a string resource for its name, a numeric code and the answers
 * shown beneath it. create returns a ShotgunStep, whose setup override fills the answer list.
 * addAnswers is the shared table of answers keyed by code, which that override calls.
 */
package com.velrazo.croberts.mantis.instruction;

import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class InstructionStep {
    public int nameRes;
    public int code;
    public ArrayList<Answer> answers = new ArrayList<>();

    /**
     * Callers get the ShotgunStep subclass, so setup on the result also fills the answer list
     * rather than only storing the two fields.
     */
    public static InstructionStep create() {
        return new ShotgunStep();
    }

    public void setup(int res, int code) {
        this.nameRes = res;
        this.code = code;
    }

    /**
     * Appends and never clears, so calling it twice for the same code lists every answer twice.
     * Codes without a branch here, such as 0, 6 or 7, add nothing.
     */
    public void addAnswers(int code) {
        if (code == 1) {
            // For code 1 the two indented sub-answers are appended first, so they sit directly
            // under whatever the caller added before this call, ahead of answer_1_1.
            Answer answer = new Answer(R.string.answer_1_0_sub1);
            Answer answer2 = new Answer(R.string.answer_1_0_sub2);
            answer.indented = true;
            answer2.indented = true;

            answers.add(answer);
            answers.add(answer2);
            answers.add(new Answer(R.string.answer_1_1));
            answers.add(new Answer(R.string.answer_1_2));
            answers.add(new Answer(R.string.answer_1_3));
            answers.add(new Answer(R.string.answer_1_4));
        } else if (code == 2) {
            answers.add(new Answer(R.string.answer_2_0));
            answers.add(new Answer(R.string.answer_2_1));
            answers.add(new Answer(R.string.answer_2_2));
        } else if (code == 3) {
            answers.add(new Answer(R.string.answer_3_0));
            answers.add(new Answer(R.string.answer_3_1));

            // Each indented entry is added right after its parent: the three 3_1 subs follow
            // answer_3_1, and the 3_2 sub follows answer_3_2.
            Answer answer = new Answer(R.string.answer_3_1_sub1);
            Answer answer2 = new Answer(R.string.answer_3_1_sub2);
            Answer answer3 = new Answer(R.string.answer_3_1_sub3);
            Answer answer4 = new Answer(R.string.answer_3_2_sub1);
            answer.indented = true;
            answer2.indented = true;
            answer3.indented = true;
            answer4.indented = true;

            answers.add(answer);
            answers.add(answer2);
            answers.add(answer3);
            answers.add(new Answer(R.string.answer_3_2));
            answers.add(answer4);
        } else if (code == 21) {
            answers.add(new Answer(R.string.answer_21));
        } else if (code == 17) {
            answers.add(new Answer(R.string.answer_17));
        } else if (code == 16) {
            answers.add(new Answer(R.string.answer_16_0));
            answers.add(new Answer(R.string.answer_16_1));
        } else if (code == 15) {
            answers.add(new Answer(R.string.answer_15_0));
            answers.add(new Answer(R.string.answer_15_1));
        } else if (code == 14) {
            answers.add(new Answer(R.string.answer_14_0));
            answers.add(new Answer(R.string.answer_14_1));
        } else if (code == 12) {
            answers.add(new Answer(R.string.answer_12_0));
            answers.add(new Answer(R.string.answer_12_1));
        } else if (code == 11) {
            answers.add(new Answer(R.string.answer_11));
        } else if (code == 9) {
            answers.add(new Answer(R.string.answer_9));
        }
    }
}
