/*
 * Measures how far the aim point moves between position updates and charts those distances in two
 * phases, steady then shooting. onResume registers the fragment as DataController's display
 * listener and onPause removes it. While registered, onPosition feeds each distance into one of
 * two SampleTrackers. The reset button toggles recording, and sampling starts 3 seconds later.
 * Each full page closes a segment, and updateStability redraws the matching StabilitySummaryView.
 * After four steady segments, sampling moves to the shooting tracker, whose segments beep and
 * whose fourth ends recording.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.motion.StabilitySummaryView;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.sample.SampleBucket;
import com.velrazo.croberts.mantis.sample.SampleTracker;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class ShotStabilityFragment extends ProblemFragment implements DataController.DisplayListener {

    private String tag = "ShotStabilityFragment";

    /**
     * Set in onResume and cleared in onPause; isReady reports it.
     */
    public boolean active = false;

    /**
     * Index 0 is the steady tracker and index 1 the shooting tracker. toggleRecording refills this
     * list with two fresh trackers, and onSessionStopped empties it.
     */
    private ArrayList<SampleTracker> samples;
    /**
     * Selects the tracker that onPosition fills: 0 until the steady tracker reaches four segments,
     * then 1.
     */
    private int sampleIndex = 0;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the fragment.
     * It carries the delayed start of sampling.
     */
    private Handler handler;
    private boolean recording = false;
    /**
     * Becomes true 3 seconds after recording starts; until then onPosition drops every point.
     */
    private boolean sampleReady = false;
    /**
     * Points per page in each tracker: 50 unless the 10-sample button is chosen.
     */
    private int sampleSize = 50;
    /**
     * The previous point. Both are null at the start of each recording, so the first accepted
     * point only seeds them.
     */
    private Float lastX, lastY;
    private StabilitySummaryView shootingView, steadyView;
    private TextView tenSampleButton, fiftySampleButton;
    private MediaPlayer beepPlayer, tripleBeepPlayer;

    /**
     * Wall-clock stamps for getTimeBetweenSamples; zero means not yet set.
     */
    private long firstTimestamp, secondTimestamp;

    public ShotStabilityFragment() {
        samples = new ArrayList<>();
        handler = new Handler();
    }

    /**
     * Stores the flag and shows the "Recording!" toast whatever value is passed. No toast is shown
     * while the fragment is detached.
     */
    private void setSampleReady(boolean ready) {
        sampleReady = ready;
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.showToast("Recording!");
            }
        });
    }

    private void toggleRecording() {

        // Cancel a pending start of sampling
        handler.removeCallbacksAndMessages(null);

        // A second press stops at once; the trackers and charts keep their data until the next
        // start.
        if (recording) {
            Utilities.showToast("Stoping");
            recording = false;
        } else {
            Utilities.showToast("Recording in 3 seconds");
            // Starting resets the tracker index, the previous point and both charts, and installs
            // two empty trackers at the current page size.
            sampleIndex = 0;
            recording = true;
            sampleReady = false;
            lastX = null;
            lastY = null;
            steadyView.clear();
            shootingView.clear();

            samples.clear();

            SampleTracker sample1 = new SampleTracker();
            sample1.setPageSize(sampleSize);

            SampleTracker sample2 = new SampleTracker();
            sample2.setPageSize(sampleSize);

            samples.add(sample1);
            samples.add(sample2);

            // Points are ignored until this 3000 ms delay sets sampleReady.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSampleReady(true);
                }
            }, 3000);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // DataController holds a single display listener, so this replaces any earlier one; onPause
        // sets it back to null.
        DataController.getInstance().displayListener = this;
    }

    @Override
    public void onSessionStopped() {
        super.onSessionStopped();
        // Ending the session stops recording and empties both charts and the trackers.
        recording = false;
        steadyView.clear();
        shootingView.clear();
        samples.clear();
    }

    /**
     * This callback and the next three are left empty; only onPosition feeds this screen.
     */
    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onOffset(float x, float y) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onTimer(int time) {
    }

    @Override
    public void onPosition(float x, float y, int time) {
        // lastX and lastY are not updated while points are being rejected, so after the delay the
        // first accepted point only seeds them.
        if (!recording) {
            return;
        }

        if (! sampleReady) {
            return;
        }

        if (lastX != null && lastY != null) {
            SampleTracker sampleTracker = samples.get(sampleIndex);

            // For example, a move from (1, 1) to (4, 5) gives differences of −3 and −4 and a
            // distance of 5.
            float yDiff = lastY - y;
            float xDiff = lastX - x;

            // Pythagorean theorem to find the distance from the last point to this one
            double aSquared = Math.pow(yDiff, 2.0);
            double bSquared = Math.pow(xDiff, 2.0);
            float c = (float) Math.sqrt(aSquared + bSquared);

            //Recording phase
            sampleTracker.addSample(c);

            // Each full page starts a new segment and redraws. At the fourth steady segment the
            // shooting tracker takes over; at the fourth shooting segment, recording is switched
            // off. Both happen on the UI thread, after the redraw.
            if (sampleTracker.isFull()) {
                sampleTracker.startSegment();
                Logger.logDebug(tag, sampleTracker.getSegmentCount() + " sets in stability");
                updateStability(sampleTracker.getLastSegment());

                if (sampleTracker.getSegmentCount() == 4) {
                    Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The switch happens on the UI thread, so points that arrive
                                // before it runs still go to the steady tracker.
                                if (sampleIndex == 0) {
                                    sampleIndex = 1;
                                    return;
                                }
                                Utilities.showToast("Stop recording...");
                                recording = false;
                            }
                        });
                    }
                }
            }
        }

        lastX = x;
        lastY = y;
    }

    /**
     * Returns and logs the gap between successive calls. The first call only stamps firstTimestamp
     * and returns 0; for example, calls at 1000, 1500 and 2300 ms return 0, 500 and 800.
     */
    private long getTimeBetweenSamples() {
        long millis = 0;

        if (firstTimestamp == 0) {
            firstTimestamp = System.currentTimeMillis();
        } else if (secondTimestamp == 0) {
            secondTimestamp = System.currentTimeMillis();
        }

        if (firstTimestamp > 0 && secondTimestamp > 0) {
            millis = secondTimestamp - firstTimestamp;
            Logger.logDebug(tag, "" + millis);
            firstTimestamp = secondTimestamp;
            secondTimestamp = 0;
        }

        return millis;
    }

    /**
     * Logs the gap since the previous segment, then on the UI thread redraws the chart for the
     * tracker selected by sampleIndex from all of that tracker's segments.
     */
    public void updateStability(SampleBucket bucket) {
        //Update grid
        getTimeBetweenSamples();

        Activity a = getActivity();
        if (a == null) {
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sampleIndex == 0) {
                    steadyView.set(samples.get(0).getSegments());
                } else if (sampleIndex == 1) {

                    // While recording, each shooting segment beeps once, and the fourth segment
                    // gives a triple beep.
                    if (recording) {
                        if (samples.get(1).getSegmentCount() == 4) {
                            Logger.logDebug(tag, "FULL DONE");
                            tripleBeepPlayer.start();
                        } else {
                            Logger.logDebug(tag, "NOT FULL");
                            beepPlayer.start();
                        }
                    }

                    shootingView.set(samples.get(1).getSegments());

                }
            }
        });
    }

    /**
     * Refused while recording. A size of 50 sets both charts' sample size to 4 and highlights the
     * 50 button; any other size sets 10 and highlights the 10 button. Existing trackers then take
     * the new page size, and both charts are redrawn from them.
     */
    public void setSampleSize(int size) {

        if (recording) {
            Utilities.showToast("Cannot change sample size when recording");
            return;
        }

        sampleSize = size;
        if (size == 50) {
            steadyView.setSampleSize(4);
            shootingView.setSampleSize(4);
            fiftySampleButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
            tenSampleButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        } else {
            steadyView.setSampleSize(10);
            shootingView.setSampleSize(10);
            fiftySampleButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
            tenSampleButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        }

        for (int index = 0; index < samples.size(); index++) {
            SampleTracker sample = samples.get(index);
            sample.setPageSize(size);

            if (index == 0) {
                steadyView.set(sample.getSegments());
            } else {
                shootingView.set(sample.getSegments());
            }

        }
    }

    @Override
    protected void onShotChanged(final Shot shot, boolean soleSource) {

    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        View view = i.inflate(R.layout.fragment_shot_stability, c, false);

        // The reset, 10 and 50 buttons all route to this class's onClick.
        view.findViewById(R.id.button_reset).setOnClickListener(this);

        steadyView = view.findViewById(R.id.steady_view);
        shootingView = view.findViewById(R.id.shooting_view);
        fiftySampleButton = view.findViewById(R.id.button_50_samples);
        tenSampleButton = view.findViewById(R.id.button_10_samples);

        tenSampleButton.setOnClickListener(this);
        fiftySampleButton.setOnClickListener(this);

        // Created once per view and started from updateStability.
        beepPlayer = MediaPlayer.create(getContext(), R.raw.beep_02);
        tripleBeepPlayer = MediaPlayer.create(getContext(), R.raw.triple_beep);

        ViewTreeObserver vto = shootingView.getViewTreeObserver();

        if (vto.isAlive()) {
            // Runs once after the first layout, then removes itself. It gives both charts the
            // shooting chart's measured width and height as width and baseline, so the steady
            // chart is drawn at the same size.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    shootingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    steadyView.width = shootingView.getWidth();
                    steadyView.baseline = shootingView.getHeight();

                    shootingView.width = shootingView.getWidth();
                    shootingView.baseline = shootingView.getHeight();
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_10_samples:
                setSampleSize(10);
                break;
            case R.id.button_50_samples:
                setSampleSize(50);
                break;
            case R.id.button_reset:
                toggleRecording();
                break;
        }
    }

    /**
     * Readiness follows active, which onResume sets and onPause clears.
     */
    @Override
    public boolean isReady() {
        return active;
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        // Clearing the listener stops onPosition calls while paused; onResume registers the
        // fragment again.
        DataController.getInstance().displayListener = null;
    }
}
