/*
 * Shows the shotgun set that holds the selected shot as a heat chart and a heat trace, with a
 * timer that sweeps a highlight frame across the trace. onResume and onShotSelected find the set
 * in the controller's history, and showShotgunSet fills the views on the UI thread. The timer's
 * progress (0–100) drives positionFrame, whether it comes from a drag, a touch on the chart or the
 * 50 ms playback chain run by the handler. The heat slider stores its value in ShotgunSettings and
 * reapplies the selection. The help and problems dialogs are each kept to one open at a time by
 * fields that their done callbacks clear.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.customviews.shotgun.ExplainProblemsDialog;
import com.velrazo.croberts.mantis.customviews.shotgun.ExplainTraceDialog;
import com.velrazo.croberts.mantis.customviews.shotgun.HeatChartView;
import com.velrazo.croberts.mantis.customviews.shotgun.HeatTraceView;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class ShotgunHeatFragment extends BaseShotgunFragment implements View.OnTouchListener, View.OnClickListener, ExplainTraceDialog.ExplainTraceListener,
        ExplainProblemsDialog.ExplainProblemsListener {

    private String logTag = "ShotgunHeatFragment";
    private ImageView playButton;
    private SeekBar heatSeekBar;
    private HeatChartView heatChart;
    private HeatTraceView heatTrace;
    private View timeFrame;
    private View problemsButton;
    private SeekBar timer;
    private View editButton;
    private View editChartView;
    /**
     * Runs the playback steps; setPlaying and onDestroyView remove all its pending callbacks.
     */
    private Handler handler = new Handler();
    private boolean playing = false;
    private ExplainProblemsDialog problemsDialog;
    private TextView problemsLabel;
    private ExplainTraceDialog helpDialog;
    /**
     * Set once after the first layout to 16% of the time frame's width, and 0 until then.
     */
    private int frameWidth;


    /**
     * Shows one playback step, then schedules the next 50 ms later, so a sweep from 0 to 100 takes
     * 101 steps, about 5 seconds. positionFrame is also called directly because setProgress does
     * not fire the listener when the value is unchanged.
     */
    private void advancePlayback(final int progress) {

        timer.setProgress(progress);
        positionFrame(progress);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a stopped playback leaves the timer where it is
                if(playing) {
                    // Reaching 100 ends the sweep: the timer rewinds to 0, the highlight range
                    // clears and playback stops.
                    if(progress < 100) {
                        advancePlayback(progress + 1);
                    }
                    else {
                        timer.setProgress(0);
                        positionFrame(0);
                        heatTrace.setHighlightRange(null, null);

                        setPlaying(false);
                    }
                }
            }
        }, 50);
    }

    /**
     * The threshold is saved on every change, even with no shots; the selection is reapplied only
     * when the session has shots.
     */
    private void seekTo(int progress) {
        ShotgunSettings.getInstance().setHeatThreshold(progress);
        if(ShotgunController.getInstance().getSessionShotCount()==0) {
            return;
        }

        ShotgunController.getInstance().restoreSelection();
    }

    private void setPlaying(boolean newPlayingStatus) {

        playing = newPlayingStatus;
        // Dropping pending steps first means at most one playback chain runs, even on repeated
        // toggles.
        handler.removeCallbacksAndMessages(null);

        if(playing) {

            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.pause_24_white));
            // Restarting near the end rewinds, so a resume at 85 plays from 0 rather than a short
            // tail.
            if(timer.getProgress()>80) {
                timer.setProgress(0);
            }
            advancePlayback(timer.getProgress());
        }
        else {
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_24_white));

        }

    }

    /**
     * Centres a window 16% of the pane wide on the given percent and clamps it inside the pane.
     * With a pane of 1000 and frameWidth 160: 50 gives middle 500 and start 420; 2 gives start
     * -60, clamped to 0; 98 gives start 900, and 900+160 > 1000 so start becomes 840.
     */
    private void positionFrame(int percental) {

        int paneWidth = getView().getWidth();
        float ppercental = percental/100f;
        float middle = ppercental*paneWidth;
        float start = middle-(0.16f)/2f*paneWidth;
        if(start<0) {
            start = 0;
        }
        else if(start+frameWidth>paneWidth) {
            start = paneWidth -frameWidth;
        }

        Logger.logDebug(logTag, "percental: " + percental +" mid: " + middle + " start: " + start  + " width: " + paneWidth + " frame_width: " + frameWidth);

        timeFrame.setX(start);

        // The trace gets the raw percent, not the pixel position.
        heatTrace.setHighlight(percental);


    }



    private void toggleEditChart(){
        if(editChartView.getVisibility()==View.VISIBLE) {
            editChartView.setVisibility(View.GONE);
        }
        else {
            editChartView.setVisibility(View.VISIBLE);

        }
    }


    private void showHelp() {
        if(getActivity()==null) {
            return;
        }

        // A second help dialog is never opened while one is showing. onExplainTraceDone clears the reference
        // so help can open again.
        if(helpDialog==null) {
            helpDialog = new ExplainTraceDialog(this);
            helpDialog.show(getActivity());
        }
    }

    /**
     * Loads the events of the controller's selected shot when the dialog opens; onDone clears the
     * field so it can open again.
     */
    private void showProblems() {

        if(problemsDialog == null) {
            problemsDialog = new ExplainProblemsDialog(this);

            problemsDialog.loadProblems(ShotgunController.getInstance().getSelectedShot(), getContext());
            problemsDialog.show(getActivity());
        }

    }


    /**
     * Does nothing when the fragment is detached; otherwise the view updates run through
     * runOnUiThread.
     */
    private void showShotgunSet(final ShotgunShot selectedShot, final ShotgunSet set) {
        Activity activity = getActivity();

        if(activity==null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String summary;

                if(ShotgunController.getInstance().getSession().getShots().size()==0) {
                    // The edit button stays in the layout but is hidden while the session has no
                    // shots.
                    editButton.setVisibility(View.INVISIBLE);
                }
                else {
                    editButton.setVisibility(View.VISIBLE);
                }

                summary = selectedShot.getEventSummary();
                problemsLabel.setText(summary);

                // An empty event summary removes the problems button from the layout.
                if(summary.isEmpty()) {
                    problemsButton.setVisibility(View.GONE);
                }
                else {
                    problemsButton.setVisibility(View.VISIBLE);
                }

                // The old highlight is cleared before the new set is drawn, so it does not carry
                // over to another set.
                heatTrace.clearHighlight();
                heatTrace.setShotgunSet(set);
                heatChart.setShotgunSet(set);

            }
        }); }

    @Override
    public void onStart() {
        super.onStart();
        // Help opens on its own at each start while trace help is enabled and no help dialog is
        // open.
        if(helpDialog==null && ExplainTraceDialog.isTraceEnabled()) {
            showHelp();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The selected shot is drawn again and the edit chart is collapsed on every resume.
        onShotSelected(ShotgunController.getInstance().getSelectedShot(), false);
        editChartView.setVisibility(View.GONE);
        // Setting the slider fires its listener, which writes the same threshold back and may
        // reapply the selection.
        heatSeekBar.setProgress(ShotgunSettings.getInstance().getHeatThreshold());
    }

    @Override
    public void onDestroyView() {
        // Stops playback before the views go, so no scheduled step runs against a destroyed view.
        playing = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onSetSelected(ShotgunSet set) {
        heatTrace.setTrace(set);
        heatChart.setData(set);
    }

    @Override
    public void onSessionReset() {

        heatTrace.clearData();
        heatChart.clearData();
        problemsButton.setVisibility(View.INVISIBLE);
        problemsLabel.setText("");
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onExplainTraceDone() {
        helpDialog = null;
    }

    @Override
    public void onDone() {
        problemsDialog = null;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onShotSelected(ShotgunShot shot, boolean live) {
        // Uses the first history set that contains the shot and copies the shot's sequence into
        // the set's speed; if no set contains it, the views are left as they are. The live flag is
        // not used.
        for(ShotgunSet set: ShotgunController.getInstance().history.getSets()) {
            if(set.containsShot(shot)) {
                set.speed = shot.sequence;
                showShotgunSet(shot, set);

                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shotgun_heat, container, false);
        heatChart = (HeatChartView) view.findViewById(R.id.chart);
        heatTrace = (HeatTraceView) view.findViewById(R.id.trace);
        timer = (SeekBar) view.findViewById(R.id.timer);
        timeFrame = view.findViewById(R.id.time_frame);
        playButton =  (ImageView) view.findViewById(R.id.button_play);
        problemsButton = view.findViewById(R.id.button_problems);
        problemsLabel = (TextView)  view.findViewById(R.id.label_problems);
        editButton = view.findViewById(R.id.button_edit);
        editChartView = view.findViewById(R.id.view_edit_chart);

        heatSeekBar = (SeekBar) view.findViewById(R.id.slider_heat);

        playButton.setOnClickListener(this);
        problemsButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        heatChart.showTimeAxis = true;
        heatChart.setOnTouchListener(this);

        heatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for changes made in code, since fromUser is not checked.
                seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        timer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every timer change moves the frame, whatever its source.
                positionFrame(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View helpButton = view.findViewById(R.id.button_help);

        helpButton.setOnClickListener(this);

        ViewTreeObserver observer = timeFrame.getViewTreeObserver();

        if(observer.isAlive()) {
            // Width is only known after layout, so the listener removes itself and runs once. It
            // then shrinks the frame to 16% of its laid-out width, e.g. 1000 becomes 160.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    ViewTreeObserver observer = timeFrame.getViewTreeObserver();
                    observer.removeOnGlobalLayoutListener(this);

                    frameWidth = (int) (timeFrame.getWidth() * 0.16);

                    ViewGroup.LayoutParams params = timeFrame.getLayoutParams();
                    params.width = frameWidth;

                    timeFrame.requestLayout();

                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_play:
                setPlaying(!playing);
                break;
            case R.id.button_problems:
                showProblems();
                break;
            case R.id.button_edit:
                toggleEditChart();
                break;
            case R.id.button_help:
                showHelp();
                break;

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A width of 0 before layout skips the touch, which avoids dividing by zero.
        int width = view.getWidth();
        int percental;


        if(width>0) {
            setPlaying(false);
            // Converts the touch to a percent of the chart width, e.g. rawX 540 on width 1080
            // gives 50. The timer listener then moves the frame.
            percental = (int) (100.0f*(motionEvent.getRawX()/width));
            Logger.logDebug(logTag, motionEvent.getRawX() + " / " + width);
            timer.setProgress(percental);
        }
        // Returning false lets the chart handle the touch as well.
        return false;
    }



}
