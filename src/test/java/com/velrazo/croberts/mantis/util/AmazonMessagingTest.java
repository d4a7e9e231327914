/*
 * Drives the AmazonMessaging service directly under Robolectric, with a BackendStandIn server and
 * a signed-up account. The registration callbacks are checked to keep the id in AppConfig and to
 * send register-ADM and then unregister-ADM requests that carry the token and the user pk. Those
 * requests are awaited, since they leave the test thread. Message delivery is checked to notify
 * only for the admin testing method, and only while AppConfig.isForeground is false.
 */
package com.velrazo.croberts.mantis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.session.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.BackendServer;

/** Amazon Device Messaging, through the ADM stand-in's IntentService, for a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class AmazonMessagingTest {
    private BackendServer server;
    private Account account;
    private ServiceController<AmazonMessaging> service;

    @Before
    public void signedIn() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "amy");
        // create runs the service's onCreate, so it is ready for the callbacks.
        service = Robolectric.buildService(AmazonMessaging.class).create();
    }

    @After
    public void stopStandIn() {
        // The tests change this static flag, so it is put back for other tests.
        AppConfig.isForeground = false;
        BackendStandIn.stop(server);
    }

    /** As the ADM handler base hands a received intent on, on its worker thread. */
    private void deliver(String model, String method) {
        // The callback is made on the test thread, so any notification exists as soon as the call
        // returns.
        service.get().onMessage(new Intent().putExtra("model", model).putExtra("method", method));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registrationIdIsKeptAndSentToTheServerThenWithdrawn() throws Exception {
        service.get().onRegistered("adm-1");
        assertEquals("adm-1", AppConfig.admRegistrationId);
        // The request is sent asynchronously, so the test polls until the server has it.
        BackendStandIn.await("the registration", () -> server.received("register-ADM").size() == 1);
        assertEquals("adm-1", server.received("register-ADM").get(0).getString("token"));
        assertEquals(account.getUserPk(), server.received("register-ADM").get(0).getInt("user_pk"));

        service.get().onUnregistered("adm-1");
        BackendStandIn.await("the withdrawal", () -> server.received("unregister-ADM").size() == 1);
        assertEquals("adm-1", server.received("unregister-ADM").get(0).getString("token"));
    }

    @Test
    public void onlyTheAdminTestPushNotifiesAndOnlyInTheBackground() {
        AppConfig.isForeground = false;
        deliver("groups", "addFollower");
        deliver("admin", "other");
        // Neither a groups message nor another admin method posts anything.
        assertEquals(0, shadowOf(notifications()).size());

        AppConfig.isForeground = true;
        deliver("admin", "testing");
        // In the foreground, even the testing push shows nothing.
        assertEquals(0, shadowOf(notifications()).size());

        AppConfig.isForeground = false;
        deliver("admin", "testing");
        // Posted with the tag admin and id 0.
        Notification shown = shadowOf(notifications()).getNotification("admin", 0);
        assertEquals("Testing", shadowOf(shown).getContentTitle().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The tap opens MainActivity with the message's fields in an extras bundle.
        assertEquals("testing", opens.getBundleExtra("extras").getString("method"));
        // Nothing was ever posted under the groups tag.
        assertNull(shadowOf(notifications()).getNotification("groups", 0));
    }
}
