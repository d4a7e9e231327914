/*
 * Edits the simulator settings held by the ShooterSettings singleton: an off/on choice and a code
 * and endpoint text field. The choice is a two-item OptionAdapter where position 1 means on and 0
 * means off, and every change goes through setSimulatorModeEnabled, which also shows or hides the
 * code container. Both text fields store their trimmed text after each edit. onCreate fills the
 * fields from the stored values, then applies the stored mode before attaching the adapter to its
 * grid.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;

/**
 * Simulator settings: an on/off option plus code and endpoint fields. All three are stored on
 * the ShooterSettings instance as they change.
 */
public class SimulatorSettingsActivity extends MantisBaseActivity implements View.OnClickListener {

    /**
     * Visible only while simulator mode is on.
     */
    private View simulatorCodeContainer;
    private EditText simulatorCodeInput, simulatorEndpointInput;

    private OptionAdapter modeAdapter;


    /**
     * Skips the dialog once the activity is finishing, when it can no longer be shown.
     */
    private void showInfoDialog (final String title, final String message) {
        if (isFinishing()) {
            return;
        }


        AlertDialogView.show(getLayoutInflater(), this, title, message, null, getString(R.string.done), null, null);
    }


    /**
     * The single path for mode changes, called both on selection and at startup with the stored
     * value, so startup writes the same value back.
     */
    public void setSimulatorModeEnabled (boolean enabled) {
        simulatorCodeContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        modeAdapter.setSelected(enabled ? 1 : 0);

        ShooterSettings.getInstance().setSimulatorMode(enabled);
    }

    @Override
    public void onClick (final View view) {

        // Only the explain button has this activity as its click listener.
        if (view.getId() == R.id.button_simulator_mode_explain) {
            showInfoDialog("Simulator Mode", "If you're using a third party simulator, you can set it up here.");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_simulator_settings);
        simulatorCodeContainer  = findViewById(R.id.simulator_code_container);
        simulatorCodeInput = (EditText) findViewById(R.id.simulator_code_input);
        simulatorEndpointInput = (EditText) findViewById(R.id.simulator_endpoint_input);
        // Focus changes are only logged.
        simulatorCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("alex","On FOCUS CHANGED!!!");
            }
        });
        simulatorCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("alex","beforetextchanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("alex","ontextchanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed on each edit, so " abc " is stored as "abc".
                String input = s.toString().trim();
                ShooterSettings.getInstance().setSimulatorCode(input);

            }
        });

        simulatorEndpointInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("alex","beforetextchanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("alex","ontextchanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored trimmed on each edit, like the code.
                String input = s.toString().trim();
                ShooterSettings.getInstance().setSimulatorEndpoint(input);

            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        findViewById(R.id.button_simulator_mode_explain).setOnClickListener(this);


        final RecyclerView modeOptions = findViewById(R.id.simulator_mode_settings);

        modeAdapter = new OptionAdapter();
        // Two options: position 0 is off, position 1 is on.
        modeAdapter.setCount(2);
        modeAdapter.setViewType(4);
        modeAdapter.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle (int position) {

                if(position == 1){
                    return getString(R.string.on);
                }
                return getString(R.string.off);
            }

            @Override
            public Context getContext () {
                return SimulatorSettingsActivity.this;
            }

            @Override
            public Drawable getIcon (int position) {
                return null;
            }

            @Override
            public void onSelected (int selectedPosition) {
                // setSimulatorModeEnabled sets the same selection again and saves the mode, with
                // position 1 as on.
                modeAdapter.setSelected(selectedPosition);
                setSimulatorModeEnabled(selectedPosition == 1);
            }
        });
        // The watcher is already attached, so this setText also runs afterTextChanged and saves
        // the code back trimmed.
        simulatorCodeInput.setText((ShooterSettings.getInstance().getSimulatorCode()));
        String endpoint = ShooterSettings.getInstance().getSimulatorEndpoint();
        // The field is filled only for a stored endpoint longer than 10 characters; a null or
        // shorter one, say of 8 characters, leaves the field empty and, with no text change, the
        // stored value untouched.
        if(endpoint != null && endpoint.length()>10){
            simulatorEndpointInput.setText((endpoint));
        }
        Log.i("alex","Sim Mode: " + ShooterSettings.getInstance().isSimulatorActive());
        // modeAdapter must already exist here because setSimulatorModeEnabled calls setSelected on
        // it.
        setSimulatorModeEnabled(ShooterSettings.getInstance().isSimulatorActive());

        modeOptions.setLayoutManager(new GridLayoutManager(this, 2));
        modeOptions.setAdapter(modeAdapter);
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
