/*
 * Reads the MantisConnector and PacketDropMonitor singletons into two text labels. refresh does
 * the reading, and a runnable reposts itself on a Handler to call it once a second. onResume
 * starts this loop and onPause stops it, so the labels found in onCreate already exist before the
 * first refresh.
 */
package com.velrazo.croberts.mantis.activities;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.PacketDropMonitor;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.Locale;

/**
 * Opened from the connect screen's "having trouble" link. Shows the state of the Bluetooth
 * connection and the BLE queue log, read again every second while the screen is resumed.
 */
public class ConnectionDebugActivity extends MantisBaseActivity {

    private TextView stateLabel;
    private TextView logLabel;
    /**
     * The Handler is built while the activity is constructed, on the main thread, so refresh runs
     * on the UI thread and may set the label text.
     */
    private Handler handler = new Handler();

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposting from inside run is what keeps the loop alive, and only onPause ends it.
            handler.postDelayed(this, 1000);
        }
    };

    private void refresh() {
        MantisConnector connector = MantisConnector.getInstance();
        PacketDropMonitor dropMonitor = PacketDropMonitor.getInstance();
        BluetoothDevice device = connector.connectedDevice;

        // A null connected device is shown as "none". Locale.US keeps '.' as the decimal point on
        // every device, so a drop of 12.06 reads "12.1%".
        String state = "Connected: " + connector.isConnected() + "\n"
                + "Streaming: " + connector.isStreaming() + "\n"
                + "Device: " + (device == null ? "none" : device.getName() + " (" + device.getAddress() + ")") + "\n"
                + "Battery: " + connector.batteryPercent + "%\n"
                + "Hardware calibrated: " + connector.isHardwareCalibrated() + "\n"
                + "Actions since disconnect: " + connector.operationQueue.processedSinceDisconnect + "\n"
                + String.format(Locale.US, "Packet drop: %.1f%% (recent %.1f%%)",
                        dropMonitor.getDropPercent(), dropMonitor.getWindowDropPercent());
        stateLabel.setText(state);
        // The queue log separates its entries with "| "; each entry gets its own line here.
        logLabel.setText(connector.getQueueLabel().replace("| ", "\n"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_connection_debug);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        stateLabel = (TextView) findViewById(R.id.label_connection_state);
        logLabel = (TextView) findViewById(R.id.text_connection_log);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called directly, so the first refresh follows the resume at once and
        // later ones come every 1000 ms.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this removal the runnable would keep reposting, and keep refreshing, after the
        // screen is left.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate, and it closes this screen; the item
        // still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
