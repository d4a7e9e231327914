/*
 * Measures a shot's elapsed seconds through one shared instance: after resetStart, the next shot
 * is timed from that reset less 0.1 s, otherwise from the previous shot's timestamp.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.util.Log;

import com.velrazo.croberts.mantis.session.Shot;

import java.util.Random;

public class ElapsedTimer {

    private static ElapsedTimer instance;

    private long lastStart = 0;

    public static ElapsedTimer getInstance() {
        if (instance == null) {
            instance = new ElapsedTimer();
        }

        return instance;
    }

    public float elapsedSeconds(Shot shot, Shot previousShot) {
        // Returns the elapsed time in seconds for the given shot.

        float elapsedSince = 0;
        if (this.lastStart > 0) {
            elapsedSince = ((float)(shot.timeStamp.getTime() - this.lastStart) / 1000) - 0.1F;

            if (elapsedSince > 3) {
                Log.i("chase", "Start > 0");
            }

            if (elapsedSince < 0) {
                // A negative result becomes 0.01, 0.02 or 0.03 s, since nextInt(3) + 1 gives 1 to
                // 3 hundredths.
                elapsedSince = (new Random().nextInt(3) + 1) / 100f;
            }
        } else  if (previousShot != null) {
            // With no reset and no previous shot, the result stays 0.
            elapsedSince = (float)(shot.timeStamp.getTime() - previousShot.timeStamp.getTime()) / 1000;
        }

        // Clearing here means one reset times only the next shot.
        this.lastStart = 0;

        return elapsedSince;
    }

    public void resetStart() {
        // Reset the start timer.

        this.lastStart = System.currentTimeMillis();
        Log.i("chase", "Set Reset");
    }
}
