/*
 * Registers an organization account from an id the user types. The id is normalized, looked up or
 * added in AccountLibrary, and selected; if the account has no server key and the network is
 * available, it is posted to "create-military-user". A successful reply stores the server key
 * through updateAccountPk. The screen finishes with RESULT_OK straight after sending, without
 * waiting for the reply.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.AccountLibrary;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;

import org.json.JSONObject;

public class SpecialSignupActivity extends MantisBaseActivity implements View.OnClickListener {

    private EditText idInput;


    private void finishWithResult () {
        setResult(RESULT_OK);
        finish();
    }

    private String logTag = "SpecialSignupActivity";


    private void registerOrganization () {

        // Spaces become underscores and the result is lowercased, e.g. "Alpha Team" becomes
        // "alpha_team".
        String id = idInput.getText().toString().replaceAll(" ", "_").toLowerCase();
        Account organization = AccountLibrary.getInstance().findByOrganization(id);
        if (organization == null) {
            // A new account takes the organization name saved in Prefs under ORGANIZATION_NAME, or
            // null if none is saved.
            organization = AccountLibrary.getInstance().addAccount(id, Prefs.getString("ORGANIZATION_NAME", null));
        }
        AccountLibrary.getInstance().selectAccount(organization);
        // A key above zero means the server already has the account, so nothing is sent.
        if (organization.getUserPk() > 0) {
            Logger.logDebug(logTag, "Account already exists on the server");
        } else if (ServerRequest.isNetworkAvailable()) {
            Logger.logDebug(logTag, "Internet is available!");
            JSONObject jsonBody = new JSONObject();
            // A failure building the body is logged and the request is still sent with whatever
            // fields were added.
            try {
                jsonBody.put("organization_id", organization.username);
                jsonBody.put("organization", organization.organization);
                Logger.logDebug(logTag, organization.username + " in " + organization.organization);
            } catch (Exception e) {
                Logger.logError(logTag, "" + e, e);
            }
            ApiRequest request = new ApiRequest();
            // The reply can arrive after this screen has finished; the account is then updated by
            // the normalized id.
            request.listener = new ServerRequest.ResponseListener() {

                @Override
                public void onResponse (JSONObject struct) {
                    // optBoolean gives false when "success" is missing, so such replies are logged
                    // as errors.
                    if (struct.optBoolean("success")) {
                        Logger.logDebug(logTag, "SUCCESS: " + struct.toString());
                        AccountLibrary.getInstance().updateAccountPk(id, struct);
                    } else {
                        Logger.logDebug(logTag, "ERROR: " + struct.toString());
                    }
                }
            };
            request.post("create-military-user", jsonBody);
        } else {
            Logger.logDebug(logTag, "Internet is not available");
        }

        // Reached in all three branches, so the caller always gets RESULT_OK.
        finishWithResult();
    }

    @Override
    public void onClick (final View view) {
        // Only the submit button is wired to this listener.
        if (view.getId() == R.id.button_submit) {
            registerOrganization();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_special_signup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        findViewById(R.id.button_submit).setOnClickListener(this);
        idInput = (EditText) findViewById(R.id.input_id);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
