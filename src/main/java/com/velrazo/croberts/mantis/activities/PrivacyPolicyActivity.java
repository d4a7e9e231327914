/*
 * Shows the privacy policy. Tapping accept stores "accepted_privacy_policy" as true in Prefs and
 * closes the screen; leaving any other way stores nothing.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

public class PrivacyPolicyActivity extends MantisBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_privacy_policy);

        findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Prefs.putBoolean("accepted_privacy_policy", true);
                finish();
            }
        });
    }
}
