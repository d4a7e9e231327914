/*
 * Shows how shots across the whole shot history compare, in a trace view and a chart view that are
 * both filtered to match the selected shot. onShotSelected compares the shot with the
 * selectedIndex, filterId and filterName the views last stored. If any of them differ, or the
 * caller forces it, it clears both views, gives them the same filters, builds a status caption,
 * feeds them every set in the controller's history and recomputes their positions. Both views then
 * mark the controller's current selection. A help dialog opens from the help button, or on resume
 * when CompareExplainDialog.shouldExplain() is true.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrazo.croberts.mantis.customviews.shotgun.AggregateHeatChartView;
import com.velrazo.croberts.mantis.customviews.shotgun.AggregateHeatTraceView;
import com.velrazo.croberts.mantis.customviews.shotgun.CompareExplainDialog;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;

import java.util.ArrayList;

public class AggregateFragment extends BaseShotgunFragment implements View.OnClickListener, CompareExplainDialog.CompareExplainListener {
    private AggregateHeatTraceView traceView;
    private AggregateHeatChartView chartView;
    /**
     * Holds the open help dialog, or null when none is open; onDone sets it back to null so the
     * dialog can be opened again.
     */
    private CompareExplainDialog explainDialog;
    private TextView statusLabel;

    /**
     * Opens the help dialog only when an activity is attached and no dialog is already held, so
     * repeated taps or resumes never stack dialogs.
     */
    private void startHeatLoader() {
        if (getActivity() == null) {
            return;
        }

        if (explainDialog == null) {
            explainDialog = new CompareExplainDialog(this);
            explainDialog.showDialog(getActivity());
        }
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume the views are brought up to date with the controller's selection; force is
        // false, so they are rebuilt only if the selection differs from what they last showed.
        ShotgunShot selectedShot = ShotgunController.getInstance().getSelectedShot();

        if (selectedShot != null) {
            onShotSelected(selectedShot, false);
        }

        // The explain dialog opens by itself only when none is open and CompareExplainDialog asks
        // for it.
        if (explainDialog == null && CompareExplainDialog.shouldExplain()) {
            startHeatLoader();
        }
    }

    @Override
    public void onDone() {
        // Called when the help dialog finishes; clearing the field lets startHeatLoader open a new
        // one later.
        explainDialog = null;
    }

    @Override
    public void onShotSelected(ShotgunShot shot, boolean force) {
        // A change of sequence (first versus second shot) always calls for a rebuild.
        boolean needsUpdate = (traceView.selectedIndex != shot.sequence);

        // For a second-outcome shot, a position different from the stored filterId forces a
        // rebuild, but only when a filter is already set.
        if (shot.isOutcomeSecond() && traceView.filterId != null && traceView.filterId != shot.position) {
            needsUpdate = true;
        }

        // Likewise for a third-outcome shot, a letter different from the stored filterName forces
        // a rebuild, but only when a name filter is already set.
        if (shot.isOutcomeThird() && traceView.filterName != null && !traceView.filterName.equals(shot.positionLetter)) {
            needsUpdate = true;
        }

        if (needsUpdate || force) {
            ArrayList<ShotgunSet> sets = ShotgunController.getInstance().history.getSets();
            String status = "Comparing";

            traceView.clearData();
            chartView.clearData();

            // Any sequence other than 1 is captioned as second shots.
            if (shot.sequence == 1) {
                status += " first shots";
            } else {
                status += " second shots";
            }

            // Example: a second-outcome shot at position 3 with sequence 1 gives "Comparing first
            // shots position 3"; a position of 0 or less still sets the filter but adds nothing to
            // the caption.
            if (shot.isOutcomeSecond()) {
                traceView.filterId = shot.position;
                chartView.filterId = shot.position;
                if (shot.position > 0) {
                    status += " position " + shot.position;
                }
            } else {
                traceView.filterId = null;
                chartView.filterId = null;
            }

            // A letter other than C, L or R still sets the name filter but adds no word to the
            // caption.
            if (shot.isOutcomeThird()) {
                traceView.filterName = shot.positionLetter;
                chartView.filterName = shot.positionLetter;

                if (shot.positionLetter.equals("C")) {
                    status += " center";
                } else if (shot.positionLetter.equals("L")) {
                    status += " left";
                } else if (shot.positionLetter.equals("R")) {
                    status += " right";
                }
            } else {
                traceView.filterName = null;
                chartView.filterName = null;
            }

            // Storing the sequence here is what lets the next call skip the rebuild for the same
            // shot.
            traceView.selectedIndex = shot.sequence;
            chartView.selectedIndex = shot.sequence;

            statusLabel.setText(status);

            // Filters and selectedIndex are assigned above, before any set is added to either
            // view.
            for (ShotgunSet set : sets) {
                chartView.addMatchingPoints(set);
                traceView.addMatchingPoints(set);
            }

            traceView.clearPoints();
            traceView.computePositions();

            chartView.clearTraces();
            chartView.computePositions();
        }

        // The selection is applied again on every call, even when nothing was rebuilt.
        ShotgunShot selectedShot = ShotgunController.getInstance().getSelectedShot();
        if (selectedShot != null) {
            traceView.setSelected(selectedShot);
            chartView.setSelected(selectedShot);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(com.velrazo.croberts.mantis.shotgun.R.layout.fragment_shotgun_aggregate, container, false);

        traceView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.trace);
        chartView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.chart);
        statusLabel = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.label_status);
        // The help button is routed through onClick on this fragment.
        layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.button_help).setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.velrazo.croberts.mantis.shotgun.R.id.button_help) {
            startHeatLoader();
        }
    }

    /**
     * Only the views' data is cleared here; this method does not touch the filters or
     * selectedIndex that onShotSelected assigns.
     */
    @Override
    public void onSessionReset() {
        traceView.clearData();
        chartView.clearData();
    }

    @Override
    public void onRefresh() {
    }
}
