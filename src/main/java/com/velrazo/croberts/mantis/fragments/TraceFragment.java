/*
 * Shows the holster session's shots as a horizontal list of shot numbers, next to a
 * HolsterTraceView that draws their traces. onRefresh rebuilds the list from HolsterController,
 * selects the last entry and points the trace view at the same shot. The trace view counts its
 * index in the opposite order to list positions. A tapped number arrives through onShotSelected,
 * and the garbage view asks for confirmation before removing the selected shot and loading the
 * holster session again. List and holster listeners are set in onResume and cleared in onPause.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.ShotNumberAdapter;
import com.velrazo.croberts.mantis.customviews.HolsterTraceView;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class TraceFragment extends Fragment implements HolsterController.HolsterListener, ShotNumberAdapter.OnShotSelectedListener {

    private HolsterTraceView traceView;
    private RecyclerView shotList;
    private ShotNumberAdapter shotTraceAdapter;
    private View garbageView;

    /**
     * Does nothing without a selection. Otherwise it shows a confirmation dialog, and the callback
     * reads the selection again so it acts on whatever is selected when it runs.
     */
    private void confirmGarbage() {
        if (shotTraceAdapter.getSelectedShot() == null) {
            return;
        }

        AlertDialogView.show(getLayoutInflater(), getContext(), getString(R.string.report_not_shot), null, getString(R.string.NO), getString(R.string.YES), null, new Runnable() {
            @Override
            public void run() {
                // The UI is updated only when DataController's session is the same object as the
                // holster session.
                boolean updateUI = DataController.getInstance().session == HolsterController.getInstance().getSession();
                Shot selectedShot = shotTraceAdapter.getSelectedShot();

                if (selectedShot != null) {
                    DataController.getInstance().removeShot(selectedShot, HolsterController.getInstance().getSession(), updateUI);
                    HolsterController.getInstance().loadSession(HolsterController.getInstance().getSession());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
        shotTraceAdapter.setListener(this);
        HolsterController.getInstance().addListener(this);
    }

    /**
     * Selects the given shot's entry and shows its trace, as if it had been tapped. A shot not in
     * the list has index -1 and changes nothing.
     */
    public void removeShot(RecoilShot shot) {
        ArrayList<RecoilShot> shots = HolsterController.getInstance().getShots();

        int shotIndex = shots.indexOf(shot);
        if (shotIndex >= 0) {
            shotTraceAdapter.setSelectedPosition(shotIndex);
            shotTraceAdapter.notifyDataSetChanged();

            onShotSelected(shot);
        }
    }

    @Override
    public void onShotSelected(Shot shot) {
        if (shot == null) {
            return;
        }

        if (! (shot instanceof RecoilShot)) {
            return;
        }

        traceView.setSelectedIndex(HolsterController.getInstance().getShots().size() - shotTraceAdapter.getSelectedPosition() - 1);
        traceView.reset();
    }

    @Override
    public void onRefresh() {
        ArrayList<RecoilShot> shots = HolsterController.getInstance().getShots();
        shotTraceAdapter.clear();
        for (RecoilShot shot : shots) {
            shotTraceAdapter.addShot(shot);
        }
        // Selects the newest entry. With no shots this is -1, which maps to trace index 0 - (-1) -
        // 1 = 0.
        shotTraceAdapter.setSelectedPosition(HolsterController.getInstance().getShots().size() - 1);
        // Only the notify is posted to the UI thread; the adapter contents and the trace view are
        // changed on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shotTraceAdapter.notifyDataSetChanged();
            }
        });

        traceView.setSelectedIndex(HolsterController.getInstance().getShots().size() - shotTraceAdapter.getSelectedPosition() - 1);
        traceView.reset();
        traceView.traces = HolsterController.getInstance().getShots();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_trace, container, false);

        shotList = (RecyclerView) view.findViewById(R.id.shot_list);
        traceView = (HolsterTraceView) view.findViewById(R.id.trace_view);
        garbageView = view.findViewById(R.id.garbage);

        // Filled here so the list has items at its first layout; onRefresh later clears and
        // refills it.
        shotTraceAdapter = new ShotNumberAdapter(getContext());
        ArrayList<RecoilShot> shots = HolsterController.getInstance().getShots();
        for (RecoilShot shot : shots) {
            shotTraceAdapter.addShot(shot);
        }

        shotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        shotList.setAdapter(shotTraceAdapter);

        ViewTreeObserver vto = shotList.getViewTreeObserver();
        if (vto.isAlive()) {

            // Refreshes once after the first layout; the listener removes itself.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    shotList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onRefresh();
                }
            });
        }

        // The click is wired only if the layout has a garbage view.
        if (garbageView != null) {
            garbageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmGarbage();
                }
            });
        }


        return view;
    }

    /**
     * Clears the adapter listener and unregisters, matching the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        shotTraceAdapter.setListener(null);
        HolsterController.getInstance().removeListener(this);
    }

    @Override
    public void onShot(RecoilShot shot) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    public void onState(int state) {

    }

    @Override
    public void onMeter(int length) {

    }

}
