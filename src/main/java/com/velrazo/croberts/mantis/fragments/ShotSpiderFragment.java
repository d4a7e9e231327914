/*
 * Draws a session's shots on a spider chart next to a score header, a shot count, an intro prompt,
 * a help panel and a leaderboard button. Session callbacks from ProblemFragment drive the screen.
 * onSessionStarted may show the prompt, onShotChanged redraws the chart and the per-shot score,
 * onSessionStopped switches the header to the average, and onSessionReset clears the display. When
 * hasSession() is true, showSession draws a stored session whole and the live-session steps are
 * skipped. View fields stay null until onCreateView runs, and many view updates are posted through
 * the activity's runOnUiThread.
 */
package com.velrazo.croberts.mantis.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.DescriptionActivity;
import com.velrazo.croberts.mantis.customviews.AutoResizeTextView;
import com.velrazo.croberts.mantis.customviews.LeaderboardDialog;
import com.velrazo.croberts.mantis.customviews.SpiderView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.Locale;

public class ShotSpiderFragment extends ProblemFragment {

    private ImageView leaderboardButton;
    private AutoResizeTextView scoreTitle, scoreField;
    private TextView shotsField, promptText;
    private SpiderView spiderView;
    private ScrollView helpScroll;
    /**
     * Log tag passed to Logger when writing the average score throws.
     */
    private String tag = "ShotSpiderFragment";
    /**
     * Non-null while a leaderboard dialog is open. openLeaderboard creates a dialog only when this
     * is null, and the dialog's onFinished callback sets it back to null.
     */
    private LeaderboardDialog leaderboardDialog;

    @Override
    public void onSessionStarted() {
        // While hasSession() is true, onSessionStarted stops here without calling the superclass; onActivityCreated fills
        // the views from that session through showSession instead.
        if (hasSession()) {
            return;
        } else {
            // Reached only for the live session, so the superclass handling runs just in that
            // case.
            super.onSessionStarted();
        }

        // Without an attached activity there is nothing to post to and no resources for getString,
        // so the method stops here.
        if (getActivity() == null) {
            return;
        }

        if (spiderView != null) {
            // Marks the newest shot on the chart while shots arrive; onSessionStopped turns this
            // off.
            spiderView.highlightLast = true;
        }

        // The prompt appears only on the intro course at stage 1 with no drill shots yet.
        if (ChallengeManager.currentCourse().isIntro() &&
                ChallengeManager.getStage() == 1 &&
                DataController.getInstance().drill.shotCount == 0) {
            // runOnUiThread runs the block on the UI thread, either at once or queued, because
            // views may only be changed there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String prompt;
                    // Live fire is tested first, so a setting that is both live and special fire
                    // type gets the live-fire prompt. Anything else falls back to dry practice.
                    if (ShooterSettings.getInstance().isLive()) {
                        prompt = getString(R.string.take_5_live_fire_shots);
                    } else if (ShooterSettings.getInstance().isSpecialFireType()) {
                        prompt = getString(R.string.take_5_co2_shots);
                    } else {
                        prompt = getString(R.string.take_5_dry_practice_shots);
                    }
                    promptText.setText(prompt);
                    promptText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showLeaderboardButton();
    }

    @Override
    protected void onShotChanged(final Shot shot, boolean soleSource) {
        // Updates that arrive before onCreateView has built the views are dropped.
        if (spiderView == null) {
            return;
        }

        // A change with soleSource false is ignored, and so is one that arrives with no activity.
        if (soleSource && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A stored session is redrawn whole instead of adding this one shot.
                    if (hasSession()) {
                        showSession(currentSession());
                        return;
                    }

                    // The chart is given the live session each time and invalidated so it redraws
                    // with the new shot. The intro prompt is hidden because a shot has now been
                    // taken.
                    spiderView.setSession(currentSession());
                    spiderView.invalidate();
                    promptText.setVisibility(View.GONE);

                    // The per-shot score appears only while recording, to one decimal place; for
                    // example, 8.96 becomes 9.0.
                    if (DataController.getInstance().recording) {
                        scoreField.setText(String.format(Locale.getDefault(), "%.1f", shot.score));
                    }

                    shotsField.setText(String.valueOf(currentSession().getShotCount()));

                    showShotScore(shot);
                }
            });
        }
    }

    @Override
    public void onSessionStopped() {
        // Same split as onSessionStarted: a stored session skips all live-session handling.
        if (hasSession()) {
            return;
        } else {
            super.onSessionStopped();
        }

        if (getActivity() == null) {
            return;
        }

        // With no shots, the header and score field keep their previous text and the last-shot
        // highlight stays on.
        if (currentSession().getShotCount() > 0) {

            if (scoreTitle != null) {
                scoreTitle.setText(getString(R.string.average_score));
            }

            // A NullPointerException while writing the average is logged under tag, and the method
            // carries on.
            try {
                if (scoreField != null) {
                    scoreField.setText(String.format(Locale.getDefault(),"%.1f", currentSession().averageScore));
                }
            } catch (NullPointerException npe) {
                Logger.logError(tag, npe.toString(), npe);
            }

            if (spiderView != null) {
                spiderView.highlightLast = false;
                spiderView.invalidate();
            }
        }

        // When the tutorial is due, the prompt is hidden and the help panel opens 1200 ms later,
        // after the average and the chart have been updated.
        if (shouldShowTutorial()) {
            promptText.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelp();
                }
            }, 1200);
        }

        // Checked again here because recording has just ended, so the session may now count as
        // complete.
        showLeaderboardButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views exist by this point, so a stored session can be drawn at once.
        if (hasSession()) {
            showSession(currentSession());
        }
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        // Inflated through the superclass helper; every view lookup below relies on this layout's
        // ids.
        View view = super.inflateLayout(R.layout.fragment_shot_spider, i, c, s);

        spiderView = view.findViewById(R.id.spiderView);
        scoreTitle = view.findViewById(R.id.scoreTitle);
        scoreField = view.findViewById(R.id.scoreField);
        shotsField = view.findViewById(R.id.shotsField);
        helpScroll = view.findViewById(R.id.spider_help);

        leaderboardButton = view.findViewById(R.id.button_leaderboard);
        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLeaderboard();
            }
        });

        // Tapping a problem on the chart logs it and opens DescriptionActivity with the problem in
        // the "problem" extra. Taps after the fragment is detached do nothing.
        spiderView.listener = new SpiderView.OnChartTapListener() {
            @Override
            public void onChartTap(String problem) {
                Activity a = getActivity();
                if (a == null) {
                    return;
                }

                Analytics.logProblem(problem);

                Intent intent = new Intent(a, DescriptionActivity.class);
                intent.putExtra("problem", problem);
                a.startActivity(intent);
            }
        };
        spiderView.highlightLast = true;

        // This is posted so it runs after layout, when measured sizes are set. The score columns
        // get a third of the chart's shorter side, e.g. 900×1200 gives 300.
        spiderView.post(new Runnable() {
            @Override
            public void run() {
                int h = spiderView.getMeasuredHeight();
                int w = spiderView.getMeasuredWidth();
                int chartSize = Math.min(h, w);

                // Both casts assume that the score title and the score field sit directly inside a
                // RelativeLayout.
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) scoreTitle.getLayoutParams();
                p.width = chartSize / 3;
                RelativeLayout.LayoutParams fieldParams = (RelativeLayout.LayoutParams) scoreField.getLayoutParams();
                fieldParams.width = chartSize / 3;

                // setLayoutParams is called again so that the new widths take effect in a fresh
                // layout pass.
                scoreTitle.setLayoutParams(p);
                scoreField.setLayoutParams(fieldParams);
            }
        });

        promptText = view.findViewById(R.id.tut6);
        // The prompt and the help panel share the themed popup background.
        ThemeColors.setPopupBackground(promptText);

        helpScroll = view.findViewById(R.id.spider_help);
        ThemeColors.setPopupBackground(helpScroll);

        View explain = view.findViewById(R.id.button_explain);
        explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        View ok = view.findViewById(R.id.got_it);
        // Closing help starts the superclass swipe hint if the tutorial is still due.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();

                if (shouldShowTutorial()) {
                    fadeInSwipe();
                }
            }
        });

        return view;
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();

        if (getActivity() == null) {
            return;
        }

        // The chart's session is cleared before posting, on whatever thread calls this method. The
        // redraw and the text resets follow on the UI thread.
        if (spiderView != null) {
            spiderView.setSession(null);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only spiderView is tested, because the other views are assigned in the same onCreateView
                // call.
                if (spiderView != null) {
                    // After a reset the leaderboard button is hidden, the shot count is empty, the
                    // score shows "--" and the header is the plain score title until new shots
                    // arrive.
                    leaderboardButton.setVisibility(View.GONE);
                    spiderView.invalidate();
                    shotsField.setText("");
                    scoreField.setText("--");
                    scoreTitle.setText(getString(R.string.score));
                }
            }
        });
    }

    /**
     * Redraws the chart and the shot count from the current session, e.g. when its page is
     * selected again. A stored session is redrawn whole through showSession.
     */
    public void refreshView() {
        if (spiderView == null) {
            return;
        }

        if (hasSession()) {
            showSession(currentSession());
            return;
        }

        spiderView.setSession(currentSession());
        spiderView.invalidate();
        shotsField.setText(String.valueOf(currentSession().getShotCount()));
    }

    /**
     * While recording, the header names the per-shot score written into scoreField. The shot's
     * problem goes to the problem labels.
     */
    private void showShotScore(Shot shot) {
        if (DataController.getInstance().recording && scoreTitle != null) {
            scoreTitle.setText(getString(R.string.score));
        }

        showShot(shot);
    }

    /**
     * The live session is complete once recording has stopped and every shot has its trace
     * (an empty session is not complete).
     */
    private boolean isSessionComplete() {
        return !DataController.getInstance().recording && !currentSession().hasIncompleteShots();
    }

    private void showSession(Session session) {
        // A session that is being deleted is not drawn.
        if (session.deleting) {
            return;
        }

        if (shotsField != null) {
            // Shows the shot count and the one-decimal average under the average-score header; for
            // example, an average of 9.46 shows as 9.5.
            shotsField.setText("" + session.getShotCount());
        }

        if (scoreField != null) {
            scoreField.setText(String.format("%.1f", session.averageScore));
        }

        if (scoreTitle != null) {
            scoreTitle.setText(R.string.average_score);
        }

        if (spiderView != null) {
            spiderView.setSession(session);
        }

        spiderView.invalidate();
    }

    /**
     * Shows help on the UI thread. The panel is made opaque, jumped to its bottom and faded in
     * over 500 ms; after 600 ms, scrollY animates back to 0 over 800 ms, so the text rolls from
     * its end up to its top.
     */
    private void showHelp() {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                helpScroll.setVisibility(View.VISIBLE);
                helpScroll.setAlpha(1f);
                helpScroll.fullScroll(ScrollView.FOCUS_DOWN);

                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(500);
                helpScroll.startAnimation(fadeIn);

                final ObjectAnimator animator = ObjectAnimator.ofInt(helpScroll, "scrollY", 0);
                animator.setDuration(800);
                helpScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animator.start();
                    }
                }, 600);
            }
        });
    }

    /**
     * Starts a 500 ms fade-out and sets the panel GONE at once. This method is not posted to the
     * UI thread, so it relies on being called there, as the click handler does.
     */
    private void hideHelp() {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        helpScroll.startAnimation(fadeOut);
        helpScroll.setVisibility(View.GONE);
    }

    /**
     * Opens the leaderboard only when Account has a leaderboard account and no dialog is already
     * open, so repeated taps while it shows do nothing.
     */
    private void openLeaderboard() {
        if (Account.getLeaderboardAccount() == null) {
            return;
        }

        if (leaderboardDialog == null) {
            leaderboardDialog = new LeaderboardDialog(new LeaderboardDialog.LeaderboardListener() {
                @Override
                public void onFinished() {
                    Activity a = getActivity();
                    if (a == null) {
                        return;
                    }
                    // When the dialog finishes, it is hidden and both references are cleared on
                    // the UI thread, so the next tap builds a new dialog.
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leaderboardDialog.dialog.hide();
                            leaderboardDialog.dialog = null;
                            leaderboardDialog = null;
                        }
                    });
                }
            });

            // The dialog receives the current session before it is shown.
            leaderboardDialog.session = currentSession();
            leaderboardDialog.show(getActivity());
        }
    }

    /**
     * Reveals the button only when there is a leaderboard account, the live session is complete
     * and it holds at least 10 shots; for example, 9 shots leave it hidden. This method only shows
     * the button, and onSessionReset hides it.
     */
    private void showLeaderboardButton() {
        if (Account.getLeaderboardAccount() == null) {
            return;
        }

        if (!isSessionComplete()) {
            return;
        }

        if (currentSession().getShots().size() < 10) {
            return;
        }

        Activity a = getActivity();
        if (a == null) {
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leaderboardButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
