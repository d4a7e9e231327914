/*
 * Velocity breakdown for the selected shotgun shot, drawn as a heat trace plus horizontal and
 * vertical heat charts of the set that holds the shot. A seek bar running from 0 to 100 moves a
 * highlight frame over the timeline and sets the trace highlight. Playback steps the bar by 1
 * every 50 ms. Touching either chart stops playback and jumps to the touched position. On resume
 * and on each shot selection, the matching set is found in the history and pushed to all three
 * views.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.customviews.shotgun.HeatChartView;
import com.velrazo.croberts.mantis.customviews.shotgun.HeatTraceView;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class VelocityBreakdownFragment extends BaseShotgunFragment implements View.OnTouchListener, View.OnClickListener {

    private HeatTraceView traceView;
    private HeatChartView horizontalChart;
    private HeatChartView verticalChart;
    private String tag = "ShotgunVelocityBreakDownFragment";
    private SeekBar seekBar;
    private View timeFrame;
    private ImageView playButton;
    /**
     * Frame width in pixels, 16% of the frame's first laid-out width. It stays 0 until that layout
     * pass runs.
     */
    private int frameWidth;
    private Handler handler = new Handler();
    /**
     * Each playback step checks this flag, and onDestroyView clears it along with the handler.
     */
    private boolean playing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shotgun_velocity_break_down, container, false);

        horizontalChart = view.findViewById(R.id.chart_horizontal);
        verticalChart = view.findViewById(R.id.chart_vertical);
        traceView = view.findViewById(R.id.trace);
        seekBar = view.findViewById(R.id.timer);
        timeFrame = view.findViewById(R.id.time_frame);
        playButton = view.findViewById(R.id.button_play);

        traceView.showOnlyKeyMarkers = true;

        horizontalChart.showTimeAxis = true;
        horizontalChart.setLabels("HORIZONTAL", "Velocity Direction");
        horizontalChart.showLabels = true;
        horizontalChart.setOnTouchListener(this);
        horizontalChart.showOnlyKeyMarkers = true;
        horizontalChart.markerSize = 10;


        verticalChart.showTimeAxis = false;
        verticalChart.setLabels("VERTICAL", "Velocity Direction");
        verticalChart.showLabels = true;
        verticalChart.setOnTouchListener(this);
        verticalChart.showOnlyKeyMarkers = true;
        verticalChart.markerSize = 10;

        playButton.setOnClickListener(this);

        // Every progress change moves the highlight, whether it comes from the user, from playback
        // or from a chart touch setting the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateHighlight(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        view.findViewById(R.id.button_help).setOnClickListener(this);

        // Size the highlight frame to 16% of its laid-out width once layout is done
        ViewTreeObserver vto = timeFrame.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed on its first call so the width is read and shrunk only once.
                    // Otherwise the requested relayout would shrink it again each pass. A 1000 px
                    // frame becomes 160 px.
                    timeFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = timeFrame.getWidth();
                    frameWidth = (int)(width * .16);
                    timeFrame.getLayoutParams().width = frameWidth;
                    timeFrame.requestLayout();
                }

            });
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_help:
                onHelpClicked();
                break;
            case R.id.button_play:
                setPlaying(!playing);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any queued step first, so toggling never leaves two loops running. Starting above 80
     * rewinds to 0: at 90 playback restarts from the beginning, while at 50 it continues from 50.
     */
    private void setPlaying(boolean playing) {
        handler.removeCallbacksAndMessages(null);
        this.playing = playing;
        if (this.playing) {
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.pause_24_white));
            if (seekBar.getProgress() > 80) {
                seekBar.setProgress(0);
            }
            advanceProgress(seekBar.getProgress());
        } else {
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_24_white));
        }
    }

    /**
     * Sets and highlights the given step, then 50 ms later calls itself with the next value while
     * playing. At 100 it rewinds to 0, clears the trace highlight range and stops. A full run from
     * 0 is 101 steps, about five seconds.
     */
    private void advanceProgress(final int progress) {
        seekBar.setProgress(progress);
        updateHighlight(progress);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    if (progress < 100) {
                        int newProgress = progress + 1;
                        advanceProgress(newProgress);
                    } else {
                        seekBar.setProgress(0);
                        updateHighlight(0);
                        traceView.setHighlightRange(null, null);
                        setPlaying(false);
                    }
                }
            }
        }, 50);
    }

    /**
     * Maps a 0 to 100 position onto the fragment view's width and centers the frame there by
     * subtracting 8%, half of the 16% frame, then clamps the frame to the edges. With width 1000
     * and frame 160, 50 gives start 420. At 2, start is -60 and is clamped to 0. At 98, start is
     * 900 and is clamped to 840.
     */
    private void updateHighlight(int percental) {
        int width = getView().getWidth();
        float mid = width * ((float)percental/(float)100);
        float start = mid - (width * .08f);
        if (start < 0) {
            start = 0;
        } else if (start + frameWidth > width) {
            start = width - frameWidth;
        }
        Logger.logDebug(tag, "percental: " + percental + " mid: " + mid + " start: " + start + " width: " + width + " frame_width: " + frameWidth);

        timeFrame.setX(start);
        traceView.setHighlight(percental);
    }

    /**
     * Stops playback, then turns the touch's screen X into a percentage of the touched chart's
     * width and sets the bar, whose listener moves the highlight. Raw X counts from the screen's
     * left edge: 300 on a 600 px chart gives 50. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int width = v.getWidth();
        if (width > 0) {
            setPlaying(false);
            float rawX = event.getRawX();
            int progress = (int) (100 * (rawX / width));
            Logger.logDebug(tag, rawX + " / " + width);
            seekBar.setProgress(progress);
        }
        return false;
    }

    @Override
    public void onSessionStarted() {
        super.onSessionStarted();
    }

    /**
     * After the base registration, shows whatever shot the controller has selected, with the swipe
     * flag off.
     */
    @Override
    public void onResume() {
        super.onResume();
        onShotSelected(ShotgunController.getInstance().getSelectedShot(), false);
    }

    /**
     * Stops playback so no queued step touches views after they are torn down.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        super.onDestroyView();
    }


    /**
     * Empties all three views. The next shot selection fills them again.
     */
    @Override
    public void onSessionReset() {
        traceView.clearData();
        horizontalChart.clearData();
        verticalChart.clearData();
    }

    /**
     * Scans the history sets in order and uses the first one that contains the shot, writing the
     * shot's sequence into that set's speed field before display. If no set matches, nothing
     * changes.
     */
    @Override
    public void onShotSelected(ShotgunShot shot, boolean fromSwipe) {
        for (ShotgunSet shotgunSet : ShotgunController.getInstance().history.getSets()) {
            if (shotgunSet.containsShot(shot)) {
                shotgunSet.speed = shot.sequence;
                showShotgunSet(shot, shotgunSet);
                break;
            }
        }
    }

    private void showShotgunSet(ShotgunShot shot, final ShotgunSet shotgunSet) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the highlight before loading the set keeps an old highlight position
                // from showing on new data.
                traceView.clearHighlight();
                traceView.setShotgunSet(shotgunSet);
                horizontalChart.setShotgunSet(shotgunSet);
                verticalChart.setShotgunSet(shotgunSet);
            }
        });
    }

    /**
     * Refresh shows a help dialog with the velocity breakdown explanation and an empty headline.
     * It is skipped when the activity is missing or finishing.
     */
    @Override
    public void onRefresh() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            String headline = "";
            String message = getString(R.string.velocity_breakdown_explain);

            AlertDialogView.show(getLayoutInflater(), activity,
                    headline, message, null, getString(R.string.done), null,
                    null);
        }
    }

    private void onHelpClicked() {

    }

    @Override
    public void onDataChanged() {

    }
}
