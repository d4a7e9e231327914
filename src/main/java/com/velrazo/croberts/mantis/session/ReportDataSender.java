/*
 * Builds and sends a troubleshooting report from the email, message, header and footer set on one
 * shared instance, plus logs read from DataPipe and ShooterSettings. The setters must run before
 * sendReport or the build methods, because buildMessage calls replace on message and throws if it
 * is null. sendReport either emails the logs directly or posts them to the server, and it falls
 * back to email on failure when asked.
 */
package com.velrazo.croberts.mantis.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velrazo.croberts.mantis.activities.ReportDataActivity;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import org.json.JSONObject;

public class ReportDataSender {

    private static final ReportDataSender instance = new ReportDataSender();
    private String logTag = "Troubleshoot";
    private String email;
    private String message;
    private String header;
    private String footer;

    public static ReportDataSender getInstance() {
        return instance;
    }

    /**
     * A null header shows up as the text "null". Each section is framed by "#***********" lines,
     * and every line of the settings log is given its own "# " prefix, so a log of "a\nb" ends in
     * "# \n# a\n# b".
     */
    public String buildDataBlock() {
        String data = this.header;
        data += "\n\n";
        data += "#***********";
        data += "\n\n";
        data += "# " + DataPipe.getInstance().getLog();
        data += "\n\n";
        data += "#***********";
        data += "\n\n";
        data += "# ";
        String log = ShooterSettings.getInstance().getLog();
        String[] lines = log.split("\n");
        for (String line : lines) {
            data += "\n# " + line;
        }
        return data;
    }

    public String buildMessage() {
        String msg = "";
        // Every line of the user's message is given a "# " prefix, so "hi\nthere" becomes "# hi\n#
        // there".
        msg += "# " + message.replace("\n", "\n# ");
        msg += "\n\n# Reply to: " + email;
        msg += "\n" + ShooterSettings.getInstance().toString();
        msg += "\n" + footer;
        return msg;
    }

    public Intent createIntent(Context context) {
        return new Intent(context, ReportDataActivity.class);
    }

    public void sendReport(final Activity activity, final ReportCallback callback, final boolean showOnFailure) {
        JSONObject params = new JSONObject();

        // For an account whose user key equals this fixed value, the server is skipped and the
        // report goes straight to email.
        if (Account.current().getUserPk() == 39157) {
            Utilities.emailLogs(activity, buildMessage(), buildDataBlock(), email);
            return;
        }

        try {
            params.put("email", email);
            params.put("message", buildMessage());
            // data repeats the built message, followed by a blank line and then the log block, so
            // the server gets the full text in one field.
            params.put("data", buildMessage() + "\n\n" + buildDataBlock());
        } catch (Exception e) {
            Logger.logError(logTag, "" + e, e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A response counts as successful only if its "success" field is true; a missing
                // field counts as a failure.
                if (response.optBoolean("success")) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    final SharedPreferences prefs = Prefs.getPreferences();
                    prefs.edit().putBoolean("has_emailed_data_before", true).apply();
                } else {
                    // The email fallback runs before the callback, and the
                    // "has_emailed_data_before" flag is set only when that fallback is actually
                    // offered.
                    if (showOnFailure) {
                        Utilities.emailLogs(activity, buildMessage(), buildDataBlock(), email);
                        final SharedPreferences prefs = Prefs.getPreferences();
                        prefs.edit().putBoolean("has_emailed_data_before", true).apply();
                    }
                    if (callback != null) {
                        // The error text is the response's "error" field, or an empty string if
                        // the field is absent.
                        callback.onError(response.optString("error"));
                    }
                }
            }
        };
        request.post("report-data/", params);
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public interface ReportCallback {
        void onSuccess();
        void onError(String error);
    }
}
