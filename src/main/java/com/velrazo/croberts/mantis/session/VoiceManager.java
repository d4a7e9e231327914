/*
 * Hands out one shared instance, created on first use, that holds an enabled flag (off at first),
 * a list of pending phrase strings, a general object queue and a counter, along with an initialize
 * method that takes an Android Context.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;

import java.util.ArrayList;

public class VoiceManager {

    private static VoiceManager instance;

    private String tag = "MantisVoice";
    private boolean enabled = false;
    private ArrayList<String> pendingPhrases = new ArrayList<String>();
    private ArrayList<Object> queue = new ArrayList<Object>();
    private int counter = 0;

    public static VoiceManager getInstance() {
        if (instance == null) {
            instance = new VoiceManager();
        }
        return instance;
    }

    public void initialize(Context c) {
    }
}
