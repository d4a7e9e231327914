/*
 * Shows recoil measurements for the current session: a trace view, a scrollable heartbeat bar
 * chart, a horizontal list of shot numbers, per-shot metric labels and an average for the chosen
 * metric. Every view draws from getShotsWithTrace, which keeps only RecoilShots with a non-empty
 * recoilPitch. onRefresh pushes that list to the trace and heartbeat views and selects the last
 * shot. Taps on a beat or a shot number flow into traceView.selectedIndex and showShotDetails.
 * selectMetric stores a shared mode (1 recovery time, 2 muzzle rise, 3 recoil width, 4 recoil
 * angle) on both chart views and in the average line. When no session exists at view creation, a
 * local broadcast triggers refreshes instead.
 */
package com.velrazo.croberts.mantis.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.ShotNumberAdapter;
import com.velrazo.croberts.mantis.customviews.HeartbeatView;
import com.velrazo.croberts.mantis.customviews.ObservableScrollView;
import com.velrazo.croberts.mantis.customviews.RecoilTraceView;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class RecoilMeterFragment extends ProblemFragment implements ShotNumberAdapter.OnShotSelectedListener, HeartbeatView.OnBeatSelectedListener {

    private RecoilTraceView traceView;
    private HeartbeatView heartbeatView;
    private ObservableScrollView heartbeatScrollView;
    private String logTag = "RecoilMeterFragment";
    private RecyclerView shotList;
    private ShotNumberAdapter shotAdapter;
    private TextView recoveryTimeLabel;
    private TextView muzzleRiseLabel;
    private TextView recoilAngleLabel;
    private TextView recoilWidthLabel;
    private View recoveryTimeIndicator;
    private View muzzleRiseIndicator;
    private View recoilAngleIndicator;
    private View recoilWidthIndicator;
    private View helpView;
    /**
     * The shot a report targets: the last traced shot after a refresh, or the shot most recently
     * shown by showShotDetails. It is null when nothing is traced.
     */
    private Shot lastShot;
    private View garbageView;

    /**
     * Registered in onCreateView only when hasSession() is false, and unregistered in
     * onDestroyView. Each "updateForRecoilMeter" broadcast triggers a full refresh.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            onRefresh();

        }
    };

    /**
     * The runnable applies the shot held when the dialog opens. A refresh in between does not
     * change which shot is applied.
     */
    private void showReportDialog() {
        if( lastShot == null)
            return;
        final Shot shownShot = lastShot;

        AlertDialogView.show(getLayoutInflater(), getContext(), getString(R.string.report_not_shot), null, this.getString(R.string.NO), this.getString(R.string.YES), null, new Runnable() {
            @Override
            public void run() {
                // The session and its missing flag are read when the user confirms, not when the
                // dialog opened.
                DataController.getInstance().removeShot(shownShot, currentSession(), isSessionMissing());

            }
        });
    }

    /**
     * pos indexes the filtered list, and -1 leaves nothing selected. The list scrolls to whatever
     * position the adapter reports as selected after setSelectedPosition.
     */
    private void updateShotList(int pos) {

        ArrayList<RecoilShot> shots = getShotsWithTrace();
        shotAdapter.setShots(shots);
            shotAdapter.setSelectedPosition(pos);
            shotAdapter.notifyDataSetChanged();
            shotList.scrollToPosition(shotAdapter.getSelectedPosition());


    }

    public void showHelp() {
        // Sets the inherited dismissed flag before fading the overlay in over 500 ms. The got_it
        // button fades it out again.
        dismissed = true;
        helpView.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
        animation.setDuration(500);
        helpView.startAnimation(animation);
    }

    /**
     * Averages the metric matching traceView.mode over the traced shots only. Example in mode 1:
     * recovery times 0.30 and 0.50 give 0.80/2 = 0.40, shown as "0.40" in the seconds string.
     * Shots with a recoveryTime of 0 still count in this average.
     */
    private void updateAverages() {
        ArrayList<RecoilShot> shots = getShotsWithTrace();


        // With no traced shots only the value shows "--". The metric caption is left as it was.
        if (shots.isEmpty()) {
            placeholderView.setText("--");
            return;
        }
        float average = 0f;
        // Any mode outside 1 to 4 leaves both text views unchanged.
        if (traceView.mode == 1) {
            for (Shot s : shots) {
                average += ((RecoilShot) s).recoveryTime;
            }
            possibleCausesView.setText((R.string.avg_recovery_time));
            placeholderView.setText(getString(R.string.number_of_seconds,String.format(Locale.getDefault(),"%.2f",(average/(float) shots.size()))));

        } else if (traceView.mode == 2) {
            for (Shot s : shots) {
                average += ((RecoilShot) s).muzzleRise;
            }
            possibleCausesView.setText((R.string.avg_muzzle_rise));
            placeholderView.setText(getString(R.string.number_of_degrees,String.format(Locale.getDefault(),"%.2f",(average/(float) shots.size()))));

        } else if (traceView.mode == 3) {
            for (Shot s : shots) {
                average += ((RecoilShot) s).recoilWidth;
            }
            possibleCausesView.setText((R.string.avg_recoil_width));
            placeholderView.setText(getString(R.string.number_of_degrees,String.format(Locale.getDefault(),"%.2f",(average/(float) shots.size()))));

        } else if (traceView.mode == 4) {
            for (Shot s : shots) {
                average += ((RecoilShot) s).recoilAngle;
            }
            possibleCausesView.setText((R.string.avg_recoil_angle));
            placeholderView.setText(getString(R.string.number_of_degrees,String.format(Locale.getDefault(),"%.2f",(average/(float) shots.size()))));

        }
    }

    @Override
    protected void onShotChanged(Shot sh, boolean save) {

    }

    @Override
    public void onSessionStarted() {
        // Proceeds only when hasSession() is false, the same rule as onSessionStopped.
        if (hasSession()) return;
        super.onSessionStarted();

        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The views may not exist yet when this is called, hence the null checks. The work
                // is posted to the UI thread because the caller's thread is not assumed to be the
                // UI thread.
                if (shotAdapter != null) {
                    shotAdapter.setShots(getShotsWithTrace());
                    shotAdapter.notifyDataSetChanged();
                }
                if (shotList != null) shotList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onResume() {
        // Paired with onPause, so the adapter reports shot taps only while the fragment is
        // resumed.
        super.onResume();
        shotAdapter.setListener(RecoilMeterFragment.this);
    }

    @Override
    public void onSessionStopped() {
        // Like onSessionStarted, this only proceeds when hasSession() is false.
        if (hasSession()) {
            return;
        }
        super.onSessionStopped();


        if (getActivity() == null) return;

    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        if (hasSession()) {
            // An index below 0 means the session has no shots, so no refresh happens.
            int index = currentSession().getShots().size() - 1;
            if (index < 0) {
                Logger.logDebug(logTag, "INDEX IS -1");
                return;
            }



            onRefresh();
        }

    }

    /**
     * Dims all four indicators, then highlights the one for type. A type outside 1 to 4 leaves all
     * four dimmed but is still stored as the mode.
     */
    public void selectMetric(int type) {

        recoveryTimeIndicator.setBackgroundColor(getResources().getColor(R.color.white20));
        muzzleRiseIndicator.setBackgroundColor(getResources().getColor(R.color.white20));
        recoilWidthIndicator.setBackgroundColor(getResources().getColor(R.color.white20));
        recoilAngleIndicator.setBackgroundColor(getResources().getColor(R.color.white20));


        switch (type) {
            case 1:
                recoveryTimeIndicator.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                break;
            case 2:
                muzzleRiseIndicator.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                break;
            case 3:
                recoilWidthIndicator.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                break;
            case 4:
                recoilAngleIndicator.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                break;


        }

        // The mode must be set before updateAverages, which reads traceView.mode to pick the
        // metric.
        traceView.mode = type;
        heartbeatView.mode = type;
        heartbeatView.refresh();
        updateAverages();
        traceView.invalidate();
    }

    @Override
    public void onBeatSelected(int index) {
        // Ignores -1 and any index at or past the session's shot count. Otherwise the index is
        // used as a position in the filtered list for both the shot list and the selected shot.
        if (index >= currentSession().getShots().size() || index == -1) return;
        updateShotList(index);
        onShotSelected((Shot) getShotsWithTrace().get(index));

    }

    public ArrayList<RecoilShot> getShotsWithTrace() {
        // The session's list is copied, so the iteration works on a snapshot and order is
        // preserved. Example: a RecoilShot with three pitch samples, a plain Shot, and a
        // RecoilShot with a null recoilPitch yield a list holding only the first.
        ArrayList<Shot> originShots = new ArrayList<Shot>(currentSession().getShots());
        Iterator<Shot> iterator = originShots.iterator();
        ArrayList<RecoilShot> filteredShots = new ArrayList<RecoilShot>();
        while (iterator.hasNext()) {
            Shot shot = iterator.next();
            if (shot instanceof RecoilShot) {
                RecoilShot recoilShot = (RecoilShot) shot;
                if (recoilShot.recoilPitch != null) {
                    if (recoilShot.recoilPitch.size() > 0) {
                        filteredShots.add(recoilShot);
                    }
                }

            }
        }
        return filteredShots;
    }


    @Override
    public void onShotSelected(Shot shot) {

        ArrayList<RecoilShot> filteredList = getShotsWithTrace();

        // The position within the filtered list, not the session, drives the trace and the labels.
        // A shot not in that list gives -1, which shows "--" labels.
        int selected = filteredList.indexOf(shot);
        RecoilShot recoilShot = (RecoilShot) shot;

        showShotDetails(selected);
        traceView.selectedIndex = selected;
        traceView.reset();

    }

    @Override
    public void onRefresh() {


        // The lists are assigned on the calling thread. Only the layout request and the label and
        // list updates are posted to the UI thread.
        ArrayList<RecoilShot> shots = getShotsWithTrace();


        traceView.traces = shots;
        heartbeatView.beats = shots;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                heartbeatView.requestLayout();
            }
        });

        heartbeatView.refresh();
        // Selects the newest traced shot. Example: 4 traced shots select index 3, scroll the list
        // to 3 and show shot 3's details. An empty list gives -1.
        traceView.selectedIndex = shots.size() - 1;


        traceView.reset();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateShotList(shots.size() - 1);
                showShotDetails(shots.size() - 1);
                updateAverages();
            }
        });

        // Keeps the report dialog pointed at the newest traced shot, or at nothing when none
        // exists.
        if (shots.size() > 0)
            lastShot = shots.get(shots.size()-1);
        else
            lastShot = null;

    }

    public void showShotDetails(int selected) {
        ArrayList<RecoilShot> filteredList = getShotsWithTrace();
        // A negative index or no traced shots resets all four labels to "--".
        if (filteredList == null || filteredList.isEmpty() || selected < 0) {
            recoveryTimeLabel.setText("--");
            muzzleRiseLabel.setText("--");
            recoilAngleLabel.setText("--");
            recoilWidthLabel.setText("--");
            return;
        }
        RecoilShot recoilShot = filteredList.get(selected);
        // Showing a shot also makes it the one the report dialog would remove.
        lastShot = recoilShot;
        // A recovery time of exactly 0 shows as "--". The other metrics are always formatted, to
        // two decimals in the default locale.
        if (recoilShot.recoveryTime == 0) {
            recoveryTimeLabel.setText("--");
        } else {
            recoveryTimeLabel.setText(getString(R.string.number_of_seconds, String.format(Locale.getDefault(),"%.2f",recoilShot.recoveryTime)));
        }
        muzzleRiseLabel.setText(getString(R.string.number_of_degrees, String.format(Locale.getDefault(),"%.2f",recoilShot.muzzleRise)));
        recoilAngleLabel.setText(getString(R.string.number_of_degrees, String.format(Locale.getDefault(),"%.2f",recoilShot.recoilAngle)));
        recoilWidthLabel.setText(getString(R.string.number_of_degrees, String.format(Locale.getDefault(),"%.2f",recoilShot.recoilWidth)) );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.inflateLayout(R.layout.fragment_recoil_meter, inflater, container, savedInstanceState);
        shotAdapter = new ShotNumberAdapter(getContext());
        // Starts with the unfiltered session shots. onRefresh and onSessionStarted later replace
        // them with the filtered list.
        shotAdapter.setShots(currentSession().getShots());




        this.placeholderView  = v.findViewById(R.id.score_field);





        traceView = (RecoilTraceView) v.findViewById(R.id.traceView);
        helpView = v.findViewById(R.id.recoil_help);
        ThemeColors.setPopupBackground(helpView);

        shotList = (RecyclerView) v.findViewById(R.id.shot_list);
        heartbeatView = (HeartbeatView) v.findViewById(R.id.heartbeatView);
        heartbeatView.listener = RecoilMeterFragment.this;
        heartbeatScrollView = (ObservableScrollView) v.findViewById(R.id.heartbeatScrollView);
        recoveryTimeLabel = (TextView) v.findViewById(R.id.recovery_time_label);
        muzzleRiseLabel = (TextView) v.findViewById(R.id.muzzle_rise_label);
        recoilWidthLabel = (TextView) v.findViewById(R.id.recoil_width_label);
        recoilAngleLabel = (TextView) v.findViewById(R.id.recoil_angle_label);
        recoveryTimeIndicator = v.findViewById(R.id.recovery_time_indicator);
        muzzleRiseIndicator = v.findViewById(R.id.muzzle_rise_indicator);
        recoilWidthIndicator = v.findViewById(R.id.recoil_width_indicator);
        recoilAngleIndicator = v.findViewById(R.id.recoil_angle_indicator);
        garbageView = v.findViewById(R.id.garbage);
        this.possibleCausesView.setText((R.string.avg_recovery_time));
        this.possibleCausesView.setVisibility(View.VISIBLE);
        this.placeholderView.setVisibility(View.VISIBLE);
        this.primaryProblemView.setVisibility(View.GONE);
        this.secondaryProblemView.setVisibility(View.GONE);

        // keep the heartbeat bars and the shot numbers scrolled together
        heartbeatScrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {

                Log.i("jordan","Bar Scroll X " + x);
                // RecyclerView offers no absolute pixel scroll, so the difference is applied.
                // Example: the heartbeat at x 300 and the list at offset 120 give scrollBy(180).
                shotList.scrollBy(x - shotList.computeHorizontalScrollOffset(), 0);
            }
        });

        shotList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int x = recyclerView.computeHorizontalScrollOffset();
                Log.i("jordan","Number Scroll X " + x);
                // The list's new offset is fed back as an absolute scroll. When it matches the
                // heartbeat's current x the scroll view does not move, which stops the two
                // listeners from echoing each other.
                heartbeatScrollView.scrollTo(x,0);

            }
        });

        v.findViewById(R.id.recovery_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric(1);
            }
        });
        v.findViewById(R.id.muzzle_rise_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric(2);
            }
        });
        v.findViewById(R.id.recoil_width_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric(3);
            }
        });
        v.findViewById(R.id.recoil_angle_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMetric(4);
                selectMetric(4);
            }
        });
        v.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
                animation.setDuration(500);
                helpView.startAnimation(animation);
                helpView.setVisibility(View.GONE);
            }
        });
        v.findViewById(R.id.button_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        shotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        shotList.setAdapter(shotAdapter);

        // With a session present the data is drawn now. Otherwise updates wait for the broadcast.
        if (!hasSession()) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(updateReceiver,new IntentFilter("updateForRecoilMeter"));
        } else {
            onRefresh();
        }

        // The report listener is attached only when the layout contains this view.
        if (null != garbageView) {
            garbageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialog();
                }
            });
        }

        return v;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();
        // The trace and heartbeat views share one new empty list.
        ArrayList<RecoilShot> beats = new ArrayList<RecoilShot>();
        shotAdapter.setShots(new ArrayList<Shot>());
        heartbeatView.beats = beats;
        heartbeatView.refresh();
        traceView.traces = beats;
        traceView.reset();
        // updateShotList re-reads the session, so the adapter ends up holding the traced shots
        // that remain after super.onSessionReset, with no selection.
        updateShotList(-1);
        recoveryTimeLabel.setText("--");
        muzzleRiseLabel.setText("--");
        recoilWidthLabel.setText("--");
        recoilAngleLabel.setText("--");
        placeholderView.setText("--");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the listener attached in onResume, so the adapter no longer calls back into this
        // fragment.
        shotAdapter.setListener(null);
    }


}
