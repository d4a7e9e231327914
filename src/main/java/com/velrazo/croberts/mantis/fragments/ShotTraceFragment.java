/*
 * Shows the trace of one selected shot, with a horizontal list of shot numbers, a score label, an
 * optional cant panel, a help overlay and a delete button. Every change of selection goes through
 * showShot. It stores selectedShot and hands the shot to traceView. On the UI thread it then
 * redraws the cant panel, resyncs the list when forced, and writes the score. A delete click first
 * picks nextShot and opens a dialog. Confirming sets pendingDelete and asks DataController to
 * remove the shot, and the next onRefresh consumes that flag. Without a session the fragment also
 * listens for local "updateForRecoil" broadcasts, and the list listener is attached only between
 * onResume and onPause.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.ShotNumberAdapter;
import com.velrazo.croberts.mantis.customviews.ShotCantView;
import com.velrazo.croberts.mantis.customviews.TraceView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the adapter's selection callback, so taps in the shot list arrive in onShotSelected.
 */
public class ShotTraceFragment extends ProblemFragment implements ShotNumberAdapter.OnShotSelectedListener {
    /**
     * The shot currently drawn. Null means nothing is selected: updateShotList then hides play and
     * delete, and updateScore shows "--".
     */
    public Shot selectedShot;
    private TraceView traceView;
    private RecyclerView shotList;
    private ImageView playButton;
    private ImageView garbageButton;
    private ShotNumberAdapter shotAdapter;
    private View helpOverlay;
    private TextView cantLabel;
    private TextView averageLabel;
    private ShotCantView cantView;
    private View cantContainer;
    /**
     * Set when the delete is confirmed in the dialog. While it is true, the next onRefresh shows
     * nextShot instead of the newest shot.
     */
    private boolean pendingDelete = false;

    /**
     * Chosen in the delete click handler before the dialog opens: the shot after the selected one,
     * otherwise the one before, otherwise null. It is read only by onRefresh while pendingDelete
     * is true.
     */
    private Shot nextShot;
    /**
     * All deletion work sits in the runnable passed to the dialog, so nothing changes until that
     * runnable runs.
     */
    private void confirmDeleteShot() {
        // The shot shown when the dialog opens is applied, even if a refresh selects another.
        final Shot shownShot = selectedShot;
        AlertDialogView.show(getLayoutInflater(), getContext(),
                getString(R.string.report_not_shot), null,
                getString(R.string.NO), getString(R.string.YES), null, new Runnable() {
                    @Override
                    public void run() {
                        // The flag is raised before removeShot, so it is already true for any
                        // onRefresh that follows the removal.
                        pendingDelete = true;
                        DataController.getInstance().removeShot(shownShot, currentSession(), isSessionMissing());
                    }
                });
    }

    /**
     * With a session, true only if some shot has a non-null, non-empty absoluteRoll. Without a
     * session, it follows the settings' cant mode.
     */
    private boolean hasCantData() {
        if (hasSession()) {
            // Returns at the first shot that has roll samples, so an empty session yields false.
            for (Shot shot : currentSession().getShots()) {
                if (shot.absoluteRoll != null && shot.absoluteRoll.size() > 0) {
                    return true;
                }
            }
        } else if (ShooterSettings.getInstance().isCantModeActive()) {
            return true;
        }
        return false;
    }

    /**
     * Opens the cant detail dialog for the current session as a child fragment tagged "shot_cant".
     * It is reached from onClick, which is wired to the cant container only when hasCantData was
     * true at view creation.
     */
    private void showCantDialog() {
        ShotCantFragment dialogFragment = new ShotCantFragment();
        dialogFragment.setShotSession(currentSession());
        dialogFragment.show(getChildFragmentManager(), "shot_cant");
    }

    /**
     * With a session, delete is offered only when the session's userPk equals the current
     * account's. Without a session the button is shown unconditionally.
     */
    private void updateGarbageVisibility() {
        if (hasSession()) {
            Account account = Account.current();
            if (currentSession().userPk == account.getUserPk()) {
                if (garbageButton != null) {
                    garbageButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (garbageButton != null) {
                    garbageButton.setVisibility(View.GONE);
                }
            }
        } else {
            garbageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the list highlight to selectedShot's index in the session, or to the last index when
     * nothing is selected. With 5 shots and no selection that gives position 4, and an empty
     * session gives -1. indexOf also returns -1 when selectedShot is not in the list.
     */
    private void updateShotList() {
        Session session = currentSession();

        if (selectedShot != null) {
            shotAdapter.setSelectedPosition(session.getShots().indexOf(selectedShot));
        } else {
            shotAdapter.setSelectedPosition(session.getShots().size() - 1);
        }
        // Rebinds every row so both the old and the new highlight redraw before the list scrolls
        // to the selection.
        shotAdapter.notifyDataSetChanged();
        shotList.scrollToPosition(shotAdapter.getSelectedPosition());

        // No selection hides both play and delete. A selection shows play and leaves the delete
        // button to updateGarbageVisibility.
        if (selectedShot == null) {
            if (garbageButton != null) {
                garbageButton.setVisibility(View.GONE);
            }
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            updateGarbageVisibility();
        }
    }

    /**
     * placeholderView is assigned in onCreateView, so before that call this returns without
     * changing anything.
     */
    private void updateScore() {
        if (placeholderView == null) {
            return;
        }
        if (selectedShot != null) {
            // Locale.US keeps a dot as the decimal separator on any device, and one decimal is
            // shown, so a score of 9.46 prints as "9.5".
            placeholderView.setText(String.format(Locale.US, "%.1f", selectedShot.score));
        }
        else {
            placeholderView.setText("--");
        }
    }

    /**
     * Returns early when hasSession() is true, so only the session-less view reacts. Adapter and
     * list changes are posted through runOnUiThread because views may only be touched on the UI
     * thread.
     */
    @Override
    public void onSessionStarted() {
        if (hasSession()) {
            return;
        }

        super.onSessionStarted();

        Activity activity = getActivity();
        // A detached fragment has no activity, and the UI update is skipped in that case.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shotAdapter != null) {
                    shotAdapter.setShots(currentSession().getShots());
                    shotAdapter.notifyDataSetChanged();
                }
                if (shotList != null) {
                    shotList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Registered in onCreateView only without a session, and unregistered in onDestroyView. Each
     * "updateForRecoil" broadcast reselects through onRefresh.
     */
    private BroadcastReceiver recoilReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    /**
     * Makes this fragment the list listener until onPause clears it, and restores delete
     * visibility for the current selection. With no selection the delete button stays hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        shotAdapter.setListener(this);
        if (selectedShot != null) {
            updateGarbageVisibility();
        } else if (garbageButton != null) {
            garbageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only when deselected is true is the shot shown. It is shown with force, so the list
     * highlight follows it. The false case is ignored.
     */
    @Override
    protected void onShotChanged(Shot selectedShot, boolean deselected) {
        if (!deselected) {
            return;
        }
        showShot(selectedShot, true);
    }

    /**
     * Uses the same early return as onSessionStarted. After the base handling, the score label is
     * refreshed on the UI thread.
     */
    @Override
    public void onSessionStopped() {
        if (hasSession()) {
            return;
        }

        super.onSessionStopped();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateScore();
            }
        });
    }

    /**
     * Passes force as false, so a tap in the list does not rebind or rescroll the list itself.
     */
    @Override
    public void onShotSelected(Shot shot) {
        showShot(shot, false);
    }

    /**
     * After a confirmed delete, shows nextShot once and clears the flag. Otherwise it selects the
     * newest shot, so 3 shots select index 2. With an empty session, selectedShot keeps its
     * previous value.
     */
    @Override
    public void onRefresh() {
        if (pendingDelete) {
            pendingDelete = false;
            showShot(nextShot, true);
        } else {
            ArrayList<Shot> shots = currentSession().getShots();
            int index = shots.size();
            if (index > 0) {
                selectedShot = shots.get(index - 1);
            }
            showShot(selectedShot, true);
        }
    }

    /**
     * Shows the overlay one second later, and only if shouldShowTutorial() is true at call time.
     * The Handler posts to the looper of the thread that calls this method.
     */
    public void showHelpDelayed() {
        if (shouldShowTutorial()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelpOverlay();
                }
            }, 1000);
        }
    }

    /**
     * Records dismissed before showing the overlay, then fades it in over 500 ms. It is reached
     * from showHelpDelayed and from the explain button.
     */
    public void showHelpOverlay() {
        dismissed = true;

        helpOverlay.setVisibility(View.VISIBLE);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);

        helpOverlay.startAnimation(fadeIn);
    }

    /**
     * Stops the trace animation and unregisters the recoil receiver that onCreateView may have
     * registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        traceView.stopAnimation();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recoilReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hasCantData is checked only here, so the cant container becomes visible and clickable
        // only if cant data exists when the view is built.
        View view = super.inflateLayout(R.layout.fragment_shot_trace, inflater, container, savedInstanceState);

        cantLabel = view.findViewById(R.id.label_cant);
        averageLabel = view.findViewById(R.id.label_average);

        cantView = view.findViewById(R.id.view_cant);
        cantContainer = view.findViewById(R.id.container_cant);

        if (hasCantData()) {
            cantContainer.setVisibility(View.VISIBLE);
            // Clicks are handled by this fragment's onClick, which opens the cant dialog.
            cantContainer.setOnClickListener(this);
        }

        shotAdapter = new ShotNumberAdapter(getContext());
        // Seeded at creation. onSessionStarted replaces the list in the session-less case.
        shotAdapter.setShots(currentSession().getShots());

        placeholderView = view.findViewById(R.id.score_field);
        traceView = view.findViewById(R.id.traceView);
        helpOverlay = view.findViewById(R.id.trace_help);

        ThemeColors.setPopupBackground(helpOverlay);

        shotList = view.findViewById(R.id.shot_list);
        playButton = view.findViewById(R.id.playBtn);
        garbageButton = view.findViewById(R.id.garbage);

        // The first label is reused as the score heading, and the two problem labels are hidden.
        possibleCausesView.setText(R.string.shot_score);
        possibleCausesView.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.VISIBLE);

        primaryProblemView.setVisibility(View.GONE);
        secondaryProblemView.setVisibility(View.GONE);

        // Picks the shot to show after deletion, before the dialog opens. Selected index 2 of 5
        // gives index 3, index 4 of 5 gives index 3, and a single shot gives null.
        if (garbageButton != null) {
            garbageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = currentSession().getShots().indexOf(selectedShot);

                    int nextIndex = index + 1;
                    if (nextIndex < currentSession().getShotCount()) {
                        nextShot = currentSession().getShots().get(nextIndex);
                    } else {
                        int prevIndex = index - 1;
                        if (prevIndex >= 0) {
                            nextShot = currentSession().getShots().get(prevIndex);
                        } else {
                            nextShot = null;
                        }
                    }
                    confirmDeleteShot();
                }
            });
        }

        // Each tap advances the trace animation by one step.
        view.findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                traceView.animateStep();
            }
        });

        // Starts a fade-out on the help overlay and sets it to GONE.
        view.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss overlay
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

                fadeOut.setDuration(500);

                helpOverlay.startAnimation(fadeOut);

                helpOverlay.setVisibility(View.GONE);
                helpOverlay.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.button_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpOverlay();
            }
        });

        // A horizontal layout that is not reversed, so the list runs left to right in session
        // order.
        shotList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        shotList.setAdapter(shotAdapter);

        // Only the session-less view listens for recoil updates; the unregister in onDestroyView pairs with
        // this.
        if (!hasSession()) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(recoilReceiver, new IntentFilter("updateForRecoil"));
        }

        return view;
    }

    /**
     * Does nothing until traceView exists or while the fragment is detached. selectedShot and
     * traceView are updated on the calling thread, and the redraw is posted to the UI thread.
     * force also resyncs the list and the buttons.
     */
    public void showShot(final Shot shot, final boolean force) {
        if (traceView == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        selectedShot = shot;
        traceView.setShot(shot);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-draw
                if (hasCantData()) {
                    cantView.setShotData(currentSession().getShots(), shot);
                    cantLabel.setText(cantView.selectedLabel);
                    averageLabel.setText(cantView.averageLabel);
                }

                traceView.invalidate();

                if (force) {
                    updateShotList();
                }
                updateScore();
            }
        });

        // The challenge check runs only when isSessionMissing() is true, the current course is the
        // intro, and the stage is 2. It then also needs a drill of type 1 and exactly 10 recorded
        // shots.
        if (isSessionMissing() && ChallengeManager.currentCourse().isIntro() && ChallengeManager.getStage() == 2) {
            DataController dc = DataController.getInstance();
            if (dc.drill != null && dc.drill.type == 1) {
                // Advance the challenge when no shot of the ten scored lower than this one
                if (dc.session.getShotCount() == 10) {
                    boolean didWin = true;

                    // A null shot has no score to compare, so the method ends here without
                    // advancing.
                    if (shot == null) {
                        return;
                    }

                    ArrayList<Shot> shots = dc.session.getShots();
                    // With scores 7, 8 and 9, showing the 7 finds no lower score and advances the
                    // stage. Showing the 8 finds the 7 and does not advance.
                    for (Shot s : shots) {
                        if (shot != null && s != null && s.score < shot.score) {
                            didWin = false;
                            break;
                        }
                    }

                    if (didWin) {
                        ChallengeManager.advanceStage();
                    }
                }
            }
        }
    }

    /**
     * The base handling runs first. The cant container is the only id this class adds.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.container_cant) {
            showCantDialog();
        }
    }

    /**
     * Clears the selection with force. The list highlight moves to the last position, play and
     * delete are hidden, and the score shows "--".
     */
    @Override
    public void onSessionReset() {
        super.onSessionReset();

        showShot(null, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the listener set in onResume, so list selections no longer reach this fragment after
        // onPause.
        shotAdapter.setListener(null);
    }
}
