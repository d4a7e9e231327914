/*
 * Shows a live archery trace while the fragment is resumed. During that time it is both a session
 * listener and the only display listener of DataController. Position samples are added to the
 * trace view, and on each drawn sample the trace and cant views are redrawn on the UI thread. Cant
 * and tilt from onOffset are stored on the cant view and appear at that next redraw. Session
 * events all lead to onRefresh, which shows the status overlay with the recording state until the
 * first drawn sample hides it again.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCantAxisView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCantView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryLiveView;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.shotgun.R;

public class ArcheryLiveFragment extends Fragment implements
        DataController.DisplayListener, DataController.SessionListener {

    private ArcheryCantView cantView;
    private ArcheryLiveView traceView;
    private View statusView;
    private TextView recordingLabel;
    private TextView dataLabel;

    /**
     * Counts position samples so only some are drawn; it stays within 0 to 400.
     */
    private int sampleCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_archery_live, container, false);

        cantView = (ArcheryCantView) view.findViewById(R.id.view_cant);
        ArcheryCantAxisView axisView = (ArcheryCantAxisView) view.findViewById(R.id.view_axis);

        statusView = view.findViewById(R.id.view_status);
        recordingLabel = (TextView) view.findViewById(R.id.label_recording);
        dataLabel = (TextView) view.findViewById(R.id.label_data);

        traceView = (ArcheryLiveView) view.findViewById(R.id.traceView);

        return view;
    }

    @Override
    public void onSessionStarted() {
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        DataController.getInstance().listeners.add(this);
        // Only one display listener is held, so this replaces any earlier one. It is set back to
        // null in onPause().
        DataController.getInstance().displayListener = this;
        onRefresh();
    }

    @Override
    public void onSessionStopped() {
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
        DataController.getInstance().displayListener = null;
    }

    @Override
    public void onPosition(float x, float y, int running) {
        // only every fourth sample is drawn
        if(sampleCount % 4 == 0) {
            // The point is added before the activity check, so it is kept even while detached and
            // appears at the next redraw.
            traceView.addShot(new ScoredArrow(y, x));
            Activity activity = getActivity();
            if(activity == null)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first drawn sample hides the status overlay that onRefresh shows.
                    statusView.setVisibility(View.GONE);
                    traceView.invalidate();
                    cantView.invalidate();
                }
            });
        }

        // At 400 the increment gives 401 and the counter restarts at 0.
        if(++sampleCount > 400)
            sampleCount = 0;
    }

    /**
     * Only stores the values; the cant view is redrawn on the next drawn position sample.
     */
    @Override
    public void onOffset(float cant, float tilt) {
        cantView.angle = cant;
        cantView.tilt = tilt;
    }

    /**
     * Shows the status overlay on the UI thread, reading the recording flag when the runnable
     * runs: "Recording" with "waiting" while recording, otherwise "Not Recording" with an empty
     * data label.
     */
    @Override
    public void onRefresh() {

        Activity activity = getActivity();
        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setVisibility(View.VISIBLE);
                if(DataController.getInstance().recording) {
                    recordingLabel.setText("Recording");
                    dataLabel.setText("waiting");
                }
                else {
                    recordingLabel.setText("Not Recording");
                    dataLabel.setText("");
                }
            }
        });
    }

    @Override
    public void onSessionReset() {
        onRefresh();
    }

    @Override
    public void onMessage(String text) {

    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onShotUpdate(Shot shot) {

    }

    @Override
    public void onTimer(int number) {

    }

    /**
     * Always reports ready, so any readiness check on this listener passes.
     */
    @Override
    public boolean isReady() {
        return true;
    }
}
