/*
 * The current session is cast to SessionStore throughout, so the class works only when that cast
 * holds. reloadTargets rebuilds targetItems with a placeholder whose target is null, followed by
 * one item per loaded target. The adapter uses the null target to pick the row type. Tapping the
 * add cell or a card's view button calls notifyShot with null or with that target. A long press
 * asks for confirmation, deletes the target and reloads. Reloads run on resume, on session change
 * events and on session reset.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.customviews.ShotPlacementView;
import com.velrazo.croberts.mantis.session.SessionEvents;
import com.velrazo.croberts.mantis.session.SessionStore;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.Target;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current session's targets as cards, with one "add" cell first. It listens for session
 * events from onResume until onPause.
 */
public class TargetListFragment extends ProblemFragment implements SessionEvents.SessionListener {
    /**
     * A null target marks the add cell, and every other item wraps one loaded target.
     */
    private class TargetItem {
        public Target target = null;
    }

    /**
     * Empty until the first reloadTargets. After each reload, index 0 holds the add cell. The
     * adapter reads this list directly.
     */
    private ArrayList<TargetItem> targetItems = new ArrayList<>();
    private TargetAdapter adapter = new TargetAdapter();
    /**
     * Pattern with at least one integer digit and exactly two decimals, followed by "cm": 1.5
     * prints as "1.50cm" and 0.2 as "0.20cm".
     */
    private DecimalFormat cmFormat = new DecimalFormat("#0.00cm");

    /**
     * Any session change reloads every card, and the target argument is not used.
     */
    @Override
    public void onSessionChanged(Target one) {
        reloadTargets();
    }

    /**
     * The list changes only through reloadTargets, so per-shot updates and refreshes are ignored
     * here.
     */
    @Override
    protected void onShotChanged(Shot shot, boolean add) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause. Without that removal, the listener list keeps this
        // fragment and keeps calling reloadTargets on it.
        SessionEvents.getInstance().sessionListeners.add(this);
        reloadTargets();
    }

    /**
     * A reset clears the data, so the cards are rebuilt from what loadTargets now returns.
     */
    @Override
    public void onSessionReset() {
        reloadTargets();
    }

    /**
     * Uses two view types, 0 for the add cell and 1 for a target card, chosen by whether the
     * item's target is null.
     */
    private class TargetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public class TargetViewHolder extends RecyclerView.ViewHolder {
            public ShotPlacementView placementView;
            public TextView distanceLabel;
            public TextView targetLabel;
            public TextView shotsLabel;
            public TextView groupSizeLabel;
            public View viewButton;

            public TargetViewHolder(View itemView) {
                super(itemView);
                placementView = itemView.findViewById(R.id.view_placement);
                targetLabel = itemView.findViewById(R.id.label_target);
                distanceLabel = itemView.findViewById(R.id.label_distance);
                shotsLabel = itemView.findViewById(R.id.label_shots);
                groupSizeLabel = itemView.findViewById(R.id.label_group_size);
                viewButton = itemView.findViewById(R.id.button_view);
            }

            /**
             * The preview is sized 150 dp for both marker and target, with shots hidden. Positions
             * are computed before the labels are set.
             */
            public void bind(final TargetItem item) {
                // Configure the placement preview for this target
                placementView.markerSize = Utilities.dpToPxInt(150.0f);
                placementView.targetSize = placementView.markerSize;
                placementView.hideShots = true;
                placementView.suspended = true;
                placementView.setTarget(item.target, currentSession());

                placementView.computePositions();

                targetLabel.setText("Target #" + item.target.hitCount);
                distanceLabel.setText("Distance: " + item.target.getDistanceText());
                shotsLabel.setText("Shots: " + item.target.shots.size());
                groupSizeLabel.setText("Group size: " + cmFormat.format(item.target.getScale()));

                // Listeners are set again on each bind, so a recycled row acts on the item it
                // currently shows.
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTarget(item.target);
                    }
                });
                viewButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmDeleteTarget(item);
                        return true;
                    }
                });
            }
        }

        public class AddTargetViewHolder extends RecyclerView.ViewHolder {
            public TextView addButton;

            public AddTargetViewHolder(View itemView) {
                super(itemView);
                addButton = itemView.findViewById(R.id.button_add);
            }

            public void bind() {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addTarget();
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            TargetItem item = targetItems.get(position);
            if (item.target == null) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            return targetItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the add cell layout, and any other type inflates a target card.
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_add_target, parent, false);
                return new AddTargetViewHolder(view);
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_target, parent, false);
                return new TargetViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The casts rely on onCreateViewHolder choosing the holder from the same type value.
            if (getItemViewType(position) == 0) {
                AddTargetViewHolder addHolder = (AddTargetViewHolder) holder;
                addHolder.bind();
            } else {
                TargetViewHolder viewHolder = (TargetViewHolder) holder;
                viewHolder.bind(targetItems.get(position));
            }
        }
    }

    /**
     * Calls notifyShot with a null target. openTarget makes the same call with a real one.
     */
    public void addTarget() {
        SessionStore session = (SessionStore) currentSession();

        SessionEvents.getInstance().notifyShot(session, null);
    }

    /**
     * The target is deleted only in the confirm runnable, and afterwards reloadTargets rebuilds
     * all cards.
     */
    public void confirmDeleteTarget(final TargetItem item) {
        AlertDialogView.show(getLayoutInflater(), getContext(), "Are you sure you want to delete this target?", null, getString(R.string.NO), getString(R.string.YES), null, new Runnable() {
            @Override
            public void run() {
                SessionStore store = (SessionStore) currentSession();

                store.deleteTarget(item.target);

                reloadTargets();
            }
        });
    }

    /**
     * Two stored targets give the items add, first target, second target, so getItemCount returns
     * 3.
     */
    public void reloadTargets() {
        targetItems.clear();

        TargetItem add = new TargetItem();
        targetItems.add(add);

        SessionStore session = (SessionStore) currentSession();
        List<Target> targets = session.loadTargets();

        for (Target target : targets) {
            TargetItem item = new TargetItem();
            item.target = target;
            targetItems.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    public void openTarget(Target target) {
        SessionEvents.getInstance().notifyShot((SessionStore) currentSession(), target);
    }

    /**
     * The adapter is a field created once, so it survives view recreation and is reattached here.
     * A span count of 1 places one card per row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shot_target_list, container, false);

        RecyclerView list = view.findViewById(R.id.list_targets);

        list.setLayoutManager(new GridLayoutManager(getContext(), 1));
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the add in onResume.
        SessionEvents.getInstance().sessionListeners.remove(this);
    }
}
