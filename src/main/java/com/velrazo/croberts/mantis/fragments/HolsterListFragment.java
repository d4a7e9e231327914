/*
 * Draws a horizontal bar chart of holster draw times. It shows one column per shot, after a
 * leading average column, and splits each column into five stacked segments: shot, target,
 * horizontal, pull and grip. onRefresh copies per-phase totals from HolsterController's shot stats
 * into fields and then notifies both adapters. The view holders size each segment from those
 * totals and barMaxHeight, then fill it in proportion to the column's own phase time. Two
 * ShotAdapter instances share the binding code: one lists the shots, the other holds a single
 * label column. barMaxHeight is known only after the first layout, which then triggers a refresh.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Of the holster callbacks, only onShot acts, by redrawing the chart; state, meter, session reset
 * and shot-changed events do nothing beyond a log line.
 */
public class HolsterListFragment extends ProblemFragment implements HolsterController.HolsterListener {

    /**
     * Lists an average column followed by one column per shot.
     */
    private ShotAdapter shotAdapter = new ShotAdapter();
    /**
     * Switched to header mode in onCreateView, so it always holds exactly one column of phase
     * names.
     */
    private ShotAdapter headerAdapter = new ShotAdapter();

    private RecyclerView holsterList;
    private RecyclerView headerList;


    /**
     * Per-phase totals and their sum, copied from getShotStats on each refresh. Every segment
     * height is a share of totalScore, and every fill is a share of the matching phase total.
     */
    private float totalScore;
    private float gripTotal;
    private float pullTotal;
    private float horizontalTotal;
    private float targetTotal;
    private float shotTotal;
    /**
     * Pixel height of a full column: the list's height minus 80dp, set after the first layout and
     * zero until then.
     */
    private int barMaxHeight;

    /**
     * The shot adapter is responsible for drawing the vertical columns.
     * The header adapter is basically the same but it contains only 1 item.
     * Using a header adapter allows us to stick it at a top of the RecyclerView
     */
    private class ShotAdapter extends RecyclerView.Adapter<ShotAdapter.ShotViewHolder> {
        /**
         * Two decimals with at least one integer digit, so 1.234 shows as 1.23 and 0.5 as 0.50.
         */
        private DecimalFormat formatter = new DecimalFormat("#0.00");
        /**
         * When true, the adapter reports one item and binds it as the label column, ignoring the
         * shot list.
         */
        private boolean isHeader = false;

        private ShotAdapter() {
            new ArrayList<>();
        }

        @NonNull
        @Override
        public ShotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_holster_draw, parent, false);
            return new ShotViewHolder(view);
        }

        /**
         * With n shots there are n + 1 items, the extra one being the average column at position
         * 0. An empty list yields zero items, so no average column appears with nothing to
         * average.
         */
        @Override
        public int getItemCount() {
            if (isHeader) {
                return 1;
            }

            ArrayList<RecoilShot> list = HolsterController.getInstance().getShots();
            if (list.size() == 0) {
                return 0;
            }

            return list.size() + 1;
        }

        /**
         * Any position p above zero shows shot p - 1, so with three shots positions 1 to 3 map to
         * indices 0 to 2.
         */
        @Override
        public void onBindViewHolder(@NonNull final ShotViewHolder holder, int position) {
            if (isHeader) {
                holder.bindHeaderRow();
            } else if (position == 0) {
                holder.bindAverageRow();
            } else {
                RecoilShot shot = HolsterController.getInstance().getShots().get(position - 1);
                holder.bindShotRow(shot, position);
            }
        }

        public class ShotViewHolder extends RecyclerView.ViewHolder {
            private TextView headingLabel;
            private TextView shotLabel;
            private TextView targetLabel;
            private TextView horizontalLabel;
            private TextView pullLabel;
            private TextView gripLabel;
            private TextView countLabel;

            private View unknownContainer;
            private View shotContainer;
            private View targetContainer;
            private View horizontalContainer;
            private View pullContainer;
            private View gripContainer;

            private View shotPercent;
            private View targetPercent;
            private View horizontalPercent;
            private View pullPercent;
            private View gripPercent;

            private View unknownBar;

            public ShotViewHolder(View itemView) {
                super(itemView);
                headingLabel = (TextView) itemView.findViewById(R.id.label_heading);
                shotLabel = (TextView) itemView.findViewById(R.id.label_shot);
                targetLabel = (TextView) itemView.findViewById(R.id.label_target);
                horizontalLabel = (TextView) itemView.findViewById(R.id.label_horizontal);
                pullLabel = (TextView) itemView.findViewById(R.id.label_pull);
                gripLabel = (TextView) itemView.findViewById(R.id.label_grip);
                countLabel = (TextView) itemView.findViewById(R.id.label_count);

                shotPercent = itemView.findViewById(R.id.percent_shot);
                targetPercent = itemView.findViewById(R.id.percent_target);
                horizontalPercent = itemView.findViewById(R.id.percent_horizontal);
                pullPercent = itemView.findViewById(R.id.percent_pull);
                gripPercent = itemView.findViewById(R.id.percent_grip);

                unknownBar = itemView.findViewById(R.id.unknown_bar);

                shotContainer = itemView.findViewById(R.id.container_shot);
                targetContainer = itemView.findViewById(R.id.container_target);
                horizontalContainer = itemView.findViewById(R.id.container_horizontal);
                pullContainer = itemView.findViewById(R.id.container_pull);
                gripContainer = itemView.findViewById(R.id.container_grip);
                unknownContainer = itemView.findViewById(R.id.container_unknown);


            }

            /**
             * Undoes showUnknownRow on a reused holder; the caller sets the heights afterwards.
             */
            private void showDetailRows() {
                unknownContainer.setVisibility(View.GONE);
                shotContainer.setVisibility(View.VISIBLE);
                targetContainer.setVisibility(View.VISIBLE);
                horizontalContainer.setVisibility(View.VISIBLE);
                pullContainer.setVisibility(View.VISIBLE);
                gripContainer.setVisibility(View.VISIBLE);
            }

            /**
             * Collapses the five segments to zero height and hides them, leaving one full-height
             * container for the single bar.
             */
            private void showUnknownRow() {
                unknownContainer.setVisibility(View.VISIBLE);
                setViewHeight(unknownContainer, barMaxHeight);

                shotContainer.setVisibility(View.INVISIBLE);
                targetContainer.setVisibility(View.INVISIBLE);
                horizontalContainer.setVisibility(View.INVISIBLE);
                pullContainer.setVisibility(View.INVISIBLE);
                gripContainer.setVisibility(View.INVISIBLE);

                setViewHeight(shotContainer, 0);
                setViewHeight(targetContainer, 0);
                setViewHeight(horizontalContainer, 0);
                setViewHeight(pullContainer, 0);
                setViewHeight(gripContainer, 0);
            }

            public void bindAverageRow() {
                // Clears any click listener left by a shot column this holder showed before, so
                // the average column does nothing when tapped.
                itemView.setOnClickListener(null);
                showDetailRows();

                float minHeight = Utilities.dpToPxInt(30);

                // Each of the first four segments gets its phase's share of barMaxHeight but no
                // less than 30dp, and grip takes whatever remains. For example, barMaxHeight 600,
                // totalScore 1.0, phase totals 0.2, 0.3, 0.1 and 0.2, with 30dp at 90px, give 120,
                // 180, max(60, 90) = 90, 120, and grip 600 - 510 = 90.
                float height1 = Math.max(barMaxHeight * (shotTotal / totalScore), minHeight);
                float height2 = Math.max(barMaxHeight * (targetTotal / totalScore), minHeight);
                float height3 = Math.max(barMaxHeight * (horizontalTotal / totalScore), minHeight);
                float height4 = Math.max(barMaxHeight * (pullTotal / totalScore), minHeight);
                float height5 = barMaxHeight - height1 - height2 - height3 - height4;

                setViewHeight(shotContainer, height1);
                setViewHeight(targetContainer, height2);
                setViewHeight(horizontalContainer, height3);
                setViewHeight(pullContainer, height4);
                setViewHeight(gripContainer, height5);

                // The per-phase averages divide by the size of getHolsterShots, while the heading
                // divides the overall total by the size of getShots.
                int shotCount = HolsterController.getInstance().getHolsterShots().size();

                float holsterToShot = HolsterController.getInstance().getShotTotal() / (float) shotCount;
                float holsterToTarget = HolsterController.getInstance().getTargetTotal() / (float) shotCount;
                float holsterToHorizontal = HolsterController.getInstance().getHorizontalTotal() / (float) shotCount;
                float holsterToPull = HolsterController.getInstance().getPullTotal() / (float) shotCount;
                float holsterToGrip = HolsterController.getInstance().getGripTotal() / (float) shotCount;

                headingLabel.setText(formatter.format(HolsterController.getInstance().getOverallTotal() / HolsterController.getInstance().getShots().size()));

                shotLabel.setText(formatter.format(holsterToShot));
                targetLabel.setText(formatter.format(holsterToTarget));
                horizontalLabel.setText(formatter.format(holsterToHorizontal));
                pullLabel.setText(formatter.format(holsterToPull));
                gripLabel.setText(formatter.format(holsterToGrip));
                countLabel.setText(R.string.average);

                // Each fill covers its segment in the ratio of the average to the phase total, so
                // an average of 0.1 against a total of 0.2 fills half the segment.
                setViewHeight(shotPercent, height1 * (holsterToShot / shotTotal));
                setViewHeight(targetPercent, height2 * (holsterToTarget / targetTotal));
                setViewHeight(horizontalPercent, height3 * (holsterToHorizontal / horizontalTotal));
                setViewHeight(pullPercent, height4 * (holsterToPull / pullTotal));
                setViewHeight(gripPercent, height5 * (holsterToGrip / gripTotal));

                // Half alpha sets the average fills apart from shot columns, which restore full
                // alpha in bindShotRow because holders are reused.
                shotPercent.setAlpha(0.5f);
                targetPercent.setAlpha(0.5f);
                horizontalPercent.setAlpha(0.5f);
                pullPercent.setAlpha(0.5f);
                gripPercent.setAlpha(0.5f);
            }

            /**
             * Bind a single RecoilShot to this view holder
             */
            public void bindShotRow(final RecoilShot shot, int position) {
                // Tapping a shot column hands that shot to DataController.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logDebug("HolsterListFragment", "ONCLICK");
                        DataController.getInstance().dispatchShot(shot);
                    }
                });

                headingLabel.setText(formatter.format(shot.holsterTotalTime));
                // The number shown is the adapter position, which starts at 1 for shots because
                // position 0 is the average.
                String text = String.format(getString(R.string.number), position);
                countLabel.setText(text);

                // We have not enough info to do a proper breakdown, so show a single bar
                if (!shot.hasTimings()) {
                    showUnknownRow();
                    // The bar is the shot's total time as a share of totalScore, capped at full
                    // height. At 600px, a time of 1.5 against a total of 1.0 gives 900, drawn as
                    // 600.
                    float height1 = Math.min(barMaxHeight, barMaxHeight * (shot.holsterTotalTime / totalScore));


                    setViewHeight(unknownBar, height1);
                    return;
                }

                // Restores the segments that an earlier unknown row on this holder may have
                // hidden.
                showDetailRows();
                shotLabel.setText(formatter.format(shot.horizontalToShotTime));
                targetLabel.setText(formatter.format(shot.holsterTargetTime));
                horizontalLabel.setText(formatter.format(shot.horizontalTime));
                pullLabel.setText(formatter.format(shot.holsterPullTime));
                gripLabel.setText(formatter.format(shot.gripTime));

                float minHeight = Utilities.dpToPxInt(30);
                // Segment heights are computed the same way as in bindAverageRow and
                // bindHeaderRow, so boundaries line up across all columns; only the fills differ
                // per shot.
                float height1 = Math.max(barMaxHeight * (shotTotal / totalScore), minHeight);
                float height2 = Math.max(barMaxHeight * (targetTotal / totalScore), minHeight);
                float height3 = Math.max(barMaxHeight * (horizontalTotal / totalScore), minHeight);
                float height4 = Math.max(barMaxHeight * (pullTotal / totalScore), minHeight);
                float height5 = barMaxHeight - height1 - height2 - height3 - height4;

                setViewHeight(shotContainer, height1);
                setViewHeight(targetContainer, height2);
                setViewHeight(horizontalContainer, height3);
                setViewHeight(pullContainer, height4);
                setViewHeight(gripContainer, height5);

                // Each fill is the shot's phase time over the phase total, so height1 120,
                // horizontalToShotTime 0.1 and shotTotal 0.2 give a 60px fill.
                setViewHeight(shotPercent, height1 * (shot.horizontalToShotTime / shotTotal));
                setViewHeight(targetPercent, height2 * (shot.holsterTargetTime / targetTotal));
                setViewHeight(horizontalPercent, height3 * (shot.horizontalTime / horizontalTotal));
                setViewHeight(pullPercent, height4 * (shot.holsterPullTime / pullTotal));
                setViewHeight(gripPercent, height5 * (shot.gripTime / gripTotal));

                shotPercent.setAlpha(1);
                targetPercent.setAlpha(1);
                horizontalPercent.setAlpha(1);
                pullPercent.setAlpha(1);
                gripPercent.setAlpha(1);
            }

            /**
             * Uses the same segment heights as the data columns so each name sits beside its
             * segment, then writes phase names instead of times and hides every fill and the
             * unknown container.
             */
            public void bindHeaderRow() {

                float minHeight = Utilities.dpToPxInt(30);
                float height1 = Math.max(barMaxHeight * (shotTotal / totalScore), minHeight);
                float height2 = Math.max(barMaxHeight * (targetTotal / totalScore), minHeight);
                float height3 = Math.max(barMaxHeight * (horizontalTotal / totalScore), minHeight);
                float height4 = Math.max(barMaxHeight * (pullTotal / totalScore), minHeight);
                float height5 = barMaxHeight - height1 - height2 - height3 - height4;
                setViewHeight(shotContainer, height1);
                setViewHeight(targetContainer, height2);
                setViewHeight(horizontalContainer, height3);
                setViewHeight(pullContainer, height4);
                setViewHeight(gripContainer, height5);


                headingLabel.setText(R.string.total);
                shotLabel.setText(R.string.shot);
                targetLabel.setText(R.string.target);
                horizontalLabel.setText(R.string.horizontal);
                pullLabel.setText(R.string.pull);
                gripLabel.setText(R.string.grip);
                countLabel.setText("");


                unknownContainer.setVisibility(View.GONE);
                shotPercent.setVisibility(View.GONE);
                targetPercent.setVisibility(View.GONE);
                horizontalPercent.setVisibility(View.GONE);
                pullPercent.setVisibility(View.GONE);
                gripPercent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The height is written in pixels, truncated toward zero, so 59.9 becomes 59. The view must
     * already have layout params.
     */
    private void setViewHeight(View view, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    public HolsterListFragment() {
    }

    /**
     * Refreshes first and then registers for holster events, which undoes the registration in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        onRefresh();

        HolsterController.getInstance().addListener(this);
    }

    @Override
    protected void onShotChanged(Shot shot, boolean showAlert) {

    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it runs on the UI thread, because
     * it writes fields read during binding and notifies adapters.
     */
    @Override
    public void onRefresh() {
        Logger.logDebug("HolsterListFragment", "refreshView");
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // All six keys must be present, since unboxing a missing Float entry throws
                // NullPointerException.
                Hashtable<String, Float> shotStats = HolsterController.getInstance().getShotStats();

                shotTotal = shotStats.get("shot");
                targetTotal = shotStats.get("target");
                horizontalTotal = shotStats.get("horizontal");
                pullTotal = shotStats.get("pull");
                gripTotal = shotStats.get("grip");
                totalScore = shotStats.get("total");

                // The fields are updated before notifying, so every rebind reads the new totals.
                headerAdapter.notifyDataSetChanged();
                shotAdapter.notifyDataSetChanged();

                // With more than three shots, both lists scroll to position shotCount. Because of
                // the leading average column, that is the last shot: five shots give six items,
                // and position 5 is the last.
                int shotCount = HolsterController.getInstance().getShots().size();
                if (shotCount > 3) {
                    headerList.smoothScrollToPosition(shotCount);
                    holsterList.smoothScrollToPosition(shotCount);
                }
            }
        });
    }

    @Override
    public void onSessionReset() {
        Log.i("chase", "Holster list clean screne");
    }

    @Override
    public void onPause() {
        super.onPause();
        HolsterController.getInstance().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_list, container, false);
        // The RecyclerView held in headerList shows shotAdapter, which has all the columns, and
        // its height sets barMaxHeight.
        headerList = (RecyclerView) view.findViewById(R.id.list_holsters);

        headerList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        headerList.setAdapter(shotAdapter);

        // Set before this adapter is attached to a list, so it counts one item from the start.
        headerAdapter.isHeader = true;

        // The RecyclerView held in holsterList shows the single label column.
        holsterList = (RecyclerView) view.findViewById(R.id.list_headers);
        holsterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Consumes every touch, so this list cannot be scrolled by hand and moves only through
        // onRefresh.
        holsterList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        holsterList.setAdapter(headerAdapter);

        ViewTreeObserver vto = headerList.getViewTreeObserver();
        if (vto.isAlive()) {

            // Waits for the first layout to learn the list's height; the listener removes itself,
            // so this runs once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    headerList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // 80dp is left free beneath the bars, so a 700px list at 80dp = 240px gives
                    // bars 460px tall.
                    int height = headerList.getHeight() - Utilities.dpToPxInt(80);

                    barMaxHeight = height;
                    onRefresh();
                }
            });
        }


        return view;
    }

    @Override
    public void onShot(RecoilShot shot) {
        // Each new shot triggers a redraw with refreshed totals.
        onRefresh();
    }

    @Override
    public void onState(int state) {

    }

    @Override
    public void onMeter(int length) {

    }

}
