/*
 * Shows one drill as a list of steps with summary figures (score, total or average time, manual
 * score) under the drill's name. The drill is taken from DataController in onCreateView when
 * isSessionMissing() is true, or looked up by the session's drillId in onActivityCreated. Shot
 * callbacks reach onShotChanged, and only the last shot of a change leads to updateDrillStats on
 * the UI thread, which redraws the list, scrolls to the latest completed step and writes the
 * rounded figures. refreshViews chooses which figure containers are visible, and onSessionReset
 * puts "--" in every label. The inner adapter draws each step as an instruction row or an action
 * row whose bars are scaled by a width measured after the first layout, and a tap on an action row
 * sends that step's shot back through DataController.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.EnterScoreDialog;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.DrillStep;
import com.velrazo.croberts.mantis.session.ObserverRegistry;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.Locale;

public class DrillFragment extends ProblemFragment implements ObserverRegistry.Observer, EnterScoreDialog.ScoreEnteredListener {


    private RecyclerView stepsList;
    private TextView averageScoreView;
    private TextView totalTimeView;
    private View totalTimeContainer;
    private View avgTimeContainer;
    private View avgScoreContainer;
    private View manualScoreContainer;
    private TextView avgTimeView;
    private TextView drillName;
    private TextView manualScoreLabel;
    private TextView assignScoreButton;


    /**
     * Non-null while a score dialog is open, which stops assignScore from opening a second one;
     * onScoreEntered clears it.
     */
    private EnterScoreDialog scoreDialog;

    private DrillStepAdapter drillAdapter;
    /**
     * The drill whose steps and figures are shown. While it is null, refreshViews and
     * updateSummary return at once and the adapter reports zero rows.
     */
    private Drill drill;

    /**
     * Stat changes touch views, so the work is posted with runOnUiThread, which runs it on the
     * main thread whichever thread delivers the shot.
     */
    @Override
    protected void onShotChanged(Shot shot, boolean isLast) {
        final Activity ma;

        ma = getActivity();
        if(ma == null) {
            Analytics.logEvent("SDF_ACTIVITY_IS_NULL");
        } else if(stepsList == null) {
            Analytics.logEvent("SDF_STEPS_LIST_IS_NULL");
        } else if(drill == null) {
            Analytics.logEvent("SDF_DRILL_IS_NULL");
        }

        // Each missing piece is logged separately above. Stats update only for the last shot, and
        // only when getActivity(), the list and the drill are all non-null.
        if (ma == null || stepsList == null || drill == null || !isLast) return;

        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DrillFragment.this.updateDrillStats();
            }
        });
    }

    /**
     * Skips everything when hasSession() is already true, so the superclass start and the scroll
     * back to the first step happen only for a session not yet present.
     */
    @Override
    public void onSessionStarted() {
        if(hasSession()) return;

        super.onSessionStarted();

        if (stepsList != null) {
            stepsList.scrollToPosition(0);
        }
    }

    /**
     * Registers with ObserverRegistry on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ObserverRegistry.getInstance().addObserver(this);

        // The assign-score button appears only when isSessionMissing() is true, nothing is
        // recording, the drill takes a manual score, the settings say live and the session already
        // holds a shot.
        if (this.isSessionMissing() && !DataController.getInstance().recording) {
            if (this.drill != null && this.drill.hasManualScore() && ShooterSettings.getInstance().isLive() && this.currentSession().getShots().size() > 0) {
                assignScoreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScoreEntered(double score) {
        // The score is written to DataController's session rather than to currentSession().
        // refreshListeners() then lets every listener redraw.
        DataController.getInstance().session.manualScore = score;
        DataController.getInstance().session.updateRow();
        DataController.getInstance().refreshListeners();

        // Clearing the field lets the next tap on the assign button open a fresh dialog.
        scoreDialog = null;
    }

    /**
     * Does nothing without an activity, and only one dialog is shown at a time.
     */
    private void assignScore() {
        if (getActivity() == null) return;

        if (this.scoreDialog == null) {
            this.scoreDialog = new EnterScoreDialog(this);
            this.scoreDialog.show(getActivity());
        }
    }


    /**
     * The drill must be loaded before refreshViews, because refreshViews returns early on a null
     * drill. updateSummary must run after refreshViews: refreshViews ends in onSessionReset, which
     * on the UI thread writes "--" at once, so the reverse order would overwrite the real figures.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.hasSession()) {
            this.loadDrill(this.currentSession().drillId);
        }

        this.refreshViews();
        this.updateSummary(this.currentSession());
    }


    /**
     * Feeds the session's shots into the drill first, then writes the time and score. Average time
     * wins over total time when both flags are set. Rounding keeps one decimal: averageScore 87.46
     * becomes 874.6, rounds to 875 and shows as 87.5.
     */
    private void updateSummary(Session session) {
        if (this.drill == null) return;

        this.drill.applyShots(session);

        if (this.drill.displayAverageTime) {
            this.avgTimeView.setText(session.getTimeDisplay());
        }
        else if (this.drill.displayTotalTime) {
            this.totalTimeView.setText(session.getTimeDisplay());
        }

        // While the session is deleting, the score reads "--" but the time written above stays.
        if (session.deleting) {
            this.averageScoreView.setText("--");
            return;
        }

        double roundedScore = (double) Math.round(session.averageScore * 10) / 10.0;
        this.averageScoreView.setText("" + roundedScore);
    }

    /**
     * Hides all four containers first so a drill with fewer flags than the previous one leaves
     * nothing stale; several containers can be visible at once.
     */
    public void refreshViews() {
        View view = this.getView();

        if (this.drill == null || view == null) return;

        this.avgScoreContainer.setVisibility(View.GONE);
        this.totalTimeContainer.setVisibility(View.GONE);
        this.avgTimeContainer.setVisibility(View.GONE);
        this.manualScoreContainer.setVisibility(View.GONE);

        if (this.drill.displayScore) {
            this.avgScoreContainer.setVisibility(View.VISIBLE);
        }

        if (this.drill.displayTotalTime) {
            this.totalTimeContainer.setVisibility(View.VISIBLE);
        }

        if (this.drill.displayAverageTime) {
            this.avgTimeContainer.setVisibility(View.VISIBLE);
        }

        if (this.drill.hasManualScore()) {
            this.manualScoreContainer.setVisibility(View.VISIBLE);
        }

        this.drillName.setText(this.drill.getName());
        // Ends with onSessionReset(), so every label reads "--" until stats arrive.
        this.onSessionReset();
    }

    /**
     * Only stores the drill found by id; nothing is redrawn until refreshViews is called.
     */
    public void loadDrill(int drillId) {
        Drill drill = Drill.findById(drillId);
        this.setDrill(drill);

    }

    public void setDrill(Drill drill) {
        this.drill = drill;

    }


    /**
     * Maps the tapped row back to its step through its layout position. Steps that do not exist or
     * carry no parent shot are ignored.
     */
    public void onStepClicked(View view) {
        int position = this.stepsList.getChildLayoutPosition(view);
        DrillStep step = this.drill.getStep(position);

        if (step == null || step.parent == null) return;

        DataController.getInstance().dispatchShot(step.parent);
    }

    /**
     * Every view field is bound here, so the methods that use them without a null check depend on
     * this having run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.inflateLayout(R.layout.fragment_shot_drill, inflater, container, savedInstanceState);

        if(this.isSessionMissing()) {
            this.drill = DataController.getInstance().drill;
        }

        this.manualScoreContainer = view.findViewById(R.id.view_manual_score);
        this.stepsList = (RecyclerView) view.findViewById(R.id.steps_list);
        this.averageScoreView = (TextView) view.findViewById(R.id.averageScore);
        this.totalTimeView = (TextView) view.findViewById(R.id.totalTime);
        this.avgTimeView = (TextView) view.findViewById(R.id.avgTime);
        this.totalTimeContainer = view.findViewById(R.id.view_total_time);
        this.avgTimeContainer = view.findViewById(R.id.view_avg_time);
        this.avgScoreContainer = view.findViewById(R.id.view_avg_score);
        this.drillName = (TextView) view.findViewById(R.id.drill_name);
        this.manualScoreLabel = (TextView) view.findViewById(R.id.label_manual_score);
        this.assignScoreButton = (TextView) view.findViewById(R.id.button_assign_score);

        this.assignScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrillFragment.this.assignScore();
            }
        });

        // A GridLayoutManager with a span of 1 lays the steps out as a single column.
        this.drillAdapter = new DrillStepAdapter(this.getContext());
        GridLayoutManager layoutManager = new GridLayoutManager(this.getContext(), 1);
        this.stepsList.setLayoutManager(layoutManager);
        this.stepsList.setAdapter(this.drillAdapter);

        // The list width is known only after layout. The listener removes itself on its first
        // call, so the maximum bar width is set once, in dp; until then maxBarWidth is 0 and every
        // bar has zero width.
        ViewTreeObserver vto = stepsList.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    DrillFragment.this.stepsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    DrillFragment.this.drillAdapter.setMaxBarWidth(Utilities.pxToDp(DrillFragment.this.stepsList.getWidth()));
                }
            });
        }

        return view;
    }


    /**
     * With no shots it returns before touching the views, and logs when getShotCount() still
     * reports shots.
     */
    private void updateDrillStats() {
        int value;
        int size = this.currentSession().getShots().size();

        if (size == 0) {
            if (this.currentSession().getShotCount() != 0) {
                Analytics.logEvent("SDF_SHOT_COUNT_DOESNT_MATCH");
            }
            return;
        }

        this.drillAdapter.notifyDataSetChanged();

        // Scrolls to the last completed step, clamped at the top: 3 completed steps scroll to
        // position 2, and 0 completed stays at 0.
        value = this.drill.getCompletedCount() - 1;
        if (value < 0) {
            value = 0;
        }

        this.stepsList.scrollToPosition(value);

        // "#.00" always prints two decimals and drops a leading zero, so 1.5 shows as "1.50" and
        // 0.25 as ".25".
        DecimalFormat format = new DecimalFormat("#.00");
        double roundedAverage = (double) Math.round(this.drill.averageScore * 10) / 10.0;
        this.averageScoreView.setText("" + roundedAverage);

        // Times are written only when positive, so a zero leaves the "--" set by onSessionReset().
        if (this.drill.displayAverageTime && this.drill.averageSplit > 0) {
            this.avgTimeView.setText(format.format(this.drill.averageSplit));
        }
        else if (this.drill.displayTotalTime && this.drill.totalTime > 0) {
            this.totalTimeView.setText(format.format(this.drill.totalTime));
        }
    }


    /**
     * The null checks are needed because a reset can arrive before onCreateView has bound the
     * views. The assign-score button is hidden again here.
     */
    @Override
    public void onSessionReset() {
        super.onSessionReset();

        final Activity ma = getActivity();

        if (ma == null) return;

        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DrillFragment.this.drillAdapter != null)
                    DrillFragment.this.drillAdapter.notifyDataSetChanged();

                if (DrillFragment.this.averageScoreView != null)
                    DrillFragment.this.averageScoreView.setText("--");

                if (DrillFragment.this.totalTimeView != null)
                    DrillFragment.this.totalTimeView.setText("--");

                if (DrillFragment.this.avgTimeView != null)
                    DrillFragment.this.avgTimeView.setText("--");

                if (DrillFragment.this.manualScoreLabel != null)
                    DrillFragment.this.manualScoreLabel.setText("--");

                if (DrillFragment.this.assignScoreButton != null)
                    DrillFragment.this.assignScoreButton.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Renders each drill step as a row. maxBarWidth is held in dp and stays 0 until setMaxBarWidth
     * is called from the layout listener.
     */
    public class DrillStepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        private int TYPE_INSTRUCTION = 0;
        private int TYPE_ACTION = 1;
        private int maxBarWidth = 0;

        /**
         * Under the light theme the primary color is gray and the secondary white; the dark theme
         * swaps them.
         */
        private int primaryTextColor;
        private int secondaryTextColor;
        private int failTextColor;
        private int failBackgroundColor;

        public DrillStepAdapter(Context ctx) {
            if (ShooterSettings.getInstance().isLightTheme()) {
                this.primaryTextColor = ctx.getResources().getColor(R.color.mantisGray);
                this.secondaryTextColor = Color.WHITE;
            } else {
                this.primaryTextColor = Color.WHITE;
                this.secondaryTextColor = ctx.getResources().getColor(R.color.mantisGray);
            }

            this.failTextColor = ctx.getResources().getColor(R.color.mantisRed);
            this.failBackgroundColor = ctx.getResources().getColor(R.color.mantisRed40);

        }


        /**
         * Redraws every row so existing bars pick up the new width.
         */
        public void setMaxBarWidth(int maxBarWidth) {
            this.maxBarWidth = maxBarWidth;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (drill == null) return 0;

            return drill.getStepCount();
        }

        /**
         * A "speak" step that is not yet done renders as an instruction; once done, it and every
         * other step type render as an action row.
         */
        @Override
        public int getItemViewType(int position) {
            DrillStep step = DrillFragment.this.drill.getStep(position);

            if (step.type.equals("speak") && !step.done)
                return this.TYPE_INSTRUCTION;
            else
                return this.TYPE_ACTION;
        }

        /**
         * The type is worked out again here so each cast matches the holder that
         * onCreateViewHolder made for that type.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (this.getItemViewType(position) == this.TYPE_INSTRUCTION) {
                InstructionViewHolder ivh = (InstructionViewHolder) holder;
                ivh.bindInstruction(DrillFragment.this.drill.getStep(position), position);
            } else {
                ActionViewHolder avh = (ActionViewHolder) holder;
                avh.bindAction(DrillFragment.this.drill.getStep(position), position);
            }
        }


        /**
         * Only action rows get the click listener, so tapping an instruction row does nothing.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == this.TYPE_INSTRUCTION) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drill_instruction, parent, false);

                return new InstructionViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drill_action, parent, false);
                view.setOnClickListener(this);

                return new ActionViewHolder(view);
            }

        }

        @Override
        public void onClick(View v) {
            DrillFragment.this.onStepClicked(v);
        }

        public class InstructionViewHolder extends RecyclerView.ViewHolder {
            private TextView nameLabel;
            private TextView positionLabel;

            public InstructionViewHolder(View view) {
                super(view);

                this.nameLabel = (TextView) view.findViewById(R.id.step_name);
                this.positionLabel = (TextView) view.findViewById(R.id.label_position);
            }

            /**
             * The position label is 1-based, and the drill's current step gets the gray
             * background.
             */
            public void bindInstruction(DrillStep step, int position) {
                this.positionLabel.setText("" + (position + 1));
                this.nameLabel.setText(step.name);

                if (position == DrillFragment.this.drill.currentStep) {
                    this.itemView.setBackgroundColor(DrillFragment.this.getResources().getColor(R.color.cellGray));
                } else {
                    this.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }


        public class ActionViewHolder extends RecyclerView.ViewHolder {
            private TextView nameLabel;
            private TextView scoreLabel;
            private TextView timeLabel;
            private FrameLayout triggerBar;
            private FrameLayout holdBar;
            private FrameLayout deviationBar;
            private View triggerContainer;

            public ActionViewHolder(View view) {
                super(view);

                this.nameLabel = (TextView) view.findViewById(R.id.step_name);
                this.scoreLabel = (TextView) view.findViewById(R.id.step_score);
                this.timeLabel = (TextView) view.findViewById(R.id.step_time);
                this.triggerBar = (FrameLayout) view.findViewById(R.id.trigger_bar);
                this.holdBar = (FrameLayout) view.findViewById(R.id.hold_bar);
                this.deviationBar = (FrameLayout) view.findViewById(R.id.horizontal_deviation_bar);
                this.triggerContainer = view.findViewById(R.id.trigger_movement_container);
            }

            /**
             * The cast requires each bar to sit inside a RelativeLayout. A negative width, as a
             * low recoil score can give, is drawn as 0.
             */
            private void setBarWidth(FrameLayout bar, int width) {
                // width will be based on dp values. So convert to px
                int px = Utilities.dpToPxInt(width);

                if (px < 0) px = 0;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();
                layoutParams.width = px;

                bar.setLayoutParams(layoutParams);
            }

            /**
             * The current step is highlighted only while isSessionMissing() is true. A step with a
             * note gets a red name.
             */
            public void bindAction(final DrillStep step, int position) {
                final Shot shot = step.parent;

                this.nameLabel.setText(step.name);

                if (position == DrillFragment.this.drill.currentStep && DrillFragment.this.isSessionMissing()) {
                    this.itemView.setBackgroundColor(DrillFragment.this.getResources().getColor(R.color.cellGray));
                } else {
                    this.itemView.setBackgroundColor(Color.TRANSPARENT);
                }

                if (step.note == null) {
                    nameLabel.setTextColor(primaryTextColor);
                } else {
                    nameLabel.setTextColor(failTextColor);
                }

                // Steps that are not shots hide score, time and every bar and clear both texts, so
                // a recycled row shows nothing from its earlier step.
                if (step.isNotShot()) {
                    this.nameLabel.setText(step.name);
                    this.scoreLabel.setVisibility(View.GONE);
                    this.timeLabel.setVisibility(View.GONE);
                    this.setBarWidth(this.triggerBar, 0);
                    this.setBarWidth(this.holdBar, 0);
                    this.deviationBar.setVisibility(View.GONE);
                    this.triggerContainer.setVisibility(View.GONE);
                    this.scoreLabel.setText("");
                    this.timeLabel.setText("");
                } else {
                    this.scoreLabel.setVisibility(View.VISIBLE);
                    this.timeLabel.setVisibility(View.VISIBLE);

                    // A shot step not yet fired keeps its labels visible but shows "--" and
                    // zero-width bars.
                    if (shot == null) {
                        this.deviationBar.setVisibility(View.GONE);
                        this.setBarWidth(this.triggerBar, 0);
                        this.setBarWidth(this.holdBar, 0);
                        this.scoreLabel.setText("--");
                        this.timeLabel.setText("--");
                    } else {
                        DecimalFormat format = new DecimalFormat("#.00");
                        RecoilShot recoil;

                        // The cast to RecoilShot happens only after isRecoilMeter() is true, and
                        // the assignment inside the condition keeps the cast result for the
                        // branch.
                        if (DrillFragment.this.drill.isRecoilMeter() && (recoil = (RecoilShot) shot).isValidRatio()) {
                            this.deviationBar.setVisibility(View.VISIBLE);
                            this.triggerContainer.setVisibility(View.GONE);

                            // the bar length follows a logarithmic scale of the rapid fire score
                            float pos = (float)((Math.log(recoil.rapidFireScore + 5) - Math.log(5)) / (Math.log(20) - Math.log(5)));
                            // Worked values: a score of 0 gives 0, 5 gives ln2/ln4 = 0.5, so half
                            // width, and 15 gives 1, the full width. Anything above 15 is capped
                            // by the min below.
                            float pct = pos * maxBarWidth;

                            pct = Math.min(maxBarWidth, pct);

                            this.setBarWidth(this.deviationBar, (int) pct);

                            this.scoreLabel.setText(String.format(Locale.getDefault(), "%.2f", recoil.rapidFireScore));
                        } else {
                            this.deviationBar.setVisibility(View.GONE);
                            this.triggerContainer.setVisibility(View.VISIBLE);

                            // Integer division halves the width, so 301 dp gives 150. Hold and
                            // pull scale linearly, and 1.5 fills that half: with maxBarWidth 300
                            // and triggerHold 0.75 the hold bar is 0.5 × 150 = 75 dp. Larger
                            // values are capped at the half.
                            double maxWidth = maxBarWidth / 2;
                            double holdWidth = (shot.triggerHold / 1.5) * maxWidth;
                            double pullWidth = (shot.triggerPull / 1.5) * maxWidth;

                            if (holdWidth > maxWidth) {
                                holdWidth = maxWidth;
                            }

                            if (pullWidth > maxWidth) {
                                pullWidth = maxWidth;
                            }

                            this.setBarWidth(this.holdBar, (int) holdWidth);
                            this.setBarWidth(this.triggerBar, (int) pullWidth);
                            // The score is rounded to one decimal the same way as the summary:
                            // 8.46 shows as 8.5.
                            double dblScore = (double) Math.round(shot.score * 10) / 10.0;
                            this.scoreLabel.setText("" + dblScore);
                            this.deviationBar.setVisibility(View.GONE);
                        }

                        // A step with a note blanks the score and hides both bar groups.
                        if (step.note != null) {
                            this.scoreLabel.setText("");
                            this.timeLabel.setText("");
                            this.deviationBar.setVisibility(View.GONE);
                            this.triggerContainer.setVisibility(View.GONE);
                        }

                        // Split time uses the same two-decimal format as the summary.
                        this.timeLabel.setText(format.format(step.parent.split));

                        if (DrillFragment.this.isSessionMissing()) {
                            DataController dataController = DataController.getInstance();


                            // Applies only to the intro course at stage 2 once DataController's
                            // session holds exactly 10 shots.
                            if (ChallengeManager.currentCourse().isIntro() && ChallengeManager.getStage() == 2 && dataController.session.getShotCount() == 10) {
                                // highlight the step whose score is not above any shot of the session
                                boolean lowest = true;

                                // Stops at the first shot that scored lower. Ties keep the flag
                                // set, so with scores 8, 9 and 8 both steps scoring 8 flash.
                                for (Shot dotShot : dataController.session.getShots()) {
                                    if (step.getParent().score > dotShot.score) {
                                        lowest = false;
                                        break;
                                    }
                                }

                                if (lowest) {
                                    Utilities.animateBackgroundColor(this.itemView, DrillStepAdapter.this.secondaryTextColor, DrillStepAdapter.this.failBackgroundColor);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
