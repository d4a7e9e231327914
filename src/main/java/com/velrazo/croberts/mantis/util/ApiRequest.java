/*
 * Sends a JSON POST to the app's server and reports the outcome to the inherited listener. post
 * resolves the URL against baseUrl and adds app version and organization fields to the caller's
 * payload. For historylines URLs it also copies the payload into the query string, then hands an
 * OkHttp request to ServerRequest.enqueueRequest.
 */
package com.velrazo.croberts.mantis.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.velrazo.croberts.mantis.session.Account;

import org.json.JSONObject;

public class ApiRequest extends ServerRequest {

    //
    // Public Methods
    //

    public void post (String endPoint, JSONObject payload) {

        // Check Internet
        if (!isNetworkAvailable()) {
            // Without a network, the listener gets the no-internet error at once and no request is
            // made.
            if (listener != null) {
                listener.onResponse(getNoInternetError());
            }
            return;
        }

        // Build url
        String shortUrl = baseUrl + endPoint;
        String url = endPoint;
        // An endpoint containing "http" is taken as a full URL; otherwise it is appended to
        // baseUrl, so "analytics/log/" becomes baseUrl + "analytics/log/".
        if (!url.contains("http")) {
            url = shortUrl;
        }

        // Attach an account
        Account account = Account.current();

        // Add in app info
        try {
            // The payload object is changed in place, replacing any app_version the caller set.
            payload.put("app_version", "a1.0.1");

            // Organization
            if (account.organization != null) {
                payload.put("organization_id", account.username);
                payload.put("organization", account.organization.toLowerCase());
            }

        } catch (Exception e) {
            Logger.logError("API", e+"", e);
        }

        // Historylines take the payload as query parameters
        if (url.contains("historylines")) {
            // Each key becomes key=value with both sides URL-encoded and joined by ? and then &,
            // so {a:"x y", b:1} gives "?a=x+y&b=1" in JSONObject key order; the JSON body is still
            // sent as well.
            Iterator<String> iter = payload.keys();
            StringBuilder param = new StringBuilder();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = payload.optString(key);
                if (param.length() == 0) {
                    param.append("?");
                } else {
                    param.append("&");
                }
                param.append(encodeParam(key) + "=" + encodeParam(val));
            }
            url += param.toString();

            // Log
            Logger.logDebug("API", "Going to: " + url);
        }

        // Post request
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody payloadJson;
        try {
            payloadJson = RequestBody.create(mediaType, payload.toString());

        } catch (OutOfMemoryError e) {
            // Serializing a very large payload can exhaust memory, and the listener then gets the
            // out-of-memory error instead of a request being made.
            Logger.logDebug("API", e + "");
            if (listener != null) {
                listener.onResponse(getOutOfMemoryError());
            }
            return;
        }

        // Build the request
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(payloadJson);
        final Request request = requestBuilder.build();

        // Build the client with 30 second timeouts
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A new client is built for every call, each with 30-second connect, read and write
        // timeouts.
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        final OkHttpClient client = clientBuilder.build();

        // Send the request
        enqueueRequest(client, request);
    }

    private static String encodeParam(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

}
