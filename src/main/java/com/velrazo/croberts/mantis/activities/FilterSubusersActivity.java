/*
 * Lets the user pick a subuser for the session filter through an embedded SubuserFragment.
 * onCreate sets the fragment up with an "all" row and with removal turned off. onResume shows the
 * filter's current subuser as selected, and each pick is written back through
 * SessionFilter.createDefault().
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.velrazo.croberts.mantis.session.SessionFilter;
import com.velrazo.croberts.mantis.session.SportFilter;
import com.velrazo.croberts.mantis.session.subuser.Subuser;
import com.velrazo.croberts.mantis.fragments.SubuserFragment;
import com.velrazo.croberts.mantis.shotgun.R;

public class FilterSubusersActivity extends MantisBaseActivity implements SubuserFragment.SubuserListener {

    private SubuserFragment subuserFragment;
    private SportFilter appStore;

    @Override
    public void onSubuserSelected(Subuser su) {
        // Writes through SessionFilter.createDefault(), the same call onResume uses to read the
        // selection back.
        SessionFilter.createDefault().setSubuser(su);
    }

    @Override
    public void onSubuserRemoveRequested(Subuser su) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_filter_subuser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        subuserFragment = (SubuserFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_subuser);
        // The fragment comes from the inflated layout. If it is not found, no listener or options
        // are set.
        if (subuserFragment != null) {
            subuserFragment.setListener(this);
            subuserFragment.setShowAllRow(true);
            subuserFragment.setAllowRemove(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen, and the call still goes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appStore = SessionFilter.createDefault();
        // Re-reads the filter on every resume and marks its subuser as selected in the list.
        subuserFragment.setSelectedSubuser(appStore.getSubuser());
    }
}
