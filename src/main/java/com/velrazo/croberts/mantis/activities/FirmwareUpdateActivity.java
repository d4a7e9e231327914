/*
 * Asks the user to confirm a firmware update. Confirm launches DFUActivity for a result with
 * request code 1. When it returns, a RESULT_OK sets updated, and the screen closes through
 * onBackPressed. Leaving by cancel, by back, or after a non-OK result disconnects the
 * MantisConnector, while a successful update skips the disconnect.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class FirmwareUpdateActivity extends MantisBaseActivity implements View.OnClickListener {

    private String logTag = FirmwareUpdateActivity.class.getSimpleName();
    /**
     * Set only by a RESULT_OK for request code 1. onBackPressed reads it to decide whether to
     * disconnect.
     */
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_firmware_update);

        findViewById(R.id.button_confirm).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                onBackPressed();
                break;

            case R.id.button_confirm:
                // Request code 1 is the only code onActivityResult acts on.
                startActivityForResult(new Intent(this, DFUActivity.class), 1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                Logger.logDebug(logTag, "requestCode = " + requestCode);
                if (resultCode == RESULT_OK) {
                    Logger.logDebug(logTag, "resultCode = " + resultCode);
                    updated = true;
                }
                // Closes the screen whatever the result, and goes through onBackPressed so the
                // disconnect rule applies.
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!updated) {
            MantisConnector.getInstance().disconnect();
        }
        super.onBackPressed();
    }
}
