/*
 * Gathers a diagnostic report and either posts it to the server or keeps it as a text file in the
 * app's cache. buildReport must run first: it fills message with session, drill and settings
 * metadata, and reportData with that message plus the given log text, the DataPipe log and the
 * MantisConnector queue label. send and saveLogFile only read these fields. send posts email,
 * message and data, and when the reply lacks success it writes the report to disk through
 * saveLogFile before calling back. getLogFiles and hasLogFiles list what saveLogFile wrote, in the
 * same directory.
 */
package com.velrazo.croberts.mantis.util;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;

public class ErrorReport
{
    private String LOG_TAG = "DebugEmail";
    public String replyEmail = "";
    public String reportData = "";
    public String message = "";

    public ErrorReport()
    {
        // Prefills the reply address from the last email stored in Prefs, or empty when none is
        // stored.
        replyEmail = Prefs.getString("last_user_email", "");
    }

    /**
     * Returns an empty array, not the directory listing, when write permission is missing or the
     * directory has not been created yet.
     */
    public static File[] getLogFiles(Activity activity)
    {
        // Check that we have write permission
        if (!AppPermissions.hasWriteStoragePermission(activity))
        {
            return new File[0];
        }
        File cacheDirBuster = new File(activity.getCacheDir(), "MantisxLogFiles");
        if (cacheDirBuster.exists())
        {
            Logger.logDebug("SendData", "ROOT: " + cacheDirBuster.getAbsolutePath());
            File[] files = cacheDirBuster.listFiles();
            return files;
        }
        return new File[0];
    }

    public static boolean hasLogFiles(Activity activity)
    {
        return getLogFiles(activity).length > 0;
    }

    /**
     * Every line, the last included, ends in \n whatever separator the file used, and an empty
     * file gives an empty string. The reader is closed even when reading throws.
     */
    public static String readFile(File f) throws IOException
    {
        BufferedReader br = new BufferedReader(new FileReader(f.getAbsolutePath()));
        try
        {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null)
            {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        }
        finally
        {
            br.close();
        }
    }

    /**
     * Appends to message rather than replacing it. Reads dc.session and dc.drill, which must be
     * set. The header lines look like "# Shots Detected: 12" and "# Drill: <name>", then "#
     * Notes:" with nothing after it when notes are null or empty, then the reply address.
     */
    public void buildReport(String logData)
    {
        DataController dc = DataController.getInstance();
        StringBuilder sb = new StringBuilder();
        // Add metadata
        sb.append("# Shots Detected: " + dc.session.getShots().size() + "\n");
        sb.append("# Drill: " + dc.drill.getName() + "\n");
        if (dc.session.notes != null && !dc.session.notes.isEmpty())
        {
            sb.append("# Notes: " + dc.session.notes + "\n");
        }
        else
        {
            sb.append("# Notes:\n");
        }
        sb.append("# Reply to: " + replyEmail + "\n");
        if (Prefs.getBoolean("has_emailed_data_before", false))
        {
            sb.append("# Has Emailed Previously\n");
        }
        sb.append(ShooterSettings.getInstance().toString());
        message += sb.toString();

        // Sections are the metadata, the caller's logData, the DataPipe log and the queue label,
        // with separator lines before each of the last two.
        reportData = message + "\n" + logData
                + "\n\n#------------------\n\n"
                + DataPipe.getInstance().getLog()
                + "\n\n#------------------\n\n"
                + MantisConnector.getInstance().getQueueLabel();
    }

    /**
     * Returns null on success and otherwise a message meant for the user, so callers test for
     * null.
     */
    public String saveLogFile(Activity activity)
    {
        if (!AppPermissions.hasWriteStoragePermission(activity))
        {
            return "Please enable the storage permission for the Acme app";
        }
        try
        {
            File cacheDirBuster = new File(activity.getCacheDir(), "MantisxLogFiles");
            if (!cacheDirBuster.exists())
            {
                if (!cacheDirBuster.mkdir())
                {
                    Logger.logDebug(LOG_TAG, "NOT ABLE TO CREATE DIRECTORY");
                    return "Unable to save files";
                }
                Logger.logDebug(LOG_TAG, "CREATED DIRECTORY");
            }
            else
            {
                Logger.logDebug(LOG_TAG, "DIRECTORY ALREADY EXISTS");
            }
            // Clean up log files older than five days
            long oldestDate = new Date().getTime() - 432000000L;
            for (File f : cacheDirBuster.listFiles())
            {
                if (f.lastModified() < oldestDate)
                {
                    f.delete();
                }
            }
            // Create a new file for this report
            String timeStamp = new SimpleDateFormat("MM_dd_hh_mm_ss", Locale.US).format(new java.util.Date());
            File logFile = new File(cacheDirBuster, "log_data_" + timeStamp + ".txt");
            logFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(logFile);
            OutputStreamWriter writer = new OutputStreamWriter(fOut);
            writer.append(reportData);
            // Closing the writer flushes its buffered text into the file before the stream is
            // closed.
            writer.close();
            fOut.close();
            Logger.logDebug(LOG_TAG, "SAVED!");
            return null;
        }
        catch (Exception e)
        {
            Logger.logError(LOG_TAG, "" + e, e);
            return "There was a problem saving the file to your phone. Please email support@acme.example.";
        }
    }

    public void send(final Activity activity, final ReportCallback callback)
    {
        // A failure to put a field is only logged, so the request may go out with fewer fields.
        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("email", replyEmail);
            jsonBody.put("message", message);
            jsonBody.put("data", reportData);
        }
        catch (Exception e)
        {
            Logger.logError(LOG_TAG, "" + e, e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // optBoolean gives false when the key is absent, so any reply without a true
                // success field takes the failure path.
                if (response.optBoolean("success"))
                {
                    if (callback != null)
                    {
                        callback.onSuccess();
                    }
                }
                else
                {
                    // Empty string when the reply has no error field.
                    String error = response.optString("error");

                    // Save the file to phone storage
                    saveLogFile(activity);

                    if (callback != null)
                    {
                        callback.onError(error);
                    }
                }
            }
        };
        request.post("report-data/", jsonBody);
    }

    /**
     * Reports the outcome of send; onError receives the server's error text, possibly empty.
     */
    public interface ReportCallback
    {
        void onError(String errorMessage);
        void onSuccess();
    }

}
