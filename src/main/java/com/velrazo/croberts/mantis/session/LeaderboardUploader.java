/*
 * Posts one session's result to a leaderboard endpoint. The caller fills in name, organization and
 * session, then calls upload, which builds a JSON body with short keys and runs both free-text
 * fields through sanitize. The server's reply is read from its JSON body: a "200" code calls
 * onSuccess, and any other code passes the reply's message to onError.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;

import org.json.JSONObject;

public class LeaderboardUploader {

    public String name;
    public String organization;
    public Session session;

    public String sanitize(String x) {
        StringBuilder result = new StringBuilder();
        try {
            for (int i = 0; i < x.length(); ++i) {
                char c = x.charAt(i);
                if (!Character.isLetterOrDigit(c)  && !Character.isSpaceChar(c) && !Character.isWhitespace(c)) {
                    String cc = String.valueOf(c);
                    if (c < 0 || c > 255)
                        cc = "\\u" + Integer.toHexString(c);

                    result.append(cc);
                } else {
                    result.append(c);
                }
            }
            Logger.logDebug("Leaderboard", result.toString());
        } catch (Exception e) {
            Logger.logError("Leaderboard", e + "", e);
        }

        return result.toString();
    }

    public void upload(final Callback callback) {
        Account account = Account.getLeaderboardAccount();

        JSONObject data = new JSONObject();
        // If a put fails, the error is logged and the request is still sent with whatever fields
        // were added before it.
        try {
            data.put("b", account.getUsername());
            data.put("a", "add");
            data.put("n", sanitize(name));
            data.put("s", session.averageScore);
            data.put("t", sanitize(organization));
            data.put("drill_id", session.drillId);
            data.put("time", session.getTimeSeconds());
            data.put("shot_count", session.getShots().size());
        } catch (Exception e) {
            Logger.logError("Leaderboard", e + "", e);
        }

        ApiRequest r = new ApiRequest();
        // serverUrl gets the default base address, "lead/" is appended, and the post then goes to
        // api.jsp under that path.
        r.baseUrl = ServerRequest.serverUrl("https://leaderboard.example/") + "lead/";
        r.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject result) {
                // The code is compared as a string; a reply with no code reads as "" and goes to
                // onError. Both callback calls are skipped when callback is null.
                String status = result.optString("code");
                if (status.equals("200")) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.optString("message"));
                    }
                }
            }
        };
        r.post("api.jsp", data);
    }

    public interface Callback {
        public void onError(String message);
        public void onSuccess();
    }
}
