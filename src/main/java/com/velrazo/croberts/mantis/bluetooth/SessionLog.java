package com.velrazo.croberts.mantis.bluetooth;

import android.util.Log;
import android.widget.Toast;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppCustomizations;

import java.util.Locale;

/**
 * A utility class for logging readings while debug recording or holster troubleshooting is enabled.
 */
public class SessionLog {

    private static SessionLog instance;

    /**
     * 0 means undecided, 1 enabled, -1 disabled; the decision is made once by isEnabled and kept
     * until clear().
     */
    private int state = 0;

    private StringBuilder buffer = new StringBuilder();

    /**
     * The header is written once, before the first reading after a clear, and its columns follow
     * that first reading's type; later readings of the other type get no new header.
     */
    private boolean headerPending = true;

    public static SessionLog getInstance() {
        if (instance == null) {
            instance = new SessionLog();
        }

        return instance;
    }

    public String getLog() {
        // Return the logged data.
        try {
            return buffer.toString();
        } catch (OutOfMemoryError e) {
            Log.i("chase", "Out of memory error");
            try {
                // Fallback keeps only the first half, e.g. 1000 buffered chars return chars 0 to
                // 499.
                return buffer.substring(0, buffer.length() / 2);
            } catch (OutOfMemoryError f) {
                Toast.makeText(DataController.getInstance().context, "Out of memory error. The session is too long.", Toast.LENGTH_LONG).show();
                return "Out of memory error";
            }
        }
    }

    public void logReading(SensorSample reading) {
        // Log the sensor reading.

        if (!this.isEnabled()) {
            return;
        }

        // Pick whether the reading is a hit or miss.
        boolean isHit = reading.getType().equals("H");

        // Add the header if one is pending.
        if (this.headerPending) {
            if (MantisDevice.getInstance().isDfmx()) {
                // Determine whether the reading is a hit or miss and use that for the output format.
                if (isHit) {
                    buffer.append("\n# header | jm, gx, gz, abp, abr, dfm, pc" + "\n");
                } else {
                    buffer.append("\n# header | ax, ay, az, gx, gy, gz, dfm, pc" + "\n");
                }
            } else {
                if (isHit) {
                    buffer.append("\n# header | jm, gx, gz, abp, abr, pc" + "\n");
                } else {
                    buffer.append("\n# header | ax, ay, az, gx, gy, gz, pc" + "\n");
                }
            }
            this.headerPending = false;
        }

        // Write the reading to the buffer.
        try {
            // Create the ouput for a DFMX mantis.
            String toWrite;
            if (MantisDevice.getInstance().isDfmx()) {
                if (isHit) {
                    // Values follow the header's column order; Locale.US forces '.' decimals so
                    // the comma-separated columns never split on a decimal comma.
                    toWrite = String.format(Locale.US, "\n%f, %f, %f, %f, %f, %d, %d", reading.getPower(), reading.getGyroX(), reading.getGyroZ(), reading.getAngleX(), reading.getAngleY(), reading.getTick(), reading.getIndex());
                } else {
                    toWrite = String.format(Locale.US, "\n%f, %f, %f, %f, %f, %f, %d, %d", reading.getAccelX(), reading.getAccelY(), reading.getAccelZ(), reading.getGyroX(), reading.getGyroY(), reading.getGyroZ(), reading.getTick(), reading.getIndex());
                }
            }

            // Create the ouput fo a non-DFMX mantis.
            else {
                if (isHit) {
                    toWrite = String.format(Locale.US, "\n%f, %f, %f, %f, %f, %d", reading.getPower(), reading.getGyroX(), reading.getGyroZ(), reading.getAngleX(), reading.getAngleY(), reading.getIndex());
                } else {
                    toWrite = String.format(Locale.US, "\n%f, %f, %f, %f, %f, %f, %d", reading.getAccelX(), reading.getAccelY(), reading.getAccelZ(), reading.getGyroX(), reading.getGyroY(), reading.getGyroZ(), reading.getIndex());
                }
            }
            buffer.append(toWrite);
        } catch (OutOfMemoryError e) {
            // The old log is dropped and restarted with a notice; headerPending stays false, so no
            // header is rewritten.
            buffer = new StringBuilder();
            this.buffer.append("Starting Over Due to Out of Memory Error.\n");
        }
    }

    public void logText(String text) {
        // Log text.

        if (!this.isEnabled()) {
            return;
        }

        // Appended as given, with no newline added and no header check.
        buffer.append(text);
    }

    public void clear() {
        // Clear the log.

        this.state = 0;
        buffer = new StringBuilder();
        this.headerPending = true;
    }

    public boolean isEnabled() {
        // Check whether the session logger is currently enabled.

        if (this.state == 0) {
            // Enabled by debug recording, or by holster troubleshooting with the holster enabled.
            if (AppCustomizations.debugRecord || (ShooterSettings.getInstance().isHolsterTroubleshooting() && DataController.getInstance().drill.isHolster())) {
                Log.i("chase", "Debug Re:" + AppCustomizations.debugRecord);
                Log.i("chase", "settings:" + ShooterSettings.getInstance().isHolsterTroubleshooting());
                Log.i("chase", "holster:" + DataController.getInstance().drill.isHolster());
                this.state = 1;
            } else {
                this.state = -1;
            }
        }

        return this.state == 1;
    }
}
