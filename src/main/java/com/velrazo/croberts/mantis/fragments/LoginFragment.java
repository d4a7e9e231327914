/*
 * Collects a username and password, checks their lengths locally, and then asks Account to verify
 * them. When local sessions with no owner exist, a dialog first offers two paths: one deletes the
 * local account's sessions, resets the user uuid and fails the current challenge before verifying,
 * while the other verifies and keeps them. Local errors and the verification both report through
 * the AuthListener from setCallback, so it must be set before the submit button is pressed. The
 * reset button opens a password reset page in a browser.
 */
package com.velrazo.croberts.mantis.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class LoginFragment extends Fragment {
    private String TAG = "LoginFragment";

    private TextView usernameView;
    private TextView passwordView;

    private Account.AuthListener callback;

    private String username;
    private String password;

    /**
     * Uses the username and password fields stored by the submit handler, so it is only called
     * after they are filled and checked.
     */
    private void attemptLogin() {
        // With no unowned sessions the credentials are verified straight away and no dialog is
        // shown.
        if (Session.countUnowned() == 0) {
            Account.verifyCredentials(getContext(), username, password, callback);
        } else {
            AlertDialogView.show(getLayoutInflater(), getContext(), getString(R.string.sync_up_query), null, getString(R.string.abandon_sessions), getString(R.string.save_to_account), new Runnable() {
                @Override
                public void run() {
                    // This path wipes the local account's sessions, gives the user a new uuid and
                    // fails the current challenge, and only then verifies.
                    Session.deleteAllForUser(Account.loadLocalAccount());
                    Account.initUserUuid();
                    ChallengeManager.failChallenge();
                    Account.verifyCredentials(getContext(), username, password, callback);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Account.verifyCredentials(getContext(), username, password, callback);
                }
            });
        }
    }

    public void setCallback(Account.AuthListener listener) {
        callback = listener;
    }

    @Nullable
    public String validateCredentials(String username, String password) {
        if (username.length() < 3) {
            return getString(R.string.username_not_valid);
        }
        if (password.length() < 6) {
            return getString(R.string.password_too_short);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        usernameView = (TextView)view.findViewById(R.id.text_username);
        passwordView = (TextView)view.findViewById(R.id.text_password1);

        Button submitButton = (Button)view.findViewById(R.id.button_submit);

        Button resetButton = (Button)view.findViewById(R.id.resetpassword);


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = usernameView.getText().toString();
                password = passwordView.getText().toString();

                // Only the username is trimmed; spaces typed in the password are kept and count
                // toward its six characters.
                username = username.trim();

                String reason = validateCredentials(username, password);

                if (reason != null) {
                    // Local errors go to the same callback as the verification results.
                    callback.onError(reason);
                } else {
                    attemptLogin();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Logger.logDebug(TAG, "Reset password...");

                // An ACTION_VIEW intent with a web address lets the system open the reset page in
                // a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse("https://train.vendor.example/reset/"));
                startActivity(i);
            }
        });



        return view;
    }
}
