/*
 * Shows the comparison screen for one selected archery round: a score label, a compare view over
 * every shot in the current session, and two charts. onRoundSelected does all the redrawing;
 * onRefresh and onSessionReset feed it the controller's selected round or null. The public
 * comparing value is passed to all three views in onCreateView, so it must be set before the view
 * is created. A help button opens at most one explain dialog at a time.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrazo.croberts.mantis.customviews.archery.ArcheryChartView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCompareView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryExplainCompareDialog;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ArcheryCompareFragment extends ArcheryBaseFragment implements View.OnClickListener, ArcheryExplainCompareDialog.OnDoneListener {
    /**
     * Tag used for the debug log lines written by this fragment.
     */
    private String TAG = "ArcheryCompareFragment";
    private ArcheryCompareView compareView;
    private ArcheryChartView chartView;
    private ArcheryChartView chartView2;
    private TextView scoreLabel;

    private ArcheryExplainCompareDialog helper;
    /**
     * At most one help dialog at a time. onDone clears it so a later tap can open it again.
     * Nothing opens when getActivity() is null.
     */
    private void openHelper() {
        if (this.getActivity() != null) {
            if (helper == null) {
                helper = new ArcheryExplainCompareDialog(this);
                helper.show(getActivity());
            }
        }
    }

    /**
     * "#0.0" always keeps one integer digit and one decimal, so a score of 12 shows as "12.0" and
     * 0.5 as "0.5".
     */
    private DecimalFormat scoreFormat = new DecimalFormat("#0.0");

    @Override
    public void onDone() {
        helper = null;
    }

    @Override
    public void onRoundSelected(ArcheryShotAnalyzer selectedShot, boolean newSpot) {
        // The placeholder is written first so that a null round leaves "--" on screen instead of
        // the last score.
        scoreLabel.setText("--");
        if (selectedShot != null) {
            // analyze() runs before score is read, so the label shows the score for the current
            // shot data.
            selectedShot.analyze();
            String scoreString = scoreFormat.format(selectedShot.score);
            scoreLabel.setText(scoreString);
            Logger.logDebug(TAG, "Displaying my score as: " + scoreString);
        }
        Logger.logDebug(TAG, "updateView " + comparing);

        compareView.selectedShot = selectedShot;
        if (compareView != null) {
            // The compare view gets the whole session's shot list, not only the selected round,
            // and must be given it before computePositions runs.
            compareView.set((ArrayList) ArcheryController.getInstance().getSession().getShots());
            compareView.computePositions();
        }

        // Both charts take the same round, including null after a session reset.
        chartView.set(selectedShot);
        chartView2.set(selectedShot);
    }

    @Override
    public void onRoundCleared() {
    }

    public String comparing = "SET_UP";

    @Override
    public void onRefresh() {
        // Redraws from the round the controller currently has selected; newSpot is always false
        // here.
        onRoundSelected(ArcheryController.getInstance().getSelectedRound(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_compare, container, false);

        scoreLabel = (TextView)view.findViewById(R.id.label_score);
        compareView = (ArcheryCompareView)view.findViewById(R.id.view_compare);
        chartView = (ArcheryChartView)view.findViewById(R.id.view_chart);
        chartView2 = (ArcheryChartView)view.findViewById(R.id.view_chart_2);

        compareView.setComparing(comparing);
        chartView.setComparing(comparing);
        chartView2.setComparing(comparing);
        // Only the second chart is set to non-vertical; the first keeps its default orientation.
        chartView2.setVertical(false);

        View helpBtn = view.findViewById(R.id.button_help);
        helpBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_help:
                openHelper();
                break;
        }
    }

    @Override
    public void onSessionReset() {
        // Passing null clears the screen: the label shows "--" and the views are given no selected
        // round.
        onRoundSelected(null, false);
    }
}
