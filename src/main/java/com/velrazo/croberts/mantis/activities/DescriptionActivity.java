/*
 * Shows one shot fault: its title, its long description, and either a looping muted video or an
 * icon. The problem key and gun type come from saved state when the screen is recreated, and
 * otherwise from the launching intent. onSaveInstanceState stores them again, so recreation keeps
 * the same fault. ShotFault supplies all the content and decides the layout. ShotFault.nextFault
 * links to a related fault, which opens another copy of this screen on top.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velrazo.croberts.mantis.session.ShotFault;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

public class DescriptionActivity extends MantisBaseActivity {

    private String tag = "DescriptionActivity";
    private String problem;
    /**
     * Defaults to 0 when neither the saved state nor the intent carries gun_type.
     */
    private int gunType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            problem = savedInstanceState.getString("problem", null);
            gunType = savedInstanceState.getInt("gun_type", 0);
        } else {
            problem = getIntent().getStringExtra("problem");
            gunType = getIntent().getIntExtra("gun_type", 0);
        }

        // A missing or empty problem key leaves nothing to show, so the user gets a toast and the
        // screen closes before any layout is set.
        if (problem == null || problem.length() == 0) {
            Toast.makeText(DescriptionActivity.this, "Unable to load diagnostic. If this problem persists, please contact support@vendor.example", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ShotFault fault = new ShotFault(this, problem, gunType);
        // Faults with a video use the vertical layout and others use the horizontal one; both
        // layouts must contain every view id looked up below.
        if (fault.hasVideo()) {
            super.setContentView(R.layout.activity_description_vertical);
        } else {
            super.setContentView(R.layout.activity_description_horizontal);
        }

        ImageView image = findViewById(R.id.image);
        TextView labelProblem = findViewById(R.id.label_problem);
        TextView problemLong = findViewById(R.id.problem_long);
        View viewSecondary = findViewById(R.id.view_secondary);
        TextView secondProblem = findViewById(R.id.secondary_problem);
        View divider = findViewById(R.id.divider);
        divider.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());
        final VideoView video = findViewById(R.id.video);

        // The two correction views and the divider stay visible only when isNoIcon() is true;
        // otherwise all three are hidden.
        if (!fault.isNoIcon()) {
            findViewById(R.id.correction_1).setVisibility(View.GONE);
            findViewById(R.id.correction_2).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        // nextFault returns null when no related fault is offered, and the secondary view then
        // keeps its layout visibility.
        final String related = ShotFault.nextFault(this, problem);
        if (related != null) {  // related problem can be shown underneath
            viewSecondary.setVisibility(View.VISIBLE);
            secondProblem.setText(related);
            secondProblem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The problem and the current gun type are passed to the opened screen.
                    Intent intent = new Intent(DescriptionActivity.this, DescriptionActivity.class);
                    intent.putExtra("problem", related);
                    intent.putExtra("gun_type", gunType);
                    startActivity(intent);
                }
            });
        }
        if (fault.getTitle() != null)
            labelProblem.setText(fault.getTitle());
        if (fault.getDescription() != null) {
            problemLong.setText(fault.getDescription());
        }
        try {
            if (fault.getVideo() != null) {
                final ShotFault.Video v = fault.getVideo();
                image.setVisibility(View.GONE);
                video.setVisibility(View.VISIBLE);
                // The video's width is known only after layout, so the height is set on the first
                // global layout. The listener removes itself first, so it runs once. scaleHeight
                // receives the pixel width, and its result is converted from dp to px.
                ViewTreeObserver viewTreeObserver = video.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            video.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            try {
                                int h = Utilities.dpToPxInt(v.scaleHeight(video.getWidth()));
                                video.getLayoutParams().height = h;
                                video.requestLayout();
                            } catch (NullPointerException e) {
                                Analytics.logEvent("VIDEO_VIEW_IS_NULL");
                            }
                        }
                    });
                }
                video.setVideoURI(v.toUri(getPackageName()));
                // Once prepared, playback is muted and looped, so the clip repeats silently until
                // the screen closes.
                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setVolume(0, 0);
                        mp.setLooping(true);
                        video.start();
                    }
                });
            } else
                image.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, fault.getIcon()));
        } catch (OutOfMemoryError e) {
            Logger.logDebug(tag, "Out of memory: cannot load image");
        } catch (RuntimeException e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that onCreate reads, so a recreated screen shows the same fault.
        super.onSaveInstanceState(outState);
        outState.putString("problem", problem);
        outState.putInt("gun_type", gunType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to whatever launched it, which may be an
        // earlier copy of this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
