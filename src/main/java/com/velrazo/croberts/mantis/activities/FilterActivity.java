/*
 * Edits the shared session filter. It offers a notes text search with a live count of matching
 * sessions, a sport choice made in FilterSportActivity, a sub-user screen and a reset. The filter
 * object comes from SessionFilter.createDefault() and is fetched again in every onResume, so
 * changes made on the sport screen show up on return. Each edit refreshes the match count, the
 * sport label and the reset button, which turns red while any filter is set.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrazo.croberts.mantis.session.SessionFilter;
import com.velrazo.croberts.mantis.session.SportFilter;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class FilterActivity extends MantisBaseActivity implements View.OnClickListener {
    private String tag = "ShotgunFilterActivity";

    private TextView matchCountView;
    private ImageView clearButton;
    private TextView sportButton;
    private TextView resetButton;
    /**
     * Null until the first onResume; the text watcher checks for that.
     */
    private SportFilter sessionFilter;
    private EditText notesField;

    /**
     * Writes the notes into the filter and recounts; both typing and the clear button use it.
     */
    private void applyNotesFilter(String notes) {
        sessionFilter.setNotes(notes);
        updateMatchCount();
    }

    /**
     * Empty notes hide the clear button and the count. Otherwise the number of sessions matching
     * the whole filter is formatted into num_matched_sessions.
     */
    private void updateMatchCount() {
        clearButton.setVisibility(View.INVISIBLE);
        matchCountView.setVisibility(View.INVISIBLE);

        if (sessionFilter.getNotes().isEmpty()) {
            clearButton.setVisibility(View.INVISIBLE);
            matchCountView.setVisibility(View.INVISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            matchCountView.setVisibility(View.VISIBLE);
            String text = String.format(getResources().getString(R.string.num_matched_sessions), sessionFilter.countSessions());
            matchCountView.setText(text);
        }
    }

    /**
     * Reads a fresh createDefault() filter rather than the field. The button is red while
     * hasFilters() is true and gray otherwise.
     */
    private void updateResetButtonColor() {
        if (SessionFilter.createDefault().hasFilters()) {
            resetButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        } else {
            resetButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        }
    }

    private void updateSportLabel() {
        Integer sportCode = sessionFilter.getSport();
        // A null sport code means there is no sport filter, and it is shown as the All label.
        if (sportCode == null) {
            Logger.logDebug(tag, "SETTING TO ALL");
            sportButton.setText(R.string.all);
        } else {
            Logger.logDebug(tag, "SETTING TO: " + sportCode);
            sportButton.setText(getString(ShotgunSession.getNameResId(sportCode)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sport:
                Intent intent = new Intent(this, FilterSportActivity.class);
                startActivity(intent);
                break;
            case R.id.button_subuser:
                startActivity(new Intent(this, FilterSubusersActivity.class));
                break;
            case R.id.button_reset:
                // Reset clears the filter and writes its notes back to the field. The text watcher
                // then sees equal text and does not reapply, so the refresh calls follow
                // explicitly.
                sessionFilter.reset();
                notesField.setText(sessionFilter.getNotes());
                updateMatchCount();
                updateSportLabel();
                updateResetButtonColor();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_shotgun_filter);

        resetButton = findViewById(R.id.button_reset);
        resetButton.setOnClickListener(this);

        setTitle(R.string.filter_sessions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        notesField = findViewById(R.id.notes_field);
        matchCountView = findViewById(R.id.notes_subtitle);
        clearButton = findViewById(R.id.clear_btn);
        sportButton = findViewById(R.id.button_sport);

        sportButton.setOnClickListener(this);
        findViewById(R.id.button_subuser).setOnClickListener(this);

        // Records that the filter screen has been opened; it is set on every creation.
        Prefs.putBoolean("KNOWS_FILTER_ACTIVITY", true);

        notesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set before the first onResume has no filter to write to and is ignored.
                if (sessionFilter == null) return;
                String newText = s.toString();
                String oldText = sessionFilter.getNotes();
                if (oldText == null) oldText = "";
                // Skipping equal text stops onResume and reset, which write the filter's own notes
                // back, from recounting a second time.
                if (!oldText.equals(newText)) {
                    applyNotesFilter(newText);
                }
                // Runs even when the notes are unchanged, so the button colour follows every edit.
                updateResetButtonColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field already fires the watcher; the explicit apply and colour
                // update leave the filter and the button in the same state either way.
                notesField.setText("");
                applyNotesFilter(notesField.getText().toString());
                updateResetButtonColor();
            }
        });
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
        // Re-read on every resume, because FilterSportActivity changes the sport through
        // SessionFilter.createDefault() and then finishes back here.
        sessionFilter = SessionFilter.createDefault();
        notesField.setText(sessionFilter.getNotes());
        updateMatchCount();
        updateSportLabel();
        updateResetButtonColor();
    }
}
