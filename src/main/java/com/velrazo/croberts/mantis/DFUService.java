/*
 * Firmware-update service built on DfuBaseService whose notifications open
 * DFUNotificationActivity. onBind throws, so clients start it rather than bind to it.
 */
package com.velrazo.croberts.mantis;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUNotificationActivity.class;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
