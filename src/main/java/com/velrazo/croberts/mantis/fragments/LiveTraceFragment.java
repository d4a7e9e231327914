/*
 * Draws a live, auto-scaling trace of position samples and exposes device diagnostics. Samples
 * arrive through the shared DataController display listener, which is registered in onResume and
 * cleared in onPause, and onPosition handles them only while active is true. It keeps a sliding
 * window of raw x and y values with running sums, centres the trace on their mean, and zooms so
 * that the largest recent deviation fits the view width, rebuilding every pixel point whenever the
 * zoom changes. onStatus turns gaps in a wrapping counter into per-group counts shown in a 20-cell
 * ticker, while onMessage, onTimer and onOffset feed the console, the DFM meter and the pitch and
 * roll meters. Buttons write device characteristics, switch the data pipe or set the mount
 * location, and a two-finger hold swaps the firmware panel with the meters.
 */
package com.velrazo.croberts.mantis.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.DataPipeV2;
import com.velrazo.croberts.mantis.bluetooth.HDataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.customviews.AbsPitchCompass;
import com.velrazo.croberts.mantis.customviews.AbsRollMeter;
import com.velrazo.croberts.mantis.customviews.DFMMeter;
import com.velrazo.croberts.mantis.customviews.LiveTraceView;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class LiveTraceFragment extends Fragment implements DataController.DisplayListener, View.OnClickListener {
    /**
     * Floor for every recomputed half-span, so a 600 px wide view gets at most 300 px per input
     * unit.
     */
    private static float minScale = 1;
    private DFMMeter dfmMeter;
    private AbsPitchCompass pitchCompass;
    private AbsRollMeter rollMeter;
    private LiveTraceView traceView;

    /**
     * Running sums of the values in xHistory and yHistory, kept in step with each add and drop so
     * that the mean costs one division.
     */
    private float sumX = 0;
    private float sumY = 0;

    private float meanX = 0;
    private float meanY = 0;
    /**
     * Half-width, in input units, of the band around the mean that a new sample may stray into
     * before the trace rescales; it starts at 0.3 until the first rescale.
     */
    private float threshold = 0.3f;
    /**
     * Pixels per input unit, derived as viewWidth / (2 * half-span).
     */
    private float scale = 1;

    /**
     * Window position of the sample that last set the scale; it drops by one with each sample
     * removed from the window, and at -1 that sample has gone and the scale is recomputed.
     */
    private int anchorIndex = 0;

    private TextView debugConsole;
    private ScrollView consoleScroller;
    private View firmwareControlsView;
    private LinearLayout tickerContainer;
    ArrayList<TextView> tickViews = new ArrayList<>();
    /**
     * Missed values counted since the counter in onStatus last entered a new group of 16.
     */
    private int tickCount;
    private int lastAngle;
    /**
     * Missed counts per group, newest last, capped at 20 entries to match the 20 ticker cells.
     */
    private ArrayList<Integer> tickHistory = new ArrayList<>();

    /**
     * Gates onPosition and refreshTicker, and isReady returns it.
     */
    public boolean active = false;

    /**
     * Raw samples in arrival order, trimmed to the window size passed to onPosition; index i of
     * both lists is the same sample.
     */
    private ArrayList<Float> xHistory = new ArrayList<>();
    private ArrayList<Float> yHistory = new ArrayList<>();

    /**
     * Gives click feedback: the view turns red at once and then fades to dark gray over 300 ms,
     * with ArgbEvaluator blending each colour channel.
     */
    private void flashBackground(final View v) {
        v.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        int colorFrom = getResources().getColor(R.color.mantisRed);
        int colorTo = Color.DKGRAY;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                v.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When suppressActivation is set, the fragment resumes without becoming the display
        // listener, so no callbacks reach it.
        if (suppressActivation) return;

        // The controller holds a single listener, so whichever screen resumes last receives the
        // samples.
        DataController.getInstance().displayListener = this;
    }

    @Override
    public void onStatus(int angle) {
        // The counter wraps at 256: going from 254 to 1 gives a raw difference of -253, which
        // becomes 3 and adds 2 missed values (255 and 0).
        int delta = angle - lastAngle;
        if (delta < -128) delta += 256;
        // A step of 1 is the normal next value; a step of 0, or a backward step of 128 or less,
        // adds nothing.
        if (delta > 1) {
            // add the "missed" packets
            tickCount += delta - 1;
        }

        // Integer division groups values in 16s, so each change of group, such as 15 to 16 or 254
        // to 1, closes one ticker cell with the count gathered so far.
        if (angle / 16 != lastAngle / 16) {
            tickHistory.add(tickCount);
            tickCount = 0;
            if (tickHistory.size() > 20) tickHistory.remove(0);
            refreshTicker();
        }
        lastAngle = angle;
    }

    @Override
    public void onMessage(final String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                debugConsole.append(message + "\n");
                // The scroll is posted so that it runs after the console has laid out the appended
                // line; scrolling immediately could stop short of that line.
                consoleScroller.post(new Runnable() {
                    @Override
                    public void run() {
                        consoleScroller.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    /**
     * Replaces any old cells with 20 new ones of zero width and weight 1, so they split the row
     * evenly. refreshTicker indexes these cells by history position, so there must be at least as
     * many cells as history entries.
     */
    public void rebuildTicker() {
        for (int i = 0; i < tickViews.size(); i++) {
            tickerContainer.removeView(tickViews.get(i));
        }
        tickViews.clear();
        for (int i = 0; i < 20; i++) {
            TextView textView = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(params);
            textView.setTextSize(12);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setText(" ");
            tickViews.add(textView);
            tickerContainer.addView(textView);
        }
    }

    public void refreshTicker() {
        if (!isReady()) return;
        // The UI thread gets a copy of the history, so later onStatus changes cannot alter the
        // list while the cells are filled.
        final ArrayList<Integer> history = new ArrayList<>(tickHistory);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < history.size(); i++) {
                    TextView t = tickViews.get(i);
                    int count = history.get(i);
                    t.setText(String.valueOf(count));

                    // A count of 0 shows dark gray, 1 or 2 shows yellow, and 3 or more shows red.
                    if (count == 0) {
                        t.setTextColor(Color.DKGRAY);
                    } else if (count < 3) {
                        t.setTextColor(Color.YELLOW);
                    } else {
                        t.setTextColor(Color.RED);
                    }
                }
            }
        });
    }

    @Override
    public void onPosition(float x, float y, int windowPointCount) {
        if (!active) {
            // Every ignored sample is logged.
            Logger.logDebug("LiveTraceFragment", "not the active view");
            return;
        }
        sumX += x;
        sumY += y;
        xHistory.add(x);
        yHistory.add(y);

        boolean useNewScale = false;
        // Once the window exceeds windowPointCount, the oldest sample leaves the sums and both
        // lists, keeping the mean over the latest samples only.
        if (xHistory.size() > windowPointCount) {
            sumX -= xHistory.get(0);
            xHistory.remove(0);
            sumY -= yHistory.get(0);
            yHistory.remove(0);
            // drop the oldest point from the trace; rebuild the trace if it was empty
            try {
                // The trace list is copied, trimmed and reassigned rather than edited in place, so
                // the list being drawn on the UI thread is replaced instead of changed.
                ArrayList<Point> trimmed = new ArrayList<>(traceView.points);
                trimmed.remove(0);
                traceView.points = trimmed;
            } catch (IndexOutOfBoundsException e) {
                // An empty trace makes remove(0) throw, and the trace is then rebuilt from the
                // stored samples instead.
                useNewScale = true;
            }
            anchorIndex--;
        }

        // The mean is taken after the new sample joins, so sizes are at least 1. For example, a
        // deviation of 2 with minScale 1 gives threshold 3, and a 600 px wide view then gets scale
        // 100. The anchor reaches -1 after windowPointCount + 1 further drops.
        if (Math.abs(x - meanX) > threshold || Math.abs(y - meanY) > threshold) {
            // Reached when the new sample strays outside the band around the previous mean; the
            // mean and band are then rebuilt from the whole window with a margin factor of 1.5,
            // against 1.3 in the recompute branch below.
            meanX = sumX / xHistory.size();
            meanY = sumY / yHistory.size();
            threshold = Math.max(Math.max(Math.abs(x - meanX), Math.abs(y - meanY)) * 1.5f, minScale);
            scale = (float) traceView.viewWidth / (threshold * 2);
            anchorIndex = windowPointCount;
            useNewScale = true;
        } else if (anchorIndex == -1) {
            // the point that set the scale has left the window: recompute from the stored samples
            meanX = sumX / xHistory.size();
            meanY = sumY / yHistory.size();

            float previousThreshold = threshold;
            threshold = minScale;
            // The loop raises the band from minScale to 1.3 times each deviation that exceeds it,
            // so the anchor ends on the last sample that raised the band; if no sample exceeds
            // minScale, anchorIndex stays -1.
            for (int i = 0; i < xHistory.size(); i++) {
                if (Math.abs(xHistory.get(i) - meanX) > threshold || Math.abs(yHistory.get(i) - meanY) > threshold) {
                    threshold = Math.max(Math.abs(xHistory.get(i) - meanX), Math.abs(yHistory.get(i) - meanY)) * 1.3f;
                    anchorIndex = i;
                }
            }

            // The new zoom applies only when 1.1 times the new half-span exceeds the old one. With
            // an old band of 3, a new 2.8 gives 3.08 and rescales to viewWidth / 5.6, while 2.5
            // gives 2.75 and leaves the scale unchanged.
            if (threshold * 1.1 > previousThreshold) {
                scale = (float) traceView.viewWidth / (threshold * 2);
                // The band keeps its earlier width even when the scale changes, so the next
                // rescale test still uses the earlier band.
                threshold = previousThreshold;
                useNewScale = true;
            }
        }

        // A rebuild maps every stored sample with the current mean and scale, so all points share
        // one zoom.
        if (useNewScale) {
            ArrayList<Point> newPoints = new ArrayList<>();

            // recreate all points from recorded data
            for (int i = 0; i < xHistory.size(); i++) {
                // Screen x comes from the y deviation and screen y from the negated x deviation,
                // and both are then offset to the view centre. With mean (0, 0), scale 100 and a
                // 600 by 400 view, the sample x 1, y 0.5 lands at (350, 100); the int cast
                // truncates toward zero.
                float pX = (yHistory.get(i) - meanY) * scale;
                float pY = -(xHistory.get(i) - meanX) * scale;
                pX += (float) traceView.viewWidth / 2;
                pY += (float) traceView.viewHeight / 2;

                newPoints.add(new Point((int) pX, (int) pY));
            }

            traceView.points = newPoints;
        } else {
            // just add the one new point
            float pX = (y - meanY) * scale;
            float pY = -(x - meanX) * scale;
            pX += (float) traceView.viewWidth / 2;
            pY += (float) traceView.viewHeight / 2;

            // Copy-and-append, like the trim above, so the list being drawn is replaced rather
            // than changed.
            ArrayList<Point> extended = new ArrayList<>(traceView.points);
            extended.add(new Point((int) pX, (int) pY));
            traceView.points = extended;
        }
        // The points are already updated at this point; only the redraw is skipped when the
        // fragment has no activity.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                traceView.invalidate();
            }
        });
    }

    @Override
    public void onTimer(int i) {
        // The sample is stored on the calling thread, and only the redraw is posted to the UI
        // thread.
        dfmMeter.addSample(i);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dfmMeter.invalidate();
            }
        });
    }

    @Override
    public void onOffset(float angle, float roll) {
        // The values are written straight into the two meters' fields, and both meters are then
        // redrawn on the UI thread.
        pitchCompass.angle = angle;
        rollMeter.roll = roll;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pitchCompass.invalidate();
                rollMeter.invalidate();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_trace, container, false);
        traceView = (LiveTraceView) view.findViewById(R.id.traceView);
        pitchCompass = (AbsPitchCompass) view.findViewById(R.id.absPitchCompass);
        rollMeter = (AbsRollMeter) view.findViewById(R.id.absRollMeter);
        dfmMeter = (DFMMeter) view.findViewById(R.id.dfmMeter);
        debugConsole = view.findViewById(R.id.debugConsole);
        consoleScroller = view.findViewById(R.id.consoleScroller);
        tickerContainer = view.findViewById(R.id.ticker_container);
        firmwareControlsView = view.findViewById(R.id.firmwareControls);

        // The firmware panel, the console and both meters all start hidden. The first two-finger
        // hold shows the panel and console, because the roll meter is not visible.
        firmwareControlsView.setVisibility(View.GONE);
        consoleScroller.setVisibility(View.GONE);

        view.findViewById(R.id.start).setOnClickListener(this);
        view.findViewById(R.id.stop).setOnClickListener(this);
        view.findViewById(R.id.reset_firmware).setOnClickListener(this);
        view.findViewById(R.id.reset_software).setOnClickListener(this);
        view.findViewById(R.id.bottom_mount).setOnClickListener(this);
        view.findViewById(R.id.top_mount).setOnClickListener(this);
        view.findViewById(R.id.right_mount).setOnClickListener(this);
        view.findViewById(R.id.left_mount).setOnClickListener(this);
        view.findViewById(R.id.bottom_sequence).setOnClickListener(this);
        view.findViewById(R.id.top_sequence).setOnClickListener(this);
        view.findViewById(R.id.right_sequence).setOnClickListener(this);
        view.findViewById(R.id.left_sequence).setOnClickListener(this);
        view.findViewById(R.id.e_packets).setOnClickListener(this);
        view.findViewById(R.id.h_packets).setOnClickListener(this);
        view.findViewById(R.id.i_packets).setOnClickListener(this);
        view.findViewById(R.id.start_e_packets).setOnClickListener(this);
        view.findViewById(R.id.start_h_packets).setOnClickListener(this);

        // The DFM meter stays visible only for a device reporting isDfmx.
        if (!MantisDevice.getInstance().isDfmx()) {
            dfmMeter.setVisibility(View.GONE);
        }

        rollMeter.setVisibility(View.GONE);
        pitchCompass.setVisibility(View.GONE);

        // Needs tickerContainer from the lookups above, so it runs after them.
        rebuildTicker();

        // a two-finger hold toggles between the firmware controls and the meters
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A second finger starts a 1200 ms timer. While a timer exists no new one starts,
                // so one hold toggles at most once.
                if (event.getPointerCount() == 2 && longPressHandler == null) {
                    longPressHandler = new Handler();
                    longPressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rollMeter.getVisibility() == View.VISIBLE) {
                                        firmwareControlsView.setVisibility(View.VISIBLE);
                                        consoleScroller.setVisibility(View.VISIBLE);
                                        rollMeter.setVisibility(View.GONE);
                                        pitchCompass.setVisibility(View.GONE);
                                    } else {
                                        firmwareControlsView.setVisibility(View.GONE);
                                        consoleScroller.setVisibility(View.GONE);
                                        rollMeter.setVisibility(View.VISIBLE);
                                        pitchCompass.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                        }
                    }, 1200);
                }

                // Lifting the last finger cancels a pending toggle and clears the handler so the
                // next gesture can start one; lifting only the second finger reports a different
                // action and does not cancel it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (longPressHandler != null) {
                        longPressHandler.removeCallbacksAndMessages(null);
                    }
                    longPressHandler = null;
                }

                // Every touch is consumed, so the root view keeps receiving the rest of each
                // gesture.
                return true;
            }
        });
        return view;
    }

    /**
     * Non-null from the moment a two-finger hold starts until the last finger lifts.
     */
    private Handler longPressHandler;

    @Override
    public void onClick(View v) {
        // Every button, including ones not matched below, first turns the calibrator off.
        Calibrator.getInstance().enabled = false;

        MantisConnector mantisConnector = MantisConnector.getInstance();
        ShooterSettings shooterSettings = ShooterSettings.getInstance();

        switch (v.getId()) {
            case R.id.reset_firmware:
                mantisConnector.writeValue(1, mantisConnector.calibrationCharacteristic, "Reset Calibration");
                break;
            case R.id.reset_software:
                Calibrator.getInstance().resetState();
                break;
            case R.id.start:
                mantisConnector.startNotifications("LiveTrace");
                break;
            case R.id.stop:
                mantisConnector.stopStreaming("LiveTrace");
                break;
            // The mount buttons store the location with setMountLocationSilently and then push it
            // through the connector; the sequence buttons call setMountLocation alone.
            case R.id.bottom_mount:
                shooterSettings.setMountLocationSilently(AppConfig.MOUNT_LOCATION_BOTTOM);
                mantisConnector.updateMountLocation();
                break;
            case R.id.bottom_sequence:
                shooterSettings.setMountLocation(AppConfig.MOUNT_LOCATION_BOTTOM);
                break;
            case R.id.top_mount:
                shooterSettings.setMountLocationSilently(AppConfig.MOUNT_LOCATION_TOP);
                mantisConnector.updateMountLocation();
                break;
            case R.id.top_sequence:
                shooterSettings.setMountLocation(AppConfig.MOUNT_LOCATION_TOP);
                break;
            case R.id.right_mount:
                shooterSettings.setMountLocationSilently(AppConfig.MOUNT_LOCATION_RIGHT);
                mantisConnector.updateMountLocation();
                break;
            case R.id.right_sequence:
                shooterSettings.setMountLocation(AppConfig.MOUNT_LOCATION_RIGHT);
                break;
            case R.id.left_mount:
                shooterSettings.setMountLocationSilently(AppConfig.MOUNT_LOCATION_LEFT);
                mantisConnector.updateMountLocation();
                break;
            case R.id.left_sequence:
                shooterSettings.setMountLocation(AppConfig.MOUNT_LOCATION_LEFT);
                break;
            case R.id.e_packets:
                DataPipe.setInstance(DataPipeV2.getSingleton());
                mantisConnector.writeValue(2, mantisConnector.ePacketCharacteristic, "LiveTrace E Packets");
                mantisConnector.writeValue(9, mantisConnector.sampleRateCharacteristic, "LiveTrace 200 samples");
                DataPipe.setInstance(DataPipeV2.getSingleton());
                break;
            case R.id.h_packets:
                mantisConnector.writeValue(5, mantisConnector.ePacketCharacteristic, "LiveTrace H Packets");
                mantisConnector.writeValue(4, mantisConnector.sampleRateCharacteristic, "LiveTrace 400 samples");
                DataPipe.setInstance(HDataPipe.getHPipe());
                break;
            case R.id.i_packets:
                mantisConnector.writeValue(6, mantisConnector.ePacketCharacteristic, "LiveTrace I Packets");
                mantisConnector.writeValue(4, mantisConnector.sampleRateCharacteristic, "LiveTrace 400 samples");
                DataPipe.setInstance(HDataPipe.getHPipe());
                break;
            case R.id.start_e_packets:
                mantisConnector.startEPacketStream();
                break;
            case R.id.start_h_packets:
                mantisConnector.startHPacketStream();
                break;
        }

        // Every click, matched or not, ends with the red flash on the pressed view.
        flashBackground(v);
    }

    @Override
    public boolean isReady() {
        // Readiness follows active, which refreshTicker checks before posting to the UI thread.
        return active;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared listener so no samples are delivered while this screen is paused.
        DataController.getInstance().displayListener = null;
    }

    /**
     * When true, onResume leaves the fragment unregistered; it starts false.
     */
    private boolean suppressActivation = false;
}
