/*
 * Builds a horizontal chart of per-shot phase timings for the current archery session. loadRows
 * turns each session shot into a ShotTimes row of setup, draw, target and hold time, records the
 * largest value of each phase, and puts an averaged row first when there are two or more shots.
 * Both adapters read the fragment's rows and maxima: the timer list draws one bar column per row,
 * and the header list shows one column of phase names sized the same way, so labels line up with
 * bars. Heights depend on totalHeight, which is measured once on first layout and then triggers a
 * reload.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.ScoredArrow;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ArcheryTimerFragment extends ArcheryBaseFragment {
    private RecyclerView timerList;
    private RecyclerView headerList;

    /**
     * Both adapters read the same rows list; onCreateView switches headerAdapter to showAverage so
     * it renders one heading column instead of the rows.
     */
    private TimerAdapter timerAdapter = new TimerAdapter();
    private TimerAdapter headerAdapter = new TimerAdapter();

    /**
     * Pixel height shared by the four phase containers: the timer list's height minus 160dp
     * (50+30+40+20+10+10). It stays 0 until the first global layout.
     */
    private int totalHeight;
    /**
     * Per-phase maxima across the shot rows, recomputed by loadRows. Each inner bar is its value
     * divided by the matching maximum, so the row that holds the maximum fills its container.
     */
    private float maxSetup;
    private float maxDraw;
    private float maxTarget;
    private float maxHold;
    private float maxSplit;
    /**
     * Sum of the four phase maxima, not of any single shot; it is the denominator that splits the
     * container height among the phases.
     */
    private float totalTime;

    /**
     * Rows shown by the timer list. Position 0 is the average row when there are two or more
     * shots, and otherwise the first shot.
     */
    private ArrayList<ShotTimes> rows = new ArrayList<>();

    /**
     * Writes the height back through the view's existing layout params; the float is truncated to
     * whole pixels, so 95.9 becomes 95.
     */
    private void setViewHeight(View view, float height, String format) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        float newHeight = height;

        params.height = (int) newHeight;
        view.setLayoutParams(params);
    }

    /**
     * Rebuilds rows and maxima from the session's shots and notifies both adapters; because it
     * touches views it belongs on the UI thread, which onRefresh arranges.
     */
    private void loadRows() {
        Logger.logDebug("ArcheryTimerFragment", "Total height: " + totalHeight);

        // Maxima are reset before the loop so values from an earlier load never inflate the scale.
        rows.clear();
        maxSetup = 0;
        maxDraw = 0;
        maxTarget = 0;
        maxHold = 0;
        maxSplit = 0;

        ArrayList<Shot> shots = ArcheryController.getInstance().getSession().getShots();
        for (int i = 0; i < shots.size(); i++) {
            // Every session shot is cast to ArcheryShotAnalyzer, so any other Shot type here
            // throws ClassCastException.
            ArcheryShotAnalyzer shot = (ArcheryShotAnalyzer) shots.get(i);
            ShotTimes row = new ShotTimes();
            // Shot rows are numbered from 1; index 0 is left for the average row, which bindRow
            // labels as the average and never highlights.
            row.index = i+1;
            if (rows.size() > 0)
                row.split = shot.split;

            row.loadShot(shot);
            maxSetup = Math.max(row.setupTime, maxSetup);
            maxDraw = Math.max(row.drawTime, maxDraw);
            maxTarget = Math.max(row.targetTime, maxTarget);
            maxHold = Math.max(row.holdTime, maxHold);
            maxSplit = Math.max(row.split, maxSplit);
            rows.add(row);
        }
        // For example, maxima of 100, 50, 30 and 20 give a totalTime of 200, so the setup
        // container gets half of the shared height.
        totalTime = maxSetup + maxDraw + maxTarget + maxHold;


        // The average row keeps index 0 and a null shot, so its column is labelled as the average
        // and clicking it does nothing.
        ShotTimes avgRow = new ShotTimes();
        // With a single shot the average would equal that shot, so no average row is added.
        if (shots.size() > 1){
            // count ends equal to the number of shot rows and is a float, so each division below
            // is a float division; setup times 120 and 80 average to 100.
            float count = 0;
            for (ShotTimes row : rows) {
                count++;
                avgRow.setupTime += row.setupTime;
                avgRow.drawTime += row.drawTime;
                avgRow.targetTime += row.targetTime;
                avgRow.holdTime += row.holdTime;
                avgRow.split += row.split;
                avgRow.total += row.total;
            }
            avgRow.setupTime /= count;
            avgRow.drawTime /= count;
            avgRow.targetTime /= count;
            avgRow.holdTime /= count;
            avgRow.split /= count;
            avgRow.total /= count;
            // Inserted at position 0 so the average column comes first and every shot shifts one
            // place right.
            rows.add(0, avgRow);
        }


        timerAdapter.notifyDataSetChanged();
        headerAdapter.notifyDataSetChanged();

        // The selected index counts shots from 0, so the list position is one higher when the
        // average row is present: selected shot 2 with three shots scrolls to position 3. A
        // negative index skips the scroll.
        int selectedIndex = ArcheryController.getInstance().getSelectedIndex();
        if (selectedIndex >= 0)
            timerList.scrollToPosition(shots.size() > 1 ? selectedIndex + 1 : selectedIndex);

    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }


    @Override
    public void onRoundSelected(ArcheryShotAnalyzer shot, boolean wasDoubleTap) {

    }

    @Override
    public void onRoundCleared() {
        // Calls loadRows directly, without the UI thread hop that onRefresh makes.
        loadRows();
    }

    @Override
    public void onRefresh() {
        Logger.logDebug("ArcheryTimerFragment", "refreshView");
        // Returns without loading when the fragment has no activity, since runOnUiThread needs
        // one; posting loadRows lets this be called from other threads.
        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRows();
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View retval = inflater.inflate(R.layout.fragment_archery_timer, container, false);

        timerList = (RecyclerView)retval.findViewById(R.id.list_timers);
        // Columns run left to right, one per row.
        timerList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        timerList.setAdapter(timerAdapter);

        headerAdapter.showAverage = true;

        headerList = (RecyclerView)retval.findViewById(R.id.list_headers);
        headerList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        // Returning true consumes every touch, so the heading column cannot be scrolled or
        // clicked.
        headerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        headerList.setAdapter(headerAdapter);

        // Waits for the first layout so the list has a real height to divide among the phase
        // containers.
        final ViewTreeObserver observer = timerList.getViewTreeObserver();
        if (observer.isAlive())
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so totalHeight is measured only once per
                    // created view.
                    timerList.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    // On a list 1000px tall at a density where 160dp is 320px, totalHeight becomes
                    // 680.
                    ArcheryTimerFragment.this.totalHeight = ArcheryTimerFragment.this.timerList.getHeight()- Utilities.dpToPxInt(50f+30f+40f+20f+10f + 10f);
                    // Reloads so the columns are sized with the measured height.
                    ArcheryTimerFragment.this.onRefresh();
                }
            });

        return retval;
    }


    @Override
    public void onSessionReset() {
        Log.i("dev", "Holster list clean screne");
    }


    /**
     * One chart column: phase times taken from a shot, or averages when shot is null.
     */
    private class ShotTimes {
        public ArcheryShotAnalyzer shot = null;
        public float total = 0f;
        public float split = 0f;
        public float setupTime = 0f;
        public float drawTime = 0f;
        public float targetTime = 0f;
        public float holdTime = 0f;
        public int index = 0;

        /**
         * Sum of the four phases only; split is not included.
         */
        public float getTotal(){
            return setupTime + drawTime + targetTime + holdTime;
        }

        /**
         * Runs analyze on the shot before reading its samples or extras. Phase times come from
         * extras when a setup time is stored there; otherwise samples are counted.
         */
        public void loadShot(ArcheryShotAnalyzer shot) {
            this.shot = shot;
            split = shot.split;
            shot.analyze();

            // Only the setup key is checked; when it is present, the other three phases are read
            // from extras too.
            if (shot.extras.has("archery_setup_time")) {
                setupTime = (float)shot.extras.optDouble("archery_setup_time");
                drawTime = (float)shot.extras.optDouble("archery_draw_time");
                targetTime = (float)shot.extras.optDouble("archery_target_time");
                holdTime = (float)shot.extras.optDouble("archery_hold_time");
            }
            else {
                // Each non-interpolated sample adds 1 to the first phase that matches, in the
                // order hidden, green, yellow, orange, and a sample matching none is not counted.
                // Samples hidden, hidden, green, interpolated, orange give setup 2, draw 1, target
                // 0, hold 1.
                for (ScoredArrow arrow : shot.samples) {
                    if (arrow.interpolated)
                        continue;

                    if (arrow.hidden)
                        setupTime++;
                    else if (arrow.isGreenZone)
                        drawTime++;
                    else if (arrow.isYellowZone)
                        targetTime++;
                    else if (arrow.isOrangeZone)
                        holdTime++;
                }
            }
        }
    }

    private class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {
        /**
         * When true the adapter reports a single item and binds phase headings instead of rows.
         */
        private boolean showAverage = false;
        private List<Shot> notes = new ArrayList<>();
        /**
         * One decimal with an s suffix, so 2.5 shows as 2.5s.
         */
        private DecimalFormat formatter = new DecimalFormat("#0.0s");

        @Override
        public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_archery_timer, parent, false);

            return new TimerViewHolder(itemView);
        }


        @Override
        public int getItemCount() {
            if (showAverage)
                return 1;
            return rows.size();
        }

        @Override
        public void onBindViewHolder(TimerViewHolder holder, int position) {
            if (showAverage)
                holder.bindAverage();
            else
                holder.bindRow(rows.get(position));
        }

        public class TimerViewHolder extends RecyclerView.ViewHolder{
            private View setupContainer;
            private View drawContainer;
            private View holdContainer;
            private View targetContainer;

            private View setupBar;
            private View drawBar;
            private View holdBar;
            private View targetBar;
            private View splitBar;
            private TextView countLabel;
            private TextView headingLabel;
            private TextView setupLabel;
            private TextView drawLabel;
            private TextView holdLabel;
            private TextView targetLabel;
            private TextView splitLabel;

            public TimerViewHolder(View itemView){
                super(itemView);
                headingLabel = (TextView)itemView.findViewById(R.id.label_heading);
                splitLabel = (TextView)itemView.findViewById(R.id.label_split);
                targetLabel = (TextView)itemView.findViewById(R.id.label_target);
                holdLabel = (TextView)itemView.findViewById(R.id.label_hold);
                drawLabel = (TextView)itemView.findViewById(R.id.label_draw);
                setupLabel = (TextView)itemView.findViewById(R.id.label_setup);
                countLabel = (TextView)itemView.findViewById(R.id.label_count);

                splitBar = itemView.findViewById(R.id.percent_split);
                targetBar = itemView.findViewById(R.id.percent_target);
                holdBar = itemView.findViewById(R.id.percent_hold);
                drawBar = itemView.findViewById(R.id.percent_draw);
                setupBar = itemView.findViewById(R.id.percent_setup);

                View splitContainer = itemView.findViewById(R.id.container_split);
                targetContainer = itemView.findViewById(R.id.container_target);
                holdContainer = itemView.findViewById(R.id.container_hold);
                drawContainer = itemView.findViewById(R.id.container_draw);
                setupContainer = itemView.findViewById(R.id.container_setup);

            }


            /**
             * Heading column: container heights use the same formula as bindRow, so each heading
             * sits level with the matching container in the timer list. The inner bars are hidden
             * because this column shows only text.
             */
            public void bindAverage() {
                float minHeight = Utilities.dpToPxInt(30f);
                // Each of the four containers gets minHeight plus its share of the rest; the
                // shares add up to 1, so together the containers fill totalHeight. With
                // totalHeight 600 and minHeight 60, 360 px is shared.
                float targetBarMax = totalHeight - 4*minHeight;
                float targetBarMax4 = targetBarMax;

                float total = totalTime;

                // With maxima setup 100, draw 50, target 30 and hold 20 and 360 px to share, the
                // containers are 240, 150, 114 and 96 px, which sum to 600.
                float percent = maxHold / total;
                float holdHeight = percent * targetBarMax4 + minHeight;

                percent = maxTarget / total;
                float targetHeight = percent * targetBarMax + minHeight;

                percent = maxDraw / total;
                float drawHeight = percent * targetBarMax4 + minHeight;

                percent = maxSetup / total;
                float setupHeight = percent * targetBarMax4 + minHeight;


                float splitHeight = Utilities.dpToPxInt(50f);

                setViewHeight(targetContainer, targetHeight, "container_target");
                setViewHeight(holdContainer, holdHeight, "container_hold");
                setViewHeight(drawContainer, drawHeight, "container_draw");
                setViewHeight(setupContainer, setupHeight, "container_setup");

                headingLabel.setText(R.string.total);
                splitLabel.setText(R.string.split);
                targetLabel.setText(R.string.target);
                holdLabel.setText(R.string.hold);
                drawLabel.setText(R.string.draw);
                setupLabel.setText(R.string.setup);
                countLabel.setText("");

                splitBar.setVisibility(View.GONE);
                targetBar.setVisibility(View.GONE);
                holdBar.setVisibility(View.GONE);
                drawBar.setVisibility(View.GONE);
                setupBar.setVisibility(View.GONE);
            }

            /**
             * Shot column: fills the labels and sizes the containers exactly like bindAverage so
             * they line up with the headings. It then sizes each inner bar by the row's value
             * relative to that phase's maximum.
             */
            public void bindRow(final ShotTimes times) {
                // Clicking a shot column dispatches its shot; the average row has no shot and
                // ignores clicks.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (times.shot != null)
                            DataController.getInstance().dispatchShot(times.shot);
                    }
                });

                // Phase times are divided by 100 before formatting, so a hold of 250 shows as
                // 2.5s; split is shown as stored.
                headingLabel.setText(formatter.format(times.getTotal() / 100f));
                splitLabel.setText(formatter.format(times.split));
                targetLabel.setText(formatter.format(times.targetTime / 100f));
                holdLabel.setText(formatter.format(times.holdTime / 100f));
                drawLabel.setText(formatter.format(times.drawTime / 100f));
                setupLabel.setText(formatter.format(times.setupTime / 100f));
                // Index 0 marks the average row; shot rows show their 1-based number, such as #3.
                if (times.index == 0)
                    countLabel.setText(R.string.avg);
                else
                    countLabel.setText("#" + times.index);

                float minHeight = Utilities.dpToPxInt(30f);
                float targetBarMax = totalHeight - 4*minHeight;
                float targetBarMax4 = targetBarMax;

                float total = totalTime;

                float percent = maxHold / total;
                float holdHeight = percent * targetBarMax4 + minHeight;

                percent = maxTarget / total;
                float targetHeight = percent * targetBarMax + minHeight;

                percent = maxDraw / total;
                float drawHeight = percent * targetBarMax4 + minHeight;

                percent = maxSetup / total;
                float setupHeight = percent * targetBarMax4 + minHeight;


                float splitPercent = 0;
                float splitHeight = Utilities.dpToPxInt(50f);

                setViewHeight(targetContainer, targetHeight, "container_target");
                setViewHeight(holdContainer, holdHeight, "container_hold");
                setViewHeight(drawContainer, drawHeight, "container_draw");
                setViewHeight(setupContainer, setupHeight, "container_setup");

                // The split bar scales within a fixed 50dp, so a split half the largest split gets
                // 25dp.
                splitPercent = times.split / maxSplit;
                setViewHeight(splitBar, splitHeight * splitPercent, "percent_split " + times.index);


                // An inner bar is the container height times the row's fraction of the phase
                // maximum: a target time of 15 against a maximum of 30 fills half of a 114 px
                // container, 57 px.
                float tHeight = targetHeight * (times.targetTime / maxTarget);
                setViewHeight(targetBar, tHeight, "percent_target");

                tHeight = holdHeight * (times.holdTime / maxHold);
                setViewHeight(holdBar, tHeight, "percent_hold");

                tHeight = drawHeight * (times.drawTime / maxDraw);
                setViewHeight(drawBar, tHeight, "percent_draw");

                tHeight = setupHeight * (times.setupTime / maxSetup);
                setViewHeight(setupBar, tHeight, "percent_setup");

                // index - 1 converts back to the 0-based selected index; the average row, index 0,
                // is never highlighted.
                if (times.index > 0 && times.index - 1 == ArcheryController.getInstance().getSelectedIndex()) {
                    itemView.setBackgroundColor(getResources().getColor(R.color.cellGray40));
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

}
