/*
 * Lets the user pick a target, set its distance with two sliders and choose or place shots on it,
 * then save the result into the session. onCreateView builds the views and the list of unscaled
 * targets, then loadTarget must be called with a non-null session to fill in the target, unit,
 * slider positions and selected shot. Slider moves go through updateDistance, which writes the
 * distance back into the target field that saveTarget later stores. Picking a cell in the shot
 * strip switches the placement view between placing and showing a shot, and changes reported
 * through onShotChanged refresh both views on the UI thread. Submit saves only when the distance
 * is above zero; submit and cancel both end with notifyShotsFinished.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.TargetShotAdapter;
import com.velrazo.croberts.mantis.customviews.ShotPlacementView;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.SessionEvents;
import com.velrazo.croberts.mantis.session.SessionStore;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Target;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.RandomId;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

import org.json.JSONException;

public class EditTargetFragment extends ProblemFragment implements TargetShotAdapter.ShotSelectionListener, ShotPlacementView.OnShotPlacedListener {
    private String TAG = "EditTargetFragment";
    public boolean editing;

    /**
     * Grid adapter over the fragment's metricItems; it reads and replaces the fragment's target
     * field rather than holding its own selection.
     */
    public class TargetMetricAdapter extends RecyclerView.Adapter<EditTargetFragment.TargetMetricAdapter.MetricViewHolder> {
        public class MetricViewHolder extends RecyclerView.ViewHolder {
            private ImageView targetView;
            private TextView labelView;
            private View backgroundView;

            public MetricViewHolder(View itemView) {
                super(itemView);
                labelView = itemView.findViewById(R.id.label_value);
                targetView = itemView.findViewById(R.id.view_target);
                backgroundView = itemView.findViewById(R.id.view_background);
            }

            public void bind(final MetricItem item) {
                // The cell fill marks the item whose rangeIndex matches the current target, while
                // the background view separately follows the item's own selected flag, which was
                // copied from the target's resolved flag.
                boolean selected = item.target.rangeIndex == target.rangeIndex;
                targetView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.GONE);
                if (item.selected) {
                    backgroundView.setVisibility(View.VISIBLE);
                } else {
                    backgroundView.setVisibility(View.GONE);
                }

                // The item's rangeIndex is passed straight through as the drawable resource id for
                // the cell image.
                targetView.setImageDrawable(ContextCompat.getDrawable(getContext(), item.target.rangeIndex));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap replaces the fragment's whole target with the item's target, and a
                        // full rebind moves the fill to the tapped cell and the border to all
                        // others.
                        target = item.target;
                        notifyDataSetChanged();
                    }
                });

                if (selected) {
                    itemView.setBackground(fillDrawable);
                } else {
                    itemView.setBackground(borderDrawable);
                }
            }
        }

        @Override
        public EditTargetFragment.TargetMetricAdapter.MetricViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archery_metric, parent, false);
            return new MetricViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EditTargetFragment.TargetMetricAdapter.MetricViewHolder holder, int position) {
            // Rows come from metricItems, which onCreateView fills, so the grid is empty until the
            // view has been created.
            holder.bind(metricItems.get(position));
        }

        @Override
        public int getItemCount() {
            return metricItems.size();
        }
    }

    /**
     * Gives the shot a guid when it has none yet. optString returns "" when the key is missing.
     * Views are refreshed only while the fragment is attached and loadTarget has supplied a
     * session.
     */
    @Override
    protected void onShotChanged(final Shot shot, boolean first) {
        String guid = shot.extras.optString("guid");
        try {
            // A guid is only added when the shot has none, so a shot that already has one keeps it
            // on every later change.
            if (guid.isEmpty()) {
                shot.extras.put("guid", RandomId.generateUniqueId());
            }
        } catch (JSONException e) {
            // A failed put is logged and the view refresh still goes ahead.
            Logger.logError(TAG, ""+e, e);
        }
        Activity activity = getActivity();
        if (activity != null && targetSession != null) {
            // View updates are posted to the UI thread so this callback can touch the placement
            // view and shot strip whatever thread it arrives on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //ensure there is 1 cell for "no selection"
                    placementView.setShot((RecoilShot) shot);
                    placementView.computePositions();

                    // Cell 0 is the no-selection cell, so a shot at index 2 selects cell 3, and a
                    // shot missing from the session gives indexOf -1 and selects cell 0.
                    shotListAdapter.setSelectedPosition(targetSession.getShots().indexOf(shot) + 1);
                    shotListAdapter.setShots(targetSession.getShots());
                    shotListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * One grid cell: a target and the flag that controls the cell's background view.
     */
    private class MetricItem {
        public Target target = null;
        public boolean selected = false;
    }

    /**
     * Rebuilt in each onCreateView and read by the metric adapter for every bind.
     */
    public ArrayList<MetricItem> metricItems = new ArrayList<MetricItem>();
    private RecyclerView metricsList;

    private TargetMetricAdapter metricAdapter;

    private TextView metersButton;

    private TextView yardsButton;

    /**
     * Replaced by loadTarget or by tapping a metric cell; updateDistance writes the slider
     * distance into whichever target is held here at that moment.
     */
    public Target target = Target.defaultTarget();

    private TargetShotAdapter shotListAdapter;

    private SeekBar bigSlider;

    private SeekBar smallSlider;

    private TextView distanceLabel;

    private RecyclerView shotsList;

    private ShotPlacementView placementView;

    private View placementContainer;

    private View addContainer;

    private Drawable borderDrawable;

    private Drawable fillDrawable;

    /**
     * Null until loadTarget runs, which keeps onShotChanged from refreshing views too early;
     * saveTarget casts it to SessionStore, so the session given to loadTarget must be one.
     */
    private Session targetSession = null;

    @Override
    public void onShotPlaced(RecoilShot shot) {
        // Gives the shot strip the current target's guid and redraws it after a shot is placed.
        shotListAdapter.myTargetGuid = target.guid;
        shotListAdapter.notifyDataSetChanged();
    }


    public void showHelp() {
        AlertDialogView.show(getLayoutInflater(), getContext(), "Select either a shot or your hold at the bottom.  Drag across the target to place them.  If the shot is underlined, that means it was placed with the selected target.  Group size is automatically calculated", null,null, "Okay", null, null);
    }

    public boolean isDistanceValid() {
        // A distance of zero or below shows a toast and blocks the submit.
        if (target.getDistanceMeters() <= 0) {
            Utilities.showToast("Please select a distance");
            return false;
        } else {
            return true;
        }
    }

    public void saveTarget() {
        // Slider values are pushed into the target first, so the saved distance matches what the
        // label shows.
        updateDistance();
        Logger.logDebug(TAG, "saveTarget");
        SessionStore store = (SessionStore) targetSession;
        store.saveTarget(target);
        SessionEvents.getInstance().notifySessionListeners(target);
    }

    /**
     * True when loadTarget started a fresh default target; it is also passed on as the store flag
     * when the unit is applied.
     */
    boolean isNewTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_target, container, false);

        // Cleared so that recreating the view does not add each target a second time.
        metricItems.clear();
        for (Target t : Target.allTargets()) {
            // Scaled targets are left out of the grid.
            if (t.scaled) continue;
            EditTargetFragment.MetricItem item = new EditTargetFragment.MetricItem();
            item.target = t;
            item.selected = t.resolved;
            metricItems.add(item);
        }

        shotListAdapter = new TargetShotAdapter(getContext());
        shotListAdapter.setListener(this);
        metersButton = (TextView)view.findViewById(R.id.button_meters);
        yardsButton = (TextView)view.findViewById(R.id.button_yards);
        shotsList = (RecyclerView)view.findViewById(R.id.list_shots);

        shotsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        shotsList.setAdapter(shotListAdapter);
        placementView = (ShotPlacementView)view.findViewById(R.id.view_placement);
        placementContainer = view.findViewById(R.id.view_placement_container);
        placementView.listener = this;

        addContainer = view.findViewById(R.id.view_add_container);

        bigSlider = (SeekBar)view.findViewById(R.id.slider_big);
        smallSlider = (SeekBar)view.findViewById(R.id.slider_small);
        distanceLabel = (TextView)view.findViewById(R.id.label_distance);
        View explainButton = view.findViewById(R.id.button_explain);
        // The help, submit, cancel and unit buttons all go to this fragment's onClick, which
        // dispatches on the view id.
        explainButton.setOnClickListener(this);

        bigSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every progress change, including the setProgress calls from showYards and
                // showMetric, recomputes and stores the distance.
                updateDistance();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        smallSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateDistance();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View submitButton = view.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this);

        View cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        metersButton.setOnClickListener(this);
        yardsButton.setOnClickListener(this);

        borderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.border_cellgray);
        fillDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fill_mantisred);

        metricsList = (RecyclerView)view.findViewById(R.id.list_metrics);
        // The adapter already exists from the constructor; no layout manager is set here, and
        // updateColumns supplies the grid one.
        metricsList.setAdapter(metricAdapter);

        return view;
    }

    public void enablePlacement() {
        placementView.placingShot = true;
        // Positions are recomputed after the flag changes so the view reflects the new mode.
        placementView.computePositions();
    }

    public void disablePlacement() {
        placementView.placingShot = false;
        placementView.computePositions();
    }

    public void updateDistance() {
        // Integer division snaps both sliders: big progress 37 gives 3 * 100 = 300, and small
        // progress 42 gives 40.
        int big = bigSlider.getProgress() / 10 * 100;
        int small = (smallSlider.getProgress() / 5) * 5;
        int result;
        // The small part is capped at 95, so small progress 100 adds 95 and never rolls into the
        // next hundred.
        if (small > 95) {
            result = big + 95;
        } else {
            result = big + small;
        }

        // The label shows the unscaled sum, such as 340 for the example above.
        distanceLabel.setText("" + result);
        Logger.logDebug(TAG, "Setting distance: " + result);
        if(target.getDistanceType().equals("cm"))
        {
            // In metric mode the stored value is 100 times the shown number, so 340 is stored as
            // 34000; in yards it is stored as shown.
            result *= 100;
        }
        target.setDistance(result);
    }

    public void updateColumns(int width) {
        // One column per 110 dp of width, with at least one column, so a 300 px width on a screen
        // where 110 dp is 330 px still gets a single column.
        int numColumns = width / Utilities.dpToPxInt(110);
        if (numColumns < 1) numColumns = 1;
        metricsList.setLayoutManager(new GridLayoutManager(getContext(), numColumns));
    }

    public void showYards(boolean store) {
        target.setDistanceType("yards", store);
        // The stored distance is split back onto the sliders: 340 gives small 40 and big 30, which
        // updateDistance turns back into 300 + 40 = 340.
        int small = (int)target.getDistanceMeters() % 100;
        int big = (int)(target.getDistanceMeters() / 100) * 10;
        Logger.logDebug(TAG, target.getDistanceMeters() + " is the distance: " + small + " " + big);
        // The active unit button gets the gray fill and the other is cleared to color 0, which is
        // fully transparent.
        metersButton.setBackgroundColor(0);
        yardsButton.setBackgroundColor(getResources().getColor(R.color.cellGray));

        smallSlider.setProgress(small);
        bigSlider.setProgress(big);

        // Called directly so the distance is rewritten in the new unit even when setProgress
        // leaves the slider values unchanged and fires no callback.
        updateDistance();
    }

    public void showMetric(boolean store) {
        target.setDistanceType("cm", store);
        // Same split as showYards: 340 gives small 40 and big 30.
        int small = (int)target.getDistanceMeters() % 100;
        int big = (int)(target.getDistanceMeters() / 100) * 10;
        Logger.logDebug(TAG, target.getDistanceMeters() + " is the distance: " + small + " " + big);
        metersButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        yardsButton.setBackgroundColor(0);

        smallSlider.setProgress(small);
        bigSlider.setProgress(big);

        updateDistance();
    }

    @Override
    public void onClick(View v) {
        // The parent class's own click handling runs before this fragment's cases.
        super.onClick(v);
        String type;
        switch (v.getId()) {
            case R.id.button_yards:
                type = "yards";
                // The chosen unit is saved as the preference that loadTarget reads for new
                // targets.
                Prefs.putString("DISTANCE_TYPE", type);
                showYards(true);
                break;
            case R.id.button_meters:
                type = "cm";
                Prefs.putString("DISTANCE_TYPE", type);
                showMetric(true);
                break;
            case R.id.button_explain:
                showHelp();
                break;
            case R.id.button_cancel:
                // Cancel ends the shot flow without saving the target.
                SessionEvents.getInstance().notifyShotsFinished();
                break;
            case R.id.button_submit:
                // Submit saves and ends the flow only when the distance is above zero; otherwise
                // the toast shows and the screen stays open.
                if (isDistanceValid()) {
                    saveTarget();
                    SessionEvents.getInstance().notifyShotsFinished();
                }
                break;
        }

    }

    @Override
    public void onShotSelected(Shot shot) {
        // A null shot turns placement on for a new shot, and a real shot turns it off so that shot
        // is shown; either way the placement view is given the selection.
        if (shot == null) {
            enablePlacement();
        } else {
            disablePlacement();
        }
        placementView.setShot((RecoilShot) shot);
        placementView.computePositions();
    }

    /**
     * A null target starts a new default target with the add panel shown. An existing target keeps
     * its own unit rather than the saved preference. targetSession must be non-null, since its shots
     * are read below.
     */
    public void loadTarget(Target target, Session targetSession) {
        // Used only for a new target; the unit falls back to cm when no preference is saved.
        String distanceType = Prefs.getString("DISTANCE_TYPE", "cm");

        int shotIndex = 0;
        if (target == null) {
            target = Target.defaultTarget();
            Logger.logDebug(TAG, "New Target");
            isNewTarget = true;
            addContainer.setVisibility(View.VISIBLE);
            placementContainer.setVisibility(View.GONE);
        } else {
            Logger.logDebug(TAG, "Old Target");
            isNewTarget = false;
            distanceType = target.getDistanceType();
            addContainer.setVisibility(View.GONE);
            placementContainer.setVisibility(View.VISIBLE);
        }
        this.target = target;
        this.targetSession = targetSession;

        Logger.logDebug(TAG, "distance_type: " + distanceType);

        if (distanceType.equals("cm")) {
            // Only a new target passes true as the store flag; an existing target keeps the unit
            // it already has.
            showMetric(isNewTarget);
        } else {
            showYards(isNewTarget);
        }
        placementView.setTargetAndSession(target, targetSession, true);

        RecoilShot shot = target.lastShot();
        // With five session shots and a last shot that is not in the list, position becomes 4 and
        // cell 5 is selected.
        int position = targetSession.getShots().indexOf(shot);
        if (position == -1) {
            // fall back to the last shot of the session, if any
            position = targetSession.getShots().size() - 1;
        }
        // Still -1 only when the session has no shots, so placement starts enabled and cell 0 is
        // selected. Otherwise the shot's cell after the leading "no selection" cell is selected.
        if (position == -1) {
            enablePlacement();
        } else {
            disablePlacement();
            shotIndex = position + 1;
        }
        // shotIndex stays 0, the no-selection cell, when the session has no shots.
        shotListAdapter.setSelectedPosition(shotIndex);
        shotListAdapter.myTargetGuid = target.guid;
        shotListAdapter.setShots(targetSession.getShots());
        shotListAdapter.notifyDataSetChanged();
    }

    public EditTargetFragment() {
        // The adapter is created at construction so onCreateView can attach it to the grid.
        metricAdapter = new TargetMetricAdapter();
    }
}
