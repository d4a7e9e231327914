/*
 * Manages subusers. A name field and an add button create new ones through SubuserManager, and an
 * embedded SubuserFragment lists them. The fragment reports selection and removal requests back
 * through the SubuserListener callbacks. The selection lives in SubuserManager, and
 * refreshSubusers copies it into the fragment on each resume and after a removal, falling back to
 * the account's own subuser when none is selected.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.fragments.SubuserFragment;
import com.velrazo.croberts.mantis.session.subuser.Subuser;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class AddSubusersActivity extends MantisBaseActivity implements View.OnClickListener, SubuserFragment.SubuserListener {

    private EditText nameInput;
    private SubuserFragment subuserFragment;

    /**
     * Deletes the subuser, copies the current selection from SubuserManager into the fragment,
     * then redraws the rows.
     */
    final void removeSubuser(Subuser subuser) {
        subuser.delete();
        refreshSubusers();
        subuserFragment.reloadRows();
    }

    /**
     * Builds a subuser from the typed name and passes it to SubuserManager, which returns an error
     * message or null on success. On error the message is toasted and the field keeps its text; on
     * success the field is cleared and the list redrawn.
     */
    private void addSubuser() {

        Subuser subuser = new Subuser();
        subuser.setName(nameInput.getText().toString());
        String error = SubuserManager.getInstance().addSubuser(this, subuser);

        if (error != null) {
            Utilities.showToast(error);
        } else {
            nameInput.setText("");
            subuserFragment.reloadRows();
        }

    }

    private void refreshSubusers() {

        if (SubuserManager.getInstance().getSelectedSubuser() == null) {
            subuserFragment.setSelectedSubuser(Subuser.accountSubuser());
        } else {
            subuserFragment.setSelectedSubuser(SubuserManager.getInstance().getSelectedSubuser());
        }

    }

    @Override
    public void onSubuserSelected(Subuser subuser) {
        // Only stores the choice; the fragment picks it up through refreshSubusers.
        SubuserManager.getInstance().setSelectedSubuser(subuser);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_add) {
            addSubuser();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_subusers);

        // Registers this activity for the fragment's selection and removal callbacks when the
        // fragment is found in the layout.
        subuserFragment = (SubuserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_subuser);

        if (subuserFragment != null) {
            subuserFragment.setListener(this);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        nameInput = (EditText) findViewById(R.id.input_name);
        findViewById(R.id.button_add).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSubusers();
    }

    @Override
    public void onSubuserRemoveRequested(final Subuser subuser) {

        // Formats the subuser's name into the confirmation message; the Runnable passed last
        // removes it on the UI thread.
        AlertDialogView.show(getLayoutInflater(), this, getString(R.string.remove_subuser), getString(R.string.confirm_remove_subuser, new Object[]{subuser.name}), getString(R.string.cancel), getString(R.string.yes), null, new Runnable() {
            @Override
            public void run() {
                AddSubusersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AddSubusersActivity.this.removeSubuser(subuser);
                    }
                });
            }
        });

    }

}
