package com.velrazo.croberts.mantis;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.AccountLibrary;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * A fresh phone (no accounts, no sessions) whose "server_url" setting points at the backend
 * stand-in, started on a free port; and waits for the app's callbacks, which run on OkHttp's threads.
 */
public final class BackendStandIn {
    public static BackendServer start() throws IOException {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        AccountLibrary.getInstance().getAccounts().clear();
        Account.resetCurrent();
        SocialManager.getInstance();  // made on the main thread, as the app's first screen does
        SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
        db.delete("shots", null, null);
        db.delete("sessions", null, null);
        BackendServer server = BackendServer.start();
        Prefs.putString("server_url", server.url());
        return server;
    }

    /**
     * Lets the requests the app still makes in the background end, stops the server and forgets the
     * accounts, so later tests start on a phone without one.
     */
    public static void stop(BackendServer server) {
        await("the app's requests to end", () -> server.quietFor(300));
        server.stop();
        AccountLibrary.getInstance().getAccounts().clear();
        Account.resetCurrent();
    }

    /** Syncs the account as the app does and waits: "ok", or the error the sync reported. */
    public static String sync(Account account) {
        AtomicReference<String> outcome = new AtomicReference<>();
        account.syncNow(new Account.SyncCallback() {
            @Override
            public void onSuccess() {
                outcome.set("ok");
            }

            @Override
            public void onError(String msg) {
                outcome.set(msg);
            }
        });
        await("the sync", () -> outcome.get() != null);
        return outcome.get();
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs up through Account.createUser, as the sign-up screen does, and waits for its first sync. */
    public static Account signUp(BackendServer server, String username) {
        AtomicBoolean signedUp = new AtomicBoolean();
        Account.createUser(RuntimeEnvironment.getApplication(), username, "secret1", "secret1",
                username + "@example.com", new Account.AuthListener() {
                    @Override
                    public void onAuthStarted() {
                    }

                    @Override
                    public void onAuthSucceeded() {
                        signedUp.set(true);
                    }

                    @Override
                    public void onError(String msg) {
                        throw new AssertionError(msg);
                    }
                });
        await("the sign-up and its sync", () -> signedUp.get() && !Account.current().isSyncing() && server.quietFor(100));
        return Account.current();
    }

    /** A request as another phone of the account sends it. */
    public static JSONObject post(BackendServer server, String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
