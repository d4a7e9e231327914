package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.AccountLibrary;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/**
 * The account list's "add another account" row and "sign out all" (SignupActivityTest covers
 * switching, signing out one account and the organization sign-up itself).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLibraryActivityTest {
    /**
     * Set anew for each test in standIn.
     */
    private BackendServer server;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    private static AccountLibraryActivity openAccounts() {
        AccountLibraryActivity list = Robolectric.buildActivity(AccountLibraryActivity.class).setup().get();
        // Idling runs the work the list posts to the main thread before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void addAccount(AccountLibraryActivity list) {
        ((RecyclerView) list.findViewById(R.id.list_accounts)).getChildAt(0).findViewById(R.id.button_select).performClick();
    }

    private static void signUpUnit(Intent intent, String id) {
        SpecialSignupActivity form = Robolectric.buildActivity(SpecialSignupActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.input_id)).setText(id);
        // The form reads only the id field, so any intent works for a repeat sign-up.
        form.findViewById(R.id.button_submit).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void addRowOpensTheSignUpForTheKindOfAccountAndSignOutAllEmptiesTheList() {
        BackendStandIn.signUp(server, "lena");
        AccountLibraryActivity list = openAccounts();
        addAccount(list);
        // A personal account opens a plain sign-up with startActivity, and the list stays open.
        assertEquals(SignupActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(list.isFinishing());

        // These settings switch the add row to the organization sign-up, started for a result.
        Prefs.putBoolean("IS_ORGANIZATION", true);
        Prefs.putString("ORGANIZATION_NAME", "Range Unit");
        addAccount(list);
        ShadowActivity.IntentForResult unit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SpecialSignupActivity.class.getName(), unit.intent.getComponent().getClassName());
        signUpUnit(unit.intent, "Alpha Unit");
        // The RESULT_OK is handed back as if the form had returned it.
        shadowOf(list).receiveResult(unit.intent, Activity.RESULT_OK, null);
        assertTrue("a new account closes the list", list.isFinishing());
        // The lookup key shows the id is stored lowercased, with the space turned into an
        // underscore.
        Account alpha = AccountLibrary.getInstance().findByOrganization("alpha_unit");
        // The pk arrives after the server answers, on a background thread.
        BackendStandIn.await("the unit's pk", () -> alpha.getUserPk() > 0);

        // The same id again selects the account already on the phone, without asking the server.
        BackendStandIn.signUp(server, "milo");
        // "alpha unit" differs from "Alpha Unit" only in case, yet it matches the stored account.
        signUpUnit(new Intent(), "alpha unit");
        assertEquals(alpha, Account.current());
        assertEquals(1, server.received("create-military-user").size());
        // lena, Alpha Unit and milo.
        assertEquals(3, AccountLibrary.getInstance().getAccounts().size());

        AccountLibraryActivity again = openAccounts();
        assertEquals(4, ((RecyclerView) again.findViewById(R.id.list_accounts)).getChildCount());
        again.findViewById(R.id.button_clear_all).performClick();
        // Sign-out only runs after the confirmation dialog's okay button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_okay).performClick();
        // Idling lets the sign-out work posted to the main thread finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountLibrary.getInstance().getAccounts().isEmpty());
        // With no accounts left, the current account falls back to a guest.
        assertTrue(Account.current().isGuest());
        assertTrue(again.isFinishing());
    }
}
