/*
 * Plots the session's shots on a horizontally scrolling trigger chart (triggerView) with a
 * matching axis view (triggerAxis). This fragment fills both views' own shot lists. It adds them
 * all at once in loadShots and onRefresh, or one at a time in onShotChanged. After content
 * changes, scrolling is enabled only when the chart is wider than the scroll view, and the view
 * jumps to its right end so the newest shot is visible. A tap on the chart yields an index, which
 * is turned into a Shot and passed to DataController's shotListener. The problem labels show
 * either the newest shot or the session summary.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.ObservableScrollView;
import com.velrazo.croberts.mantis.customviews.TriggerAxisView;
import com.velrazo.croberts.mantis.customviews.TriggerView;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;

import java.util.ArrayList;

public class ShotTriggerFragment extends ProblemFragment implements TriggerView.TriggerSelectListener {
    private TriggerView triggerView;
    private TriggerAxisView triggerAxis;
    private ObservableScrollView scrollView;
    private View helpOverlay;
    private TextView gotItButton;
    private String tag = "ShotTriggerFragment";

    /**
     * Fades the overlay out over 500 ms and hides it. It is used by the got-it button.
     */
    private void hideHelp() {
        // Dismiss overlay
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

        fadeOut.setDuration(500);

        helpOverlay.startAnimation(fadeOut);

        helpOverlay.setVisibility(View.GONE);
    }

    /**
     * The width comparison is posted to triggerView so it runs in a later UI-thread message, after
     * queued layout work, when widths reflect the new content. A 1200 px chart in a 1080 px scroll
     * view enables scrolling, and a 900 px chart disables it.
     */
    private void updateScrollEnabled() {
        if (triggerView == null) {
            return;
        }
        triggerView.post(new Runnable() {
            @Override
            public void run() {
                if (triggerView.getWidth() > scrollView.getWidth()) {
                    scrollView.setScrollingEnabled(true);
                } else {
                    scrollView.setScrollingEnabled(false);
                }
            }
        });
    }

    /**
     * Hands the session's shot list to both views, redraws them, rechecks scrolling and scrolls
     * right so the newest shot shows. It is called only from onActivityCreated, when a session
     * exists.
     */
    private void loadShots(Session session) {
        if (triggerView != null) {
            triggerView.shots = session.getShots();
            triggerView.invalidate();
            triggerView.post(new Runnable() {
                @Override
                public void run() {
                    if (triggerView.getWidth() > scrollView.getWidth()) {
                        scrollView.setScrollingEnabled(true);
                    } else {
                        scrollView.setScrollingEnabled(false);
                    }
                }
            });
        }
        if (triggerAxis != null) {
            triggerAxis.shots = session.getShots();
            triggerAxis.invalidate();
        }
        // fullScroll is posted so it runs after the chart has been laid out with the new shots.
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * The newest shot's problem goes to the problem labels. showShot ignores it on a stored
     * session.
     */
    private void updateShotView(Shot shot) {
        showShot(shot);
    }

    /**
     * The session summary goes to the problem labels.
     */
    private void updateSessionView(Session session) {
        showProblem(session);
    }

    /**
     * Makes the overlay visible and fades it in over 500 ms. It is reached from the explain button
     * and from showHelpDelayed.
     */
    private void showHelp() {
        helpOverlay.setVisibility(View.VISIBLE);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);

        helpOverlay.startAnimation(fadeIn);
    }

    /**
     * Rechecks scrolling and makes this fragment the chart's selection listener until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateScrollEnabled();
        if (triggerView != null) {
            triggerView.listener = this;
        }
    }

    /**
     * When active is true, the shot is added through addShot on the UI thread, then scrolling is
     * rechecked, the view scrolls to the newest shot, and the problem labels show it. When active
     * is false, the shot is only appended to both lists, with no redraw or scroll.
     */
    @Override
    protected void onShotChanged(final Shot shot, boolean active) {
        if (active) {
            Logger.logDebug(tag, "Update Screen");

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (triggerView != null) {
                        triggerView.addShot(shot);
                    }
                    if (triggerAxis != null) {
                        triggerAxis.addShot(shot);
                    }

                    updateScrollEnabled();

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_RIGHT);
                            }
                        });
                    }
                    updateShotView(shot);
                }
            });
        } else {
            Logger.logDebug(tag, "Not Update Screen");
            // Appended on the calling thread, and nothing in this branch invalidates the views, so
            // the shot appears on their next redraw.
            if (triggerView != null) {
                triggerView.shots.add(shot);
            }
            if (triggerAxis != null) {
                triggerAxis.shots.add(shot);
            }
        }
    }

    /**
     * Never runs with a session. Otherwise the overlay fades in one second later if
     * shouldShowTutorial() is true.
     */
    public void showHelpDelayed() {
        if (hasSession()) {
            return;
        }

        if (shouldShowTutorial()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelp();
                }
            }, 1000);
        }
    }

    /**
     * onCreateView has run by this point, so the views exist, and a session's shots are loaded
     * once here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (hasSession()) {
            loadShots(currentSession());
        }
    }

    /**
     * With 4 shots, an index of 4 or -1 is logged and dropped. An index of 2 sends the third shot
     * to shotListener, if one is set.
     */
    @Override
    public void onTriggerSelected(int shotIndex) {
        ArrayList<Shot> shots = currentSession().getShots();
        if (shotIndex >= shots.size() || shotIndex == -1) {
            Logger.logDebug(tag, "Bad index: " + shotIndex);
            return;
        }

        Shot shot = shots.get(shotIndex);

        DataController dc = DataController.getInstance();
        if (dc.shotListener != null) {
            dc.shotListener.onShot(shot);
        }
    }

    /**
     * Rebuilds both views from the current session: it clears them, appends each shot again, shows
     * the newest shot's problem and redraws. It does nothing until both views exist.
     */
    @Override
    public void onRefresh() {
        if (triggerAxis != null && triggerView != null) {
            triggerAxis.reset();
            triggerView.clearShots();

            ArrayList<Shot> shots = currentSession().getShots();
            for (Shot shot : shots) {
                triggerView.shots.add(shot);
                triggerAxis.shots.add(shot);
            }

            if (shots.size() > 0) {
                updateShotView(shots.get(shots.size() - 1));
            }


            triggerAxis.invalidate();
            triggerView.invalidate();

            DataController dc = DataController.getInstance();

            // The summary replaces the newest shot's problem either when isSessionMissing() is
            // true, DataController is not recording and there are shots, or when hasSession() is
            // true. While recording, the labels keep the problem set by updateShotView.
            if ((isSessionMissing() && !dc.recording) && currentSession().getShotCount() > 0) {
                updateSessionView(currentSession());
            } else if (hasSession()) {
                updateSessionView(currentSession());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.inflateLayout(R.layout.fragment_shot_trigger, inflater, container, savedInstanceState);

        // The root and the chart use software layers, so their drawing does not go through
        // hardware acceleration.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        triggerView = view.findViewById(R.id.triggerView);
        triggerAxis = view.findViewById(R.id.triggerAxisView);

        scrollView = view.findViewById(R.id.scrollView);

        helpOverlay = view.findViewById(R.id.trigger_help);

        ThemeColors.setPopupBackground(helpOverlay);

        gotItButton = view.findViewById(R.id.got_it);

        triggerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // This is the first scroll check; it is repeated whenever the content changes.
        updateScrollEnabled();

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHelp();

                // Only while the tutorial is active is the dismissal recorded and the swipe hint
                // faded in.
                if (shouldShowTutorial()) {
                    dismissed = true;
                    fadeInSwipe();
                }
            }
        });

        view.findViewById(R.id.button_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        return view;
    }

    /**
     * Empties both views on the UI thread after the base reset, then rechecks whether scrolling is
     * needed.
     */
    @Override
    public void onSessionReset() {
        super.onSessionReset();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (triggerView != null) {
                    triggerView.clearShots();
                }
                if (triggerAxis != null) {
                    triggerAxis.reset();
                }

                updateScrollEnabled();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (triggerView != null) {
            // Clears the listener set in onResume, so trigger selections are no longer forwarded after
            // onPause.
            triggerView.listener = null;
        }
    }
}
