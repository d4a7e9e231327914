/*
 * Collects the sign-up fields when the submit button is pressed, normalises them and checks them
 * in validateInput. The first failing check's message goes to the listener's onError; otherwise
 * submitAccount runs. When no unowned local sessions exist, submitAccount creates the account
 * straight away. Otherwise it shows a dialog whose two callbacks both end in Account.createUser,
 * one of them after wiping local session state. The click handler stores the values in fields, and
 * submitAccount and the dialog callbacks read them from there. The listener is called without a
 * null check, so setListener is expected before the user can submit.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;

public class CreateAccountFragment extends Fragment
{
    /**
     * Receives validation errors directly and is handed to Account.createUser for the outcome of
     * account creation.
     */
    private Account.AuthListener listener;

    /**
     * Values captured at the last submit click; submitAccount and its dialog callbacks read these
     * fields rather than the views.
     */
    private String email;
    private String username;
    private String password;
    private String confirmPassword;

    private TextView emailView;
    private TextView usernameView;
    private TextView password1View;
    private TextView password2View;

    private void submitAccount()
    {
        // A count of zero means there is nothing to reconcile, so the dialog is skipped; any other
        // count routes through the dialog.
        if(Session.countUnowned() == 0)
            Account.createUser(getContext(), username, password, confirmPassword, email, listener);
        else
        {
            // Local sessions exist: either discard them or keep them for the new account
            AlertDialogView.show(getLayoutInflater(), getContext(),
                                  getString(R.string.sync_up_query),null,
                                  getString(R.string.abandon_sessions), getString(R.string.save_to_account),
                                  new Runnable() {
                                      @Override
                                      public void run()
                                      {
                                          // First callback: deletes the local account's sessions,
                                          // then re-initialises the user UUID and fails the
                                          // challenge, so createUser runs only after local state
                                          // is reset.
                                          Session.deleteAllForUser(Account.loadLocalAccount());
                                          Account.initUserUuid();
                                          ChallengeManager.failChallenge();

                                          Account.createUser(getContext(), username, password, confirmPassword, email, listener);
                                      }
                                  },
                                  new Runnable() {
                                      @Override
                                      public void run()
                                      {

                                          // Second callback: creates the account and leaves the
                                          // local sessions untouched.
                                          Account.createUser(getContext(), username, password, confirmPassword, email, listener);
                                      }
                                  });


        }
    }

    public void setListener(Account.AuthListener listener)
    {
        this.listener = listener;
    }

    /**
     * Checks run in a fixed order, and only the first failure's message is returned; null means
     * every check passed. For example, username "ab" with password "123" yields only
     * username_not_valid. Arguments must be non-null, since length() is called on them.
     */
    public String validateInput(String email,String username,String password, String confirmPassword)
    {
        // Minimum lengths are three characters for the username and six for the password.
        if(username.length() < 3)
        {
            return getString(R.string.username_not_valid);

        }else if(password.length() < 6)
        {
            return getString(R.string.password_too_short);
        }
        else if(!confirmPassword.equals(password))
        {
            return getString(R.string.passwords_dont_match);

        }else if(email.contains(" ") || email.length() < 3 || !email.contains("@") || !email.contains("."))
        {
            return getString(R.string.invalid_email);
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views are cached in fields so the click handler can read them later.
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        emailView = (TextView) view.findViewById(R.id.text_email);
        usernameView = (TextView) view.findViewById(R.id.text_username);
        password1View = (TextView) view.findViewById(R.id.text_password1);
        password2View = (TextView) view.findViewById(R.id.text_password2);

        view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Email and username are trimmed, but passwords are kept exactly as typed, so
                // spaces count toward length and matching.
                email = emailView.getText().toString().trim();
                username = usernameView.getText().toString().trim();
                password = password1View.getText().toString();
                confirmPassword = password2View.getText().toString();

                username = username.trim();
                // The email is lower-cased before validation, so the same normalised value is both
                // checked and submitted.
                email = email.toLowerCase().trim();

                String error = validateInput(email,username,password,confirmPassword);

                // Submission happens only when validation returns null.
                if(error != null)
                    listener.onError(error);
                else
                    submitAccount();
            }
        });

        return view;
    }
}
