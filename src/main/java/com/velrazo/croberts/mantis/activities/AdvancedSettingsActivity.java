/*
 * Shows an on/off toggle for the velocity breakdown flag held in the ShotgunSettings singleton,
 * plus a button that explains the feature. The OptionAdapter has two options: index 0 is off and
 * index 1 is on. Choosing one writes the flag, and refreshVelocityToggle then reads it back to
 * mark the matching option, so the highlight follows the stored value rather than the tap. The
 * info button opens a dialog that has only a done button.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.shotgun.R;

public class AdvancedSettingsActivity extends MantisBaseActivity implements View.OnClickListener {

    private OptionAdapter settingsAdapter;

    /**
     * Maps the stored flag to an option index: true marks 1 (on) and false marks 0 (off).
     */
    private void refreshVelocityToggle() {

        if (ShotgunSettings.getInstance().isVelocityBreakDown()) {
            this.settingsAdapter.setSelected(1);
        } else {
            this.settingsAdapter.setSelected(0);
        }

    }

    public void setVelocityBreakdownEnabled(boolean enabled) {
        ShotgunSettings.getInstance().setVelocityBreakDown(enabled);
        refreshVelocityToggle();
    }

    /**
     * Returns early when the activity is finishing, so no dialog is opened over a closing screen.
     */
    private void showInfoDialog(String title, String message) {

        if (isFinishing()) {
            return;
        }

        String doneButton = getString(R.string.done);
        AlertDialogView.show(getLayoutInflater(), this, title, message, null, doneButton, null, null);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_velocity_breakdown_explain) {
            showInfoDialog(getString(R.string.velocity_breakdown_view), getString(R.string.velocity_breakdown_info));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_advanced_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.settingsAdapter = new OptionAdapter();
        settingsAdapter.setCount(2);
        settingsAdapter.setViewType(4);
        settingsAdapter.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int index) {
                // Index 1 is titled on; any other index is titled off.
                return index == 1 ? AdvancedSettingsActivity.this.getString(R.string.on) : AdvancedSettingsActivity.this.getString(R.string.off);
            }

            @Override
            public Context getContext() {
                return AdvancedSettingsActivity.this;
            }

            @Override
            public void onSelected(int index) {
                // Index 1 enables the breakdown and any other index disables it; the toggle is
                // then redrawn from the stored value.
                AdvancedSettingsActivity.this.setVelocityBreakdownEnabled(index == 1);
            }

            @Override
            public Drawable getIcon(int index) {
                return null;
            }
        });

        // Marks the stored value before the adapter is attached, so the first draw already shows
        // the right option.
        this.refreshVelocityToggle();

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.velocity_breakdown_settings);
        // Two columns, so off and on sit side by side.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(settingsAdapter);


        findViewById(R.id.button_velocity_breakdown_explain).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

}
