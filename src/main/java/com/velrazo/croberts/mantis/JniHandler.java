/*
 * @Keep stops code shrinkers from removing or renaming these methods, so callers that find them by
 * name still work. getRuntimeMemorySize reports free heap space, not total, and the holster
 * methods forward raw values to the HolsterController singleton.
 */
package com.velrazo.croberts.mantis;

import android.os.Build;

import androidx.annotation.Keep;

import com.velrazo.croberts.mantis.model.holster.HolsterController;

public class JniHandler {

    @Keep
    public long getRuntimeMemorySize() {
        return Runtime.getRuntime().freeMemory();
    }

    @Keep
    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    @Keep
    public void holsterPhaseTimes(float v1, float v2, float v3, float v4, float v5, float v6) {
        HolsterController.getInstance().onHolsterDraw(v1, v2, v3, v4, v5, v6);
    }

    @Keep
    public void holsteredMeterStart(int meter) {
        HolsterController.getInstance().onMeter(meter);
    }

    @Keep
    public void holsterPhaseState(int phase) {
        HolsterController.getInstance().onHolsterState(phase);
    }
}
