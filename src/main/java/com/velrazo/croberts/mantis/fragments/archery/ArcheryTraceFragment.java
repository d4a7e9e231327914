/*
 * Shows the selected shot's trace, timeline, score and arrow-mark labels, and plays the trace back
 * by stepping a highlight position. onRoundSelected resets every view and reloads it from one
 * shot; resume, refresh and session reset all go through it. Playback is a Handler task that
 * reposts itself every 100 ms, advances the position and feeds it through onFractionChanged.
 * togglePlay starts playback and stops it by dropping the handler. Listeners on the trace and time
 * views are attached in onResume and detached in onPause.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.ShotLabel;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryExplainTraceDialog;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryTimeView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryTraceView;
import com.velrazo.croberts.mantis.customviews.archery.ShakyView;
import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.text.DecimalFormat;

public class ArcheryTraceFragment extends ArcheryBaseFragment
        implements ArcheryTraceView.TraceListener, View.OnClickListener, ArcheryTimeView.TimeListener, ArcheryExplainTraceDialog.OnDoneListener, BaseScalableView.ChangeListener{

    private String tag = "ArcheryTraceFragment";

    private ArcheryTraceView traceView;
    private ShakyView shakyView;
    private ImageView problemsIcon;
    private TextView problemsLabel;
    private ArcheryTimeView timeView;
    private TextView heightLabel;
    private ImageView playButton;
    private TextView scoreLabel;


    private ArcheryExplainTraceDialog helpPopup;
    /**
     * Makes onFractionChanged drop its first call after creation and after each pause.
     */
    private boolean ignoreFirstUpdate = true;
    private DecimalFormat heightFormat = new DecimalFormat("#0.0");

    /**
     * True while playback runs; handler exists only while the step loop is alive and is set to
     * null when playback stops, which ends the loop.
     */
    public boolean playing = false;
    public Handler handler = null;


    // <editor-fold desc="play">
    private void scheduleStep() {
        // A null handler means playback was stopped, so the chain of posted steps ends here.
        if (handler == null)
            return;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    Float at = traceView.highlightPosition;
                    // With no highlight yet, playback starts at -defaultScale, and the time view
                    // is given the position shifted by defaultScale.
                    if (at == null)
                        at = -ArcheryController.defaultScale;

                    if (at < 1.0f) {
                        Logger.logDebug(tag, "AT: " + at);
                        // Each 100 ms tick adds 0.01, so moving the position by 1.0 takes 100
                        // ticks, about ten seconds.
                        at += .01f;
                        timeView.touchFraction = at + ArcheryController.defaultScale;
                        timeView.invalidate();

                        ArcheryTraceFragment.this.onFractionChanged(at);
                    }
                    else {
                        Logger.logDebug(tag, "DONE");
                        timeView.touchFraction = 0f;
                        timeView.invalidate();

                        // At 1.0 or beyond, the time view and highlight are reset and togglePlay
                        // stops playback, which nulls the handler so the scheduleStep call below
                        // returns.
                        traceView.applyHighlight(null);
                        togglePlay();
                    }
                }

                // Runs after every tick, including the last, and relies on the null check in
                // scheduleStep to stop.
                scheduleStep();
            }
        }, 100);
    }

    private void showHelp() {
        if (getActivity() == null)
            return;

        // Allows one help dialog at a time; onDone clears helpPopup so the next tap can open
        // another.
        if (helpPopup == null){
            helpPopup = new ArcheryExplainTraceDialog(this);
            helpPopup.show(getActivity());
        }
    }

    private void togglePlay() {
        playing = !playing;
        if (playing) {
            Logger.logDebug(tag, "PLAY");
            traceView.clearData();
            Float loc = traceView.highlightPosition;
            if (loc == null)
                loc = 0f;
            if (loc >= 0.9) {
                shakyView.setVisibility(View.GONE);
                traceView.setHighlight(null);
            }
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.pause_24_white));
            // Handler() binds to the calling thread's looper, so the posted steps run on whichever
            // thread started playback.
            if (handler == null)
                handler = new Handler();
            scheduleStep();
        }
        else {
            shakyView.setVisibility(View.GONE);
            Logger.logDebug(tag, "STOP");
            // Removing all pending callbacks and dropping the handler ensures no queued step runs
            // after stopping.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            handler = null;
            if (getContext() != null)
                playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_24_white));
        }
    }
    // </editor-fold>

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the selected round before the view listeners are attached.
        onRoundSelected(ArcheryController.getInstance().getSelectedRound(), false);
        timeView.listener = this;
        traceView.listener = this;
        traceView.changeListener = this;
    }



    @Override
    public void onRoundSelected(ArcheryShotAnalyzer shot, boolean wasDoubleTap) {

        // A running playback is stopped first so it does not keep stepping through the previous
        // shot's trace.
        if (playing)
            togglePlay();

        heightLabel.setText("--");
        traceView.clearData();
        shakyView.setVisibility(View.GONE);
        traceView.setHighlight(null);

        traceView.updateShot(shot, wasDoubleTap);

        timeView.touchFraction = 0f;
        timeView.setShot(shot);

        problemsIcon.setVisibility(View.GONE);
        problemsLabel.setVisibility(View.GONE);
        scoreLabel.setText("--");

        if (shot != null) {
            Logger.logDebug(tag, "Shot sql_id: " + shot.shotId);
            // Score shows one decimal; DecimalFormat rounds half-even by default, so 9.25 shows as
            // 9.2.
            String score = heightFormat.format(shot.score);
            scoreLabel.setText(score);
            Logger.logDebug(tag, "Displaying my score as: " + score);


            if (shot.arrowMarks.size() > 0) {
                problemsIcon.setVisibility(View.VISIBLE);
                problemsLabel.setVisibility(View.VISIBLE);

                // Mark labels are joined with a comma and a space, so labels A and B show as "A,
                // B".
                StringBuilder str = new StringBuilder();
                for (ShotLabel mark : shot.arrowMarks) {
                    if (str.length() > 0)
                        str.append(", ");
                    str.append(mark.label);
                }
                problemsLabel.setText(str.toString());
            }
        }
        else
            Logger.logDebug(tag, "updateView with null shot");
    }

    @Override
    public void onChanged() {
        shakyView.setVisibility(View.GONE);
    }



    @Override
    public void onDone() {
        helpPopup = null;
    }

    @Override
    public void onRefresh() {
        onRoundSelected(ArcheryController.getInstance().getSelectedRound(), false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View filterView = inflater.inflate(R.layout.fragment_archery_trace, container, false);

        traceView = (ArcheryTraceView) filterView.findViewById(R.id.traceView);
        shakyView = (ShakyView) filterView.findViewById(R.id.view_shaky);
        problemsIcon = (ImageView) filterView.findViewById(R.id.image_problems);
        problemsLabel = (TextView) filterView.findViewById(R.id.label_problems);
        timeView = (ArcheryTimeView) filterView.findViewById(R.id.view_time);
        heightLabel = (TextView) filterView.findViewById(R.id.label_height);
        playButton = (ImageView) filterView.findViewById(R.id.button_play);
        scoreLabel = (TextView) filterView.findViewById(R.id.label_score);

        playButton.setOnClickListener(this);

        View view = filterView.findViewById(R.id.button_help);
        view.setOnClickListener(this);

        return filterView;
    }



    @Override
    public void onScaleChanged(float scale) {
        // Shows the scale with one decimal and a degree sign, so 12.34 becomes 12.3°.
        heightLabel.setText(heightFormat.format(scale) + "\u00b0");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_play:
                togglePlay();
                break;

            case R.id.button_help:
                showHelp();
                break;
        }
    }


    @Override
    public void onSessionReset() {
        // Passing null returns every view to its empty state, with score and height shown as --.
        onRoundSelected(null, false);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Re-arms the first-update skip and detaches listeners, so no view callbacks reach this
        // fragment until onResume attaches them again.
        ignoreFirstUpdate = true;
        timeView.listener = null;
        traceView.listener = null;
        traceView.changeListener = null;
    }

    @Override
    public void onFractionChanged(float fraction) {

        // The first call after creation or a pause is consumed without highlighting, including a
        // call from playback.
        if (ignoreFirstUpdate) {
            ignoreFirstUpdate = false;
            return;
        }

        traceView.applyHighlight(fraction);
        shakyView.setVisibility(View.VISIBLE);
        // The shaky view gets its own copy of the trace points rather than the trace's list.
        shakyView.loadSegment(fraction, new java.util.ArrayList<>(traceView.trace.points));
    }

    @Override
    public void onRoundCleared() {
    }
}
