/*
 * Holds one answer line: its string resource, optional text, an indent flag for sub-answers and
 * integer tags.
 */
package com.velrazo.croberts.mantis.instruction;

import java.util.ArrayList;

public class Answer {
    public int textRes;
    public String text;
    public boolean indented = false;
    public ArrayList<Integer> tags = new ArrayList<>();

    public Answer(int textRes) {
        this.textRes = textRes;
    }
}
