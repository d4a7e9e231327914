/*
 * Lets the user tune two settings of one detection algorithm, a minimum score and a detection
 * delay, on the settings object the registry returns for the "alg_code" extra (0 when absent).
 * Each setting has an Off/On grid and a slider container. refreshViews shows the grid while the
 * stored value is off and the container while it is on, and picking either grid cell opens the
 * slider. Moving a slider only updates its label, while releasing it writes the value into the
 * settings object and saves it, and a value of zero returns to the grid. Reset restores the
 * defaults and re-syncs every view.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.shotgun.R;

public class AlgorithmOptionsActivity extends MantisBaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Shared settings object from the registry; the slider callbacks write straight into its
     * fields and then call saveSettings.
     */
    private DetectionAlgorithm algorithmSettings;

    private RecyclerView minScoreRecyclerView;
    private RecyclerView delayRecyclerView;
    private TextView minScoreLabel;
    private SeekBar minScoreSeekBar;
    private OptionAdapter minScoreAdapter;

    private TextView delayLabel;
    private SeekBar delaySeekBar;
    private OptionAdapter delayAdapter;

    private View minScoreContainer;
    private View delayContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_algorithm_options);

        // With no extra the id falls back to 0, and every later step works on whatever the
        // registry returns for that id.
        int algId = getIntent().getIntExtra("alg_code", 0);
        algorithmSettings = AlgorithmRegistry.getInstance().findById(algId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById(R.id.button_delay_explain).setOnClickListener(this);
        findViewById(R.id.button_min_score_explain).setOnClickListener(this);

        minScoreLabel = findViewById(R.id.minScoreLabel);
        minScoreContainer = findViewById(R.id.minScoreContainer);

        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Initialize the min score seek bar
        minScoreSeekBar = findViewById(R.id.minScoreSeekBar);
        minScoreSeekBar.setOnSeekBarChangeListener(this);

        // Tints both the track and the thumb; SRC_IN keeps each drawable's shape and replaces its
        // colour.
        minScoreSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.mantisRed), PorterDuff.Mode.SRC_IN);
        minScoreSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.mantisRed), PorterDuff.Mode.SRC_IN);

        minScoreRecyclerView = findViewById(R.id.min_score_settings);
        minScoreAdapter = new OptionAdapter();
        // Two cells, Off at position 0 and On at position 1, shown side by side by the two-column
        // grid set below.
        minScoreAdapter.setCount(2);
        minScoreAdapter.setViewType(4);
        minScoreAdapter.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int position) {
                if (position == 1) {
                    return getString(R.string.on);
                }
                return getString(R.string.off);
            }

            @Override
            public Drawable getIcon(int position) {
                return null;
            }

            @Override
            public Context getContext() {
                return AlgorithmOptionsActivity.this;
            }

            // Any cell, Off included, swaps the grid for the slider; the stored value only changes
            // once the slider is released.
            @Override
            public void onSelected(int position) {
                minScoreContainer.setVisibility(View.VISIBLE);
                minScoreRecyclerView.setVisibility(View.GONE);
            }
        });
        minScoreRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        minScoreRecyclerView.setAdapter(minScoreAdapter);

        delayLabel = findViewById(R.id.delay_label);
        delayContainer = findViewById(R.id.delay_container);

        delaySeekBar = findViewById(R.id.delay_SeekBar);
        delaySeekBar.setOnSeekBarChangeListener(this);

        delaySeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.mantisRed), PorterDuff.Mode.SRC_IN);
        delaySeekBar.getThumb().setColorFilter(getResources().getColor(R.color.mantisRed), PorterDuff.Mode.SRC_IN);

        delayRecyclerView = findViewById(R.id.delay_settings);
        delayAdapter = new OptionAdapter();
        delayAdapter.setCount(2);
        delayAdapter.setViewType(4);
        delayAdapter.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int position) {
                if (position == 1) {
                    return getString(R.string.on);
                }
                return getString(R.string.off);
            }

            @Override
            public Drawable getIcon(int position) {
                return null;
            }

            @Override
            public Context getContext() {
                return AlgorithmOptionsActivity.this;
            }

            @Override
            public void onSelected(int position) {
                delayContainer.setVisibility(View.VISIBLE);
                delayRecyclerView.setVisibility(View.GONE);
            }
        });

        // Runs after both adapters exist and every view is bound, since it sets visibility and
        // progress on all of them; the delay grid gets its layout manager afterwards, which only
        // affects drawing.
        refreshViews();

        delayRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        delayRecyclerView.setAdapter(delayAdapter);

        findViewById(R.id.resetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the fields are reset here; refreshViews then moves the sliders and labels
                // to match them.
                algorithmSettings.resetSettings();
                refreshViews();
            }
        });

    }

    /**
     * Counts minScore above 1 and detectionDelay above 0 as on. setProgress fires
     * onProgressChanged, which writes a rounded label, so each label is set again afterwards to
     * show the exact stored value.
     */
    private void refreshViews() {
        if (algorithmSettings.minScore > 1) {
            minScoreContainer.setVisibility(View.VISIBLE);
            minScoreRecyclerView.setVisibility(View.GONE);

        } else {
            minScoreContainer.setVisibility(View.GONE);
            minScoreRecyclerView.setVisibility(View.VISIBLE);
        }

        if (algorithmSettings.detectionDelay > 0) {
            delayContainer.setVisibility(View.VISIBLE);
            delayRecyclerView.setVisibility(View.GONE);

        } else {
            delayContainer.setVisibility(View.GONE);
            delayRecyclerView.setVisibility(View.VISIBLE);
        }

        // The bar reads back ((progress - 1) / 5) * 5, so the score plus 1 reads back as the score.
        minScoreSeekBar.setProgress(algorithmSettings.minScore + 1);
        minScoreLabel.setText(Integer.toString(algorithmSettings.minScore));

        // Picks the start of the bucket with the largest delay not above the stored one.
        int delayProgress = 0;
        // For a stored delay of 1.2, the bucket values 0.3, 0.5, 0.7 and 1.0 at progress 8, 16, 24
        // and 32 qualify and 1.5 at 40 does not, so the bar lands on 32; a stored 0 leaves it at
        // 0.
        for (int p = 8; p <= delaySeekBar.getMax(); p += 8) {
            float bucketValue = progressToValue(p);
            if (bucketValue <= algorithmSettings.detectionDelay && bucketValue > progressToValue(delayProgress)) {
                delayProgress = p;
            }
        }
        delaySeekBar.setProgress(delayProgress);

        delayLabel.setText(Float.toString(algorithmSettings.detectionDelay));
    }

    /**
     * Skips the dialog when the activity is already finishing, so none is shown over a closing
     * screen.
     */
    private void showInfoDialog(String title, String message) {
        if (isFinishing()) {
            return;
        }

        AlertDialogView.show(getLayoutInflater(), this, title, message, null, getString(R.string.done), null, null);
    }

    /**
     * Maps slider progress to a delay in steps of 8. Progress 20 gives bucket 2 and so 0.5,
     * progress 0 to 7 gives 0 (off), and any bucket above 12 also gives 0.
     */
    private float progressToValue(int progress) {

        int guide = progress / 8;

        switch (guide) {
            case 1:
                return  0.3f;
            case 2:
                return 0.5f;
            case 3:
                return 0.7f;
            case 4:
                return 1f;
            case 5:
                return 1.5f;
            case 6:
                return 2f;
            case 7:
                return 3f;
            case 8:
                return 4f;
            case 9:
                return 5f;
            case 10:
                return 6f;
            case 11:
                return 7f;
            case 12:
                return 8f;

            default:
                return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two explain buttons register this listener, so any other id falls through and
        // is ignored.
        switch (v.getId()) {
            case R.id.button_min_score_explain:
                showInfoDialog(getString(R.string.min_score_threshold), getString(R.string.minScoreInfo));
                break;
            case R.id.button_delay_explain:
                showInfoDialog(getString(R.string.shot_detection_delay), getString(R.string.detection_delay_info));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, but the item still goes to the base class, whose
        // result is returned.
        switch(item.getItemId()){
            case android.R.id.home:
                this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label changes while dragging; nothing is stored until the touch ends.
        if (seekBar == minScoreSeekBar) {
            // Subtracts 1, then rounds down to a multiple of 5: progress 14 gives 13 / 5 = 2 and
            // so 10, while progress 0 or 1 gives 0.
            int finalProgress = ((progress - 1) / 5) * 5;
            minScoreLabel.setText(Integer.toString(finalProgress));

        } else {
            // Any bar other than the min score bar is taken to be the delay bar.
            float progressValue = progressToValue(progress);
            delayLabel.setText(Float.toString(progressValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Not being used, but required
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (seekBar == minScoreSeekBar) {
            // Stores the same rounded value the label showed, so the saved score is a multiple of
            // 5.
            int finalProgress = ((seekBar.getProgress() - 1) / 5) * 5;
            minScoreLabel.setText(Integer.toString(finalProgress));
            algorithmSettings.minScore = finalProgress;

            // A score below 1 means off, so the grid comes back in place of the slider.
            if (finalProgress < 1) {
                minScoreContainer.setVisibility(View.GONE);
                minScoreRecyclerView.setVisibility(View.VISIBLE);
            }

        } else {
            int progress = seekBar.getProgress();
            float progressValue = progressToValue(progress);
            delayLabel.setText(Float.toString(progressValue));
            algorithmSettings.detectionDelay = progressValue;

            // Progress below 8 maps to 0, which counts as off and brings the grid back.
            if (progressValue == 0) {
                delayContainer.setVisibility(View.GONE);
                delayRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        // Saves on every release of either bar, after the field has been written.
        algorithmSettings.saveSettings();
    }
}
