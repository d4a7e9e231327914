/*
 * Stand-in for Amazon Device Messaging, which is not served: this is never an Amazon device, so
 * ADM is not supported and no registration takes place.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        throw new UnsupportedOperationException("ADM is not supported on this device");
    }
}
