/*
 * Base class for calls to the server API. Subclasses build an OkHttp request against baseUrl and
 * pass it to enqueueRequest, which hands listener one JSON object per call. That object is either
 * the server's parsed reply or an error object whose "error" field holds a localized string from
 * resources. isNetworkAvailable lets subclasses stop before building a request, and the
 * get...Error methods build the same error shapes for those early exits.
 */
package com.velrazo.croberts.mantis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrazo.croberts.mantis.shotgun.R;

import com.velrazo.croberts.mantis.DataController;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for requests to the server API.
 */
public abstract class ServerRequest
{
    /**
     * Must be set before enqueueRequest runs; while it is null the reply is dropped.
     */
    public ResponseListener listener;
    /**
     * Read from Prefs when the object is built, so a later change to server_url affects only new
     * request objects.
     */
    public String baseUrl = serverUrl("https://api.acme.example/");
    private String logTag = "ServerRequest";

    /**
     * The backend's base URL: the "server_url" setting when it is set (a run or test points it at
     * the stand-in on this machine, README), otherwise the given default. It ends in "/".
     */
    public static String serverUrl(String defaultUrl)
    {
        return Prefs.getString("server_url", defaultUrl);
    }

    /**
     * False when DataController has no context yet, as well as when there is no connected active
     * network.
     */
    public static boolean isNetworkAvailable()
    {
        boolean networkIsAvailable = false;
        Context context = DataController.getInstance().context;
        if (context != null)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            networkIsAvailable = activeNetwork != null && activeNetwork.isConnected();
        }
        return networkIsAvailable;
    }

    /**
     * error carries the localized io_error text, and response carries the detail, such as an
     * exception string or "http code: 503".
     */
    protected JSONObject buildErrorResponse(String error)
    {
        JSONObject json = new JSONObject();
        String errorMessage = Utilities.getStringResource(R.string.io_error);
        try {
            json.put("error", errorMessage);
            json.put("response", error);
        } catch (JSONException e) {
            Logger.logError(logTag, "" + e, e);
        }
        return json;
    }

    protected void enqueueRequest(OkHttpClient client, Request request)
    {
        // Callbacks run on an OkHttp worker thread, not the main thread, so a listener must switch
        // threads before touching views.
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        // Connection, timeout and cancellation failures land here, with no HTTP
                        // response.
                        if (listener != null)
                        {
                            listener.onResponse(buildErrorResponse(e.toString()));
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                    {
                        // Declared outside the try so the IOException branch can report it. It is
                        // set before the body is read, so that branch sees the real code.
                        int statusCode = -1;
                        try
                        {
                            statusCode = response.code();
                            // The body is parsed whatever the status code. A 500 with a JSON body
                            // reaches the listener as is, while an HTML error page fails parsing
                            // and becomes the server connection error.
                            String responseStr = response.body().string();
                            if (listener != null)
                            {
                                listener.onResponse(new JSONObject(responseStr));
                            }
                        }
                        catch (JSONException e)
                        {
                            Logger.logError(logTag, "" + e, e);
                            if (listener != null)
                            {
                                listener.onResponse(getServerConnectionError());
                            }
                        }
                        catch (OutOfMemoryError e)
                        {
                            Logger.logDebug(logTag, "OUT OF MEMORY");
                            if (listener != null)
                            {
                                listener.onResponse(getOutOfMemoryError());
                            }
                        }
                        catch (IOException e)
                        {
                            Logger.logError(logTag, "" + e, e);
                            if (listener != null)
                            {
                                listener.onResponse(buildErrorResponse("http code: " + statusCode));
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.logError(logTag, "" + e, e);
                            if (listener != null)
                            {
                                listener.onResponse(getServerConnectionError());
                            }
                        }
                    }
                });
    }

    /**
     * Used by subclasses when isNetworkAvailable is false, before any request is built.
     */
    protected JSONObject getNoInternetError()
    {
        JSONObject eJson = new JSONObject();
        String errorMessage = Utilities.getStringResource(R.string.no_internet);
        try
        {
            eJson.put("error", errorMessage);
        }
        catch (JSONException e)
        {
            Logger.logError(logTag, "" + e, e);
        }
        return eJson;
    }

    protected JSONObject getOutOfMemoryError()
    {
        JSONObject eJson = new JSONObject();
        String errorMessage = Utilities.getStringResource(R.string.out_of_memory);
        try
        {
            eJson.put("error", errorMessage);
        }
        catch (JSONException e)
        {
            Logger.logError(logTag, "" + e, e);
        }
        return eJson;
    }

    protected JSONObject getServerConnectionError()
    {
        JSONObject eJson = new JSONObject();
        String errorMessage = Utilities.getStringResource(R.string.server_connection_error);
        try
        {
            eJson.put("error", errorMessage);
        }
        catch (JSONException e)
        {
            Logger.logError(logTag, "" + e, e);
        }
        return eJson;
    }

    /**
     * Receives either the server's reply or an error object built here. Those error objects hold
     * only error, plus response when they come from buildErrorResponse.
     */
    public interface ResponseListener
    {
        void onResponse(JSONObject response);
    }
}
