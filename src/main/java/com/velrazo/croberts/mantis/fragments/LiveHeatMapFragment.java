/*
 * Shows a live heat map and velocity chart for the current drill while position samples arrive
 * from the shared DataController. The fragment registers itself as that controller's single
 * display listener in onResume and clears it in onPause, so samples reach it only while it is in
 * the foreground. Each onPosition sample feeds both views, and a redraw is posted to the UI thread
 * on every fourth sample. During recording, once the chart holds more points than the drill
 * allows, the data pipe is asked to force detection. Shot, session start, stop and reset callbacks
 * update the two score labels and the shared settings.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.customviews.HeatMapLiveView;
import com.velrazo.croberts.mantis.customviews.VelocityChartView;
import com.velrazo.croberts.mantis.session.DrillController;
import com.velrazo.croberts.mantis.session.FloatPoint;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.SessionStateNotifier;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.text.DecimalFormat;

public class LiveHeatMapFragment extends ProblemFragment implements DataController.DisplayListener, View.OnClickListener {
    private String logTag = "LiveHeatMapFragment";
    private HeatMapLiveView heatMapView;
    private TextView scoreLabel2;
    private TextView scoreLabel4;
    private VelocityChartView velocityChart;
    /**
     * Counts onPosition samples from 0 to 400 and decides which of them trigger a redraw; the wrap
     * is handled in onPosition.
     */
    private int frameCounter = 0;
    /**
     * Formats scores with at least one integer digit and exactly one decimal, so 3.46 shows as
     * "3.5" and 0.04 as "0.0".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.0");

    @Override
    public void onSessionStarted() {
        // While this screen is shown, the settings' round limits follow the drill time. onSessionStopped puts
        // them back to 3 and 1.
        DrillController.getInstance().startCountdown();
        ShooterSettings.getInstance().maxRounds = DrillController.getInstance().time;
        ShooterSettings.getInstance().minRounds = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getLastShot is only reached when the session already holds at least one shot.
        if (currentSession().getShots().size() > 0) {
            Shot shot = currentSession().getLastShot();
            Logger.logDebug(logTag, "onResume: Setting shot with " + shot.pitch.size() + " points");
            // Scores are refreshed before updateScoreLabels reads them from the heat map model, so
            // the labels match the restored shot.
            heatMapView.setShot(currentSession().getLastShot());
            heatMapView.refreshScores();
            updateScoreLabels();
            velocityChart.setShot(currentSession().getLastShot());
        }
        // Registration comes last, so onPosition only runs against views that already hold the
        // restored shot.
        DataController.getInstance().displayListener = this;
    }

    @Override
    protected void onShotChanged(Shot shot, boolean isFinalShot) {
        if (hasSession()) return;
        // With recording off, onPosition no longer sets forceDetect while this shot is shown.
        DataController.getInstance().stopRecording();
        final Activity activity = getActivity();
        if (activity == null) return;
        // View and label changes are posted to the UI thread, as in every other callback here that
        // touches views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionStateNotifier.getInstance().notifyStart();

                heatMapView.setShot(shot);
                heatMapView.refreshScores();
                updateScoreLabels();
            }
        });
    }

    @Override
    public void onSessionStopped() {
        DataPipe.getInstance().active = true;
        ShooterSettings.getInstance().maxRounds = 3;
        ShooterSettings.getInstance().minRounds = 1;
    }

    public void showExplanation() {
        AlertDialogView.show(getLayoutInflater(), getContext(),
                "Each purple ring is spaced 4 MOA apart.\n\n" +
                        "The trace always starts in the center and the end is highlighted with a white circle.\n\n" +
                        "The MOA is automatically calculated in the top right.\n\n" +
                        "Total movement is a score based on the length of the trace",
                null,
                null,
                getString(R.string.YES),
                null,
                null
                );
    }

    /**
     * Reads score2 and boxSize from the heat map model, so callers refresh the model's scores
     * first, as onResume and onShotChanged do.
     */
    public void updateScoreLabels() {
        scoreLabel2.setText(decimalFormat.format(heatMapView.heatMapModel.score2));
        scoreLabel4.setText(decimalFormat.format(heatMapView.heatMapModel.boxSize));
    }

    @Override
    public void onPosition(float x, float y, int windowPointCount) {
        // Samples are dropped while the drill countdown is still running, so neither view receives
        // them.
        if (DrillController.getInstance().countdown > 0) return;
        // Both views receive the sample with its arguments in y, x order.
        heatMapView.addPoint(new FloatPoint(y, x));
        velocityChart.chartModel.addPoint(new Point2(y, x));

        // redraw only every fourth sample
        if (frameCounter % 4 == 0) {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    velocityChart.computePositions();
                    heatMapView.invalidate();
                }
            });
        }
        frameCounter++;
        // The counter goes 400, then 401, then back to 0, so the sample at 400 and the next one at
        // 0 both trigger a redraw back to back.
        if (frameCounter > 400) frameCounter = 0;

        // During recording, once the chart holds more points than the drill's numPoints (for
        // example 201 against 200), forceDetect is set again on every later sample until recording
        // stops.
        if (DataController.getInstance().recording && velocityChart.chartModel.points.size() > DrillController.getInstance().numPoints) {
            Logger.logDebug(logTag, "Force detect " + velocityChart.chartModel.points.size() + " > " + DrillController.getInstance().numPoints);
            DataPipe.getInstance().forceDetect = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views found here are the ones every later callback writes to.
        View view = inflater.inflate(R.layout.fragment_live_heat_map, container, false);
        scoreLabel2 = (TextView) view.findViewById(R.id.label_score2);
        scoreLabel4 = (TextView) view.findViewById(R.id.label_score4);
        heatMapView = (HeatMapLiveView) view.findViewById(R.id.view_live);
        velocityChart = (VelocityChartView) view.findViewById(R.id.view_velocity);

        view.findViewById(R.id.button_explain).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The base class sees the click first, and only the explain button is handled here.
        super.onClick(view);
        if (view.getId() == R.id.button_explain) {
            showExplanation();
        }
    }

    @Override
    public void onSessionReset() {
        // Reset empties both views and shows "--" in place of the scores until the next shot fills
        // them.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heatMapView.clearData();
                velocityChart.clearData();
                scoreLabel2.setText("--");
                scoreLabel4.setText("--");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the controller stops delivering samples while this screen is paused.
        DataController.getInstance().displayListener = null;
    }

    /**
     * Status, message, timer and offset events are ignored on this screen.
     */
    @Override
    public void onStatus(int i) {

    }

    @Override
    public void onMessage(String s) {

    }

    @Override
    public void onTimer(int i) {

    }

    @Override
    public void onOffset(float v, float v1) {

    }

    @Override
    public boolean isReady() {
        // Always reports ready.
        return true;
    }
}
