/*
 * Exercises accounts through four flows. SignupActivity covers skipping as a guest, creating
 * accounts and logging in. AccountLibraryActivity covers selecting and signing out, and
 * SpecialSignupActivity covers an organization account. Requests go to a BackendServer started
 * before each test and stopped after it. submit() fills form fields by id and clicks submit.
 * Success shows as the screen finishing and Account.current() changing; a refusal shows as a toast
 * with the screen kept open.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Accounts through the sign-up, login, account list and organization screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    private BackendServer server;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    private static SignupActivity open() {
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The idle lets the fragments attach before their views are looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void submit(View form, String... fields) {
        // Two fields mean the login form: username, then password. Any other count means the
        // create form, in the order email, username, password, repeated password. If fewer fields
        // are given than ids, fields[i] throws.
        int[] ids = fields.length == 2 ? new int[]{R.id.text_username, R.id.text_password1}
                : new int[]{R.id.text_email, R.id.text_username, R.id.text_password1, R.id.text_password2};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(fields[i]);
        }
        form.findViewById(R.id.button_submit).performClick();
    }

    private static SignupActivity signUp(String username) {
        SignupActivity screen = open();
        // The toggle switches to the create form. The email is built from the username, with the
        // password typed twice.
        screen.findViewById(R.id.login_signup_toggle).performClick();
        submit(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_create).getView(),
                username + "@example.com", username, "secret1", "secret1");
        return screen;
    }

    private static SignupActivity logIn(String username, String password) {
        SignupActivity screen = open();
        submit(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_login).getView(), username, password);
        return screen;
    }

    @Test
    public void signUpLogInAndContinueAsGuest() {
        SignupActivity skipped = open();
        skipped.findViewById(R.id.skip_btn).performClick();
        assertTrue(skipped.isFinishing());
        // Skipping stores the guest flag and makes the current account a guest.
        assertTrue(Prefs.getBoolean("guest", false));
        assertTrue(Account.current().isGuest());

        SignupActivity alice = signUp("alice");
        BackendStandIn.await("alice's sign-up", alice::isFinishing);
        int alicePk = Account.current().getUserPk();
        assertEquals("alice", Account.current().getUsername());
        assertTrue(alicePk > 0);
        // selected_user_pk stores the pk of the account that is now current.
        assertEquals(alicePk, Prefs.getInt("selected_user_pk", 0));

        BackendStandIn.await("bob's sign-up", signUp("bob")::isFinishing);
        assertEquals("bob", Account.current().getUsername());
        // A second sign-up becomes the current account and gets a different pk.
        assertNotEquals(alicePk, Account.current().getUserPk());

        SignupActivity taken = signUp("alice");
        // Signing up the same username again is refused with the server's message, and the screen
        // stays open.
        BackendStandIn.await("the refusal", () -> "username or email already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(taken.isFinishing());

        SignupActivity wrong = logIn("alice", "wrong-password");
        // A wrong password shows the app's invalid_email_password string and leaves the second
        // account current.
        BackendStandIn.await("the refusal", () -> wrong.getString(R.string.invalid_email_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());
        assertEquals("bob", Account.current().getUsername());

        BackendStandIn.await("alice's login", logIn("alice", "secret1")::isFinishing);
        assertEquals(alicePk, Account.current().getUserPk());
        // Logging back into an existing account makes it current again, and the library still
        // holds exactly two accounts.
        assertEquals(2, AccountLibrary.getInstance().getAccounts().size());
    }

    private static View row(AccountLibraryActivity list, String username) {
        RecyclerView rows = list.findViewById(R.id.list_accounts);
        // Only the RecyclerView's current child views are searched; a missing name throws
        // AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (username.equals(((TextView) row.findViewById(R.id.label_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + username);
    }

    private static AccountLibraryActivity openAccounts() {
        AccountLibraryActivity list = Robolectric.buildActivity(AccountLibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void signOut(String username) {
        row(openAccounts(), username).findViewById(R.id.button_signout).performClick();
        // Signing out goes through a confirmation dialog; the idle lets its result run before the
        // checks.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_okay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchAccountAndLogOut() {
        // Both accounts are created through BackendStandIn.signUp, not the UI, and the first is
        // then selected from the list.
        Account alice = BackendStandIn.signUp(server, "alice");
        BackendStandIn.signUp(server, "bob");

        AccountLibraryActivity list = openAccounts();
        row(list, "alice").findViewById(R.id.button_select).performClick();
        // Selecting a row closes the list and stores the chosen pk.
        assertTrue(list.isFinishing());
        assertEquals(alice.getUserPk(), Account.current().getUserPk());
        assertEquals(alice.getUserPk(), Prefs.getInt("selected_user_pk", 0));

        // Signing out the current account selects the next one; signing out the last leaves a guest.
        signOut("alice");
        assertEquals("bob", Account.current().getUsername());
        assertEquals(1, AccountLibrary.getInstance().getAccounts().size());
        signOut("bob");
        assertTrue(AccountLibrary.getInstance().getAccounts().isEmpty());
        assertTrue(Account.current().isGuest());
        assertTrue(Prefs.getBoolean("guest", false));
    }

    @Test
    public void organizationSignupGetsItsAccountFromTheServer() {
        // The organization name comes from this preference, not from the form.
        Prefs.putString("ORGANIZATION_NAME", "Range Unit");
        SpecialSignupActivity screen = Robolectric.buildActivity(SpecialSignupActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_id)).setText("Bravo Team");
        screen.findViewById(R.id.button_submit).performClick();
        // The screen finishes at once, before the server replies, so the pk is awaited below.
        assertTrue(screen.isFinishing());

        // The typed id "Bravo Team" is looked up as "bravo_team": lower case, with the space
        // turned into an underscore.
        Account team = AccountLibrary.getInstance().findByOrganization("bravo_team");
        BackendStandIn.await("the server's pk", () -> team.getUserPk() > 0);
        assertEquals("Range Unit", team.organization);
        assertEquals(team, Account.current());
        // The secret key also comes from the server reply.
        assertFalse(team.getUserSecretKey().isEmpty());
    }
}
