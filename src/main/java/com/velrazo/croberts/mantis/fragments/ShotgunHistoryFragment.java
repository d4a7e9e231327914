/*
 * Shows a header of session statistics followed by the stored shotgun sessions, and lets the user
 * swipe a session away with a timed undo. `onResume` rebuilds the filter display and calls
 * `loadSessions`, which fills `historyItems` with one stats item and then the session items.
 * Swiping a session calls `scheduleRemoval`, which marks it invalid and posts a 5-second delayed
 * runnable. The session is deleted by `removeSession` only if `pendingRunnables` still holds its
 * id when the runnable fires. `cancelRemoval` (reached by a second swipe or a tap on the undo row)
 * drops that entry. `onPause` queues deletion of everything still pending at once. `startPulse`
 * and `stopPulse` animate the filter button's colour.
 */
package com.velrazo.croberts.mantis.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.FilterActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.SessionFilter;
import com.velrazo.croberts.mantis.session.SessionStats;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Fragment that displays the shotgun session history.
 */
public class ShotgunHistoryFragment extends Fragment {

    /**
     * Rebuilt on every resume and used only for the label and the button colour. `loadSessions`
     * creates its own default filter instead of reading this field.
     */
    protected SessionFilter sessionFilter;

    private View noDataView;
    private TextView filterText;
    private View filterButton;
    protected TextView filterWarningLabel;

    private ArrayList<Session> sessions = new ArrayList<>();
    private String logTag = "ShotgunHistoryFragment";

    /**
     * Items swiped away but not yet deleted. `onPause` deletes these immediately instead of
     * waiting for their timers.
     */
    private ArrayList<HistoryItem> pendingRemovals = new ArrayList<>();
    /**
     * Maps `sessionId` to its delayed remover. Whether an id is present is what decides, when the
     * timer fires, whether the removal still goes ahead.
     */
    private Hashtable<Integer, Runnable> pendingRunnables = new Hashtable<>();

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the fragment. The delayed removers run there.
     */
    private Handler handler = new Handler();

    private ValueAnimator pulseAnimator;

    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private HistoryAdapter historyAdapter = new HistoryAdapter();

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shotgun_history, container, false);

        noDataView = root.findViewById(R.id.noData);

        filterWarningLabel = root.findViewById(R.id.label_filter_warning);
        filterText = root.findViewById(R.id.text_filter);
        filterButton = root.findViewById(R.id.button_filter);

        RecyclerView historyList = root.findViewById(R.id.history_list);

        historyList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        historyList.setAdapter(historyAdapter);

        // Swiping a session toggles it between queued for deletion and kept
        ItemTouchHelper.SimpleCallback swipeController =
                new ItemTouchHelper.SimpleCallback(0, 12) {

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        Logger.logDebug(logTag, "SWIPE");

                        int pos = viewHolder.getAdapterPosition();
                        final HistoryItem item = historyItems.get(pos);
                        // Stats rows have no session. `getMovementFlags` already blocks swiping
                        // them, so this return is a second guard.
                        if (item.session == null) return;
                        final Session session = item.session;
                        // A swipe toggles the row: a valid session is queued for deletion, and an
                        // already-queued one is restored.
                        if (session.valid) {
                            scheduleRemoval(item);
                        } else {
                            cancelRemoval(item);
                        }

                        // Rebinding makes the row switch between its content and the undo view. It
                        // also brings the swiped row back into place instead of leaving it off
                        // screen.
                        historyAdapter.notifyItemChanged(pos);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Only session rows get the default swipe flags. Returning 0 for the stats
                        // header makes it immune to swipes.
                        if (viewHolder instanceof HistoryAdapter.SessionViewHolder) return super.getMovementFlags(recyclerView, viewHolder);
                        else return 0;
                    }
                };

        ItemTouchHelper itemTouch = new ItemTouchHelper(swipeController);
        itemTouch.attachToRecyclerView(historyList);

        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the filter screen ends the attention pulse and resets the button to
                // gray.
                stopPulse();
                Intent i = new Intent(getActivity(), FilterActivity.class);
                startActivity(i);
            }
        });

        return root;
    }

    public void stopPulse() {
        // `getResources` needs an attached fragment, so the colour reset is skipped once the
        // context is gone.
        if (pulseAnimator != null && getContext() != null) {
            pulseAnimator.cancel();
            filterButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }
    }

    private void scheduleRemoval(final HistoryItem item) {
        final Session session = item.session;
        if (session == null) return;

        // Any earlier timer for the same id is cancelled. Each new swipe therefore restarts the
        // full 5-second undo window instead of letting an older timer delete early.
        final Runnable existing = pendingRunnables.get(session.sessionId);
        session.valid = false;
        if (existing != null) handler.removeCallbacks(existing);
        Runnable pendingRemover = new Runnable() {
            @Override
            public void run() {
                // `cancelRemoval` deletes the map entry, so a null here means the user undid the
                // removal after this runnable was posted.
                Runnable check = pendingRunnables.get(session.sessionId);
                if (check == null) Logger.logDebug(logTag, "not removing");
                else removeSession(item);
            }
        };
        // `pendingRemovals` is a list, so the same item can be added more than once.
        // `cancelRemoval` calls `remove(item)`, which drops one occurrence per call.
        pendingRemovals.add(item);
        pendingRunnables.put(session.sessionId, pendingRemover);
        // 5000 ms is the undo window. Within it, a tap on the undo row or another swipe keeps the
        // session.
        handler.postDelayed(pendingRemover, 5000);

    }

    /**
     * Reverses `scheduleRemoval` for one item. It marks the session valid, cancels and forgets its
     * timer, and takes the item out of the pending list. Items with no session are ignored.
     */
    private void cancelRemoval(HistoryItem item) {
        final Session session = item.session;
        if (session == null) return;
        Logger.logDebug(logTag, "Removing from queue " + session.sessionId);
        Runnable existing = pendingRunnables.get(session.sessionId);
        session.valid = true;
        if (existing != null) handler.removeCallbacks(existing);
        pendingRunnables.remove(session.sessionId);
        pendingRemovals.remove(item);
    }

    private void removeSession(final HistoryItem item){
        final Session session = item.session;
        final Activity activity = getActivity();
        // Without an activity there is no UI thread to post to, so the removal is dropped.
        // `onPause` has normally already queued the deletion by then.
        if (activity == null) return;

        // Clears the bookkeeping through `cancelRemoval`, which also sets `valid` back to true,
        // before the item is removed from the lists below.
        cancelRemoval(item);
        Logger.logDebug(logTag, "Remove session: " + session.sessionId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is looked up again at run time because earlier removals may have
                // shifted positions. If the item is already gone (-1), the list is left untouched.
                int index = historyItems.indexOf(item);
                Logger.logDebug(logTag, "Remove at " + index);
                sessions.remove(session);
                if (index >= 0) {
                    historyItems.remove(index);
                    historyAdapter.notifyItemRemoved(index);
                }
                pendingRemovals.remove(item);
                // Deletion of stored data happens only here or in `onPause`. Until then the
                // session exists only with `valid` set to false.
                Session.queueDeletion(session);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(logTag, "onPause: removing " + pendingRemovals.size());
        // Leaving the screen commits every pending removal right away, so a swipe is never lost by
        // navigating away during the undo window.
        for (int i = 0; i < pendingRemovals.size(); i++) {
            ShotgunSession session = pendingRemovals.get(i).session;
            if (session != null) Session.queueDeletion(session);
        }
        pendingRemovals.clear();
        // A null token removes every callback and message on this handler, so no delayed remover
        // can fire after the pause. The map is cleared to match.
        handler.removeCallbacksAndMessages(null);
        pendingRunnables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh default filter is built on each resume, so changes made in the filter screen
        // show up when the user returns.
        sessionFilter = SessionFilter.createDefault();
        String name = sessionFilter.describe(getContext());
        filterText.setText(name);

        // An active filter shows the warning and leaves the button red. With no filter, the button
        // returns to gray.
        if (sessionFilter.hasFilters()) {
            filterWarningLabel.setVisibility(View.VISIBLE);
            filterButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        } else {
            filterWarningLabel.setVisibility(View.GONE);
            filterButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }

        // The empty-state view depends on the total session count, not the filtered list. A filter
        // that matches nothing still hides it when sessions exist.
        int totalSessions = SessionStats.getTotalSessionCount();
        if (totalSessions == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }

        loadSessions();
    }

    private void loadSessions() {

        SessionStats stats = SessionStats.load(SessionFilter.createDefault());
        sessions = stats.getSessions();

        // More than 7 sessions starts the button pulse. For example, 8 sessions pulse and 7 do
        // not. `startPulse` still skips it once `KNOWS_FILTER_ACTIVITY` is set.
        if (stats.getSessions().size() > 7)
            startPulse();

        historyItems.clear();

        // The stats item always sits at position 0. `getItemViewType` and the swipe guard rely on
        // it having no session.
        HistoryItem statsItem = new HistoryItem();
        statsItem.stats = stats;
        historyItems.add(statsItem);

        // The `i <= 250` bound lets indices 0 through 250 through, so at most 251 sessions are
        // listed after the header.
        for (int i = 0; i < sessions.size() && i <= 250; i++) {
            HistoryItem item = new HistoryItem();
            // The cast assumes the filtered stats hold only `ShotgunSession` objects. Any other
            // `Session` subtype would throw here.
            item.session = (ShotgunSession) sessions.get(i);
            historyItems.add(item);
        }

        historyAdapter.notifyDataSetChanged();
    }

    public void openReview(int sessionId) {
        Activity activity = getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, ReviewSessionActivity.class);
        intent.putExtra("session", sessionId);
        activity.startActivity(intent);
    }

    public void startPulse() {
        // The pulse is skipped entirely once this preference is true.
        if (Prefs.getBoolean("KNOWS_FILTER_ACTIVITY", false)) return;

        // Cancelling the old animator first keeps two animators from fighting over the button
        // colour.
        if (pulseAnimator != null) pulseAnimator.cancel();
        final int colorFrom = getResources().getColor(R.color.gray);
        final int colorTo = getResources().getColor(R.color.mantisRed);
        pulseAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        // With reverse mode and infinite repeats, the colour runs gray to red in 2000 ms, then
        // back again, so one full pulse takes 4 seconds until `stopPulse` cancels it.
        pulseAnimator.setDuration(2000);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                filterButton.setBackgroundColor((Integer)animator.getAnimatedValue());
            }

        });

        pulseAnimator.start();
    }

    /**
     * A row is either the stats header (`stats` set) or a session (`session` set). The adapter
     * tells them apart by `stats` being non-null.
     */
    private class HistoryItem {
        private ShotgunSession session;
        private SessionStats stats;
    }

    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return historyItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            HistoryItem item = historyItems.get(position);
            // View type 0 is the stats header and 3 is a session row. `onCreateViewHolder` treats
            // any type other than 0 as a session.
            if (item.stats != null) return 0;
            else {
                return 3;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            HistoryItem item = historyItems.get(position);
            if (getItemViewType(position) == 0) {
                StatsViewHolder stat = (StatsViewHolder) vh;
                stat.bind(historyItems.get(position).stats);
            } else if (getItemViewType(position) == 3) {
                SessionViewHolder session = (SessionViewHolder) vh;
                session.bind(item);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shotgun_user_stats, parent, false);
                return new StatsViewHolder(v);
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shotgun_history, parent, false);
            return new SessionViewHolder(v);

        }

        public class StatsViewHolder extends RecyclerView.ViewHolder {

            private View weeklyView;
            private TextView recentLabel;
            private TextView totalSessionsLabel;
            private TextView totalShotsLabel;
            private TextView weeklySessionsLabel;
            private TextView weeklyShotsLabel;

            public StatsViewHolder(View itemView) {
                super(itemView);

                recentLabel = itemView.findViewById(R.id.label_recent);
                recentLabel.setText(getString(R.string.recent));
                totalShotsLabel = itemView.findViewById(R.id.label_total_shots);
                totalSessionsLabel = itemView.findViewById(R.id.label_total_sessions);
                weeklyShotsLabel = itemView.findViewById(R.id.label_weekly_shots);
                weeklySessionsLabel = itemView.findViewById(R.id.label_weekly_sessions);
                weeklyView = itemView.findViewById(R.id.view_weekly);

            }

            public void bind(SessionStats stats) {

                totalSessionsLabel.setText(stats.sessionCount + "");
                totalShotsLabel.setText(stats.shotCount + "");
                weeklySessionsLabel.setText(stats.weeklySessionCount + "");
                weeklyShotsLabel.setText(stats.weeklyShotCount + "");

                // The weekly block depends on the fragment's `sessions` list, not on `stats`. For
                // example, 10 loaded sessions hide it and 11 show it.
                if (sessions.size() <= 10) weeklyView.setVisibility(View.GONE);
                else weeklyView.setVisibility(View.VISIBLE);

            }
        }

        public class SessionViewHolder extends RecyclerView.ViewHolder {

            private View sessionView;
            private View undoButton;

            private TextView drillName;
            private TextView dateText;

            private TextView notesText;

            public SessionViewHolder(View itemView) {
                super(itemView);

                drillName = itemView.findViewById(R.id.drill_name);
                dateText = itemView.findViewById(R.id.text_date_completed);
                TextView subtitle = itemView.findViewById(R.id.subtitle);
                sessionView = itemView.findViewById(R.id.session_view);
                undoButton = itemView.findViewById(R.id.undo);
                notesText = itemView.findViewById(R.id.notes_text);

            }

            public void bind(final HistoryItem item) {

                final ShotgunSession session = item.session;
                // An invalid session is one waiting for deletion. Its row shows only the undo view
                // until the timer fires or the user taps it.
                if (session.valid) {
                    sessionView.setVisibility(View.VISIBLE);
                    undoButton.setVisibility(View.GONE);
                } else {
                    sessionView.setVisibility(View.GONE);
                    undoButton.setVisibility(View.VISIBLE);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same tap either opens the review screen or acts as undo, depending
                        // on whether the session is still valid when tapped.
                        if (session.valid) openReview(session.sessionId);
                        else {
                            cancelRemoval(item);
                            int position = historyItems.indexOf(item);
                            historyAdapter.notifyItemChanged(position);
                        }
                    }
                });

                String dateString = "";
                // If formatting throws, the date text is left empty instead of failing the bind.
                try { dateString = Utilities.dateTimeFormat.format(session.timeStamp); } catch (Exception e) {}
                int shotCount = session.getShotCount();
                // The plural is used only above 1. For example, 3 gives `Shots`, while 1 and 0
                // both give `Shot`.
                String sShots = (shotCount > 1 ? "Shots" : "Shot");

                String sport = getString(ShotgunSession.getNameResId(session.sportType));

                // Sport type 6 gets the `handicap` value from `extras` appended in brackets after
                // its name.
                if (session.sportType == 6) {
                    int hcp = session.extras.optInt("handicap");
                    sport += " [" + hcp + "]";
                }

                String name = sport + " (" + shotCount + " " + sShots + ")";

                drillName.setText(name);
                dateText.setText(dateString);

                if (session.notes == null || session.notes.isEmpty()) {
                    notesText.setVisibility(View.GONE);
                } else {
                    // Each line break in the notes becomes a bullet separator, so multi-line notes
                    // show as a single line.
                    String notes = session.notes.replace("\n", "  •  ");
                    notesText.setText(notes);
                    notesText.setVisibility(View.VISIBLE);
                }

            }
        }
    }

}
