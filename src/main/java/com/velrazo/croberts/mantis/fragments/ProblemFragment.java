/*
 * Base fragment that shows a diagnosed shooting problem as a primary text and a secondary likely
 * cause, either for a fixed session given through setSession or for the live session held by the
 * DataController singleton. The session field picks the mode: when it is null, the fragment
 * listens to DataController between onResume and onPause and updates on shot and session events;
 * when it is set, those callbacks return early and the views are filled once through refreshDate
 * in onActivityCreated. Subclasses inflate their views through inflateLayout and implement
 * onShotChanged, which onRefresh replays for every shot. setSession must be called before
 * inflateLayout and onActivityCreated for the saved-session layout and display to apply.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.DescriptionActivity;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.ShotFault;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public abstract class ProblemFragment extends Fragment implements
        DataController.SessionListener, View.OnClickListener {

    protected TextView dateView;
    protected TextView primaryProblemView;
    protected TextView secondaryProblemView;
    protected TextView possibleCausesView;

    /**
     * Null means the fragment follows the live DataController session; non-null means a fixed
     * session is shown.
     */
    private Session session;
    /**
     * While this is non-null, showProblem, showShot, onSessionStarted and onSessionReset leave the
     * problem views untouched.
     */
    protected TextView placeholderView;
    protected View swipeView;

    /**
     * Once true, shouldShowTutorial returns false.
     */
    protected boolean dismissed = false;

    /**
     * In the intro course at stage 4, tapping a problem with a drill 0 session of exactly five
     * shots advances the stage before the tap is handled. refreshDate highlights these views with
     * a throb under the same condition.
     */
    private void onProblemClicked(View view) {
        if (hasSession() && ChallengeManager.currentCourse().isIntro()
                && ChallengeManager.getStage() == 4) {
            if (session.drillId == 0 && session.getShotCount() == 5) {
                ChallengeManager.advanceStage();
            }
        }

        TextView textView = (TextView) view;
        String cause = textView.getText().toString();

        // Praise texts open nothing; any other text is treated as a problem name and passed to the
        // description screen.
        if (cause.equals(getString(R.string.GREAT_SHOT))) {

        } else if (cause.equals(getString(R.string.GOOD_SHOT))) {

        } else if (cause.equals(getString(R.string.GREAT_SHOOTING))) {

        } else {
            Intent i = new Intent(getActivity(), DescriptionActivity.class);
            i.putExtra("problem", cause);
            getActivity().startActivity(i);
        }
    }

    /**
     * Falls back to the live session whenever no fixed session was set.
     */
    protected Session currentSession() {
        if (isSessionMissing())
            return DataController.getInstance().session;

        return session;
    }

    public void hideSwipe() {
        if (swipeView != null)
            swipeView.setVisibility(View.GONE);
    }

    /**
     * Shows the session summary as the primary text and ShotFault.nextFault of it as the secondary
     * text, then applies score rules. For example, an average of 92 shows GREAT_SHOOTING with the
     * causes label and secondary text hidden, while an average of 96 keeps the summary text but
     * hides the causes label. A session being deleted hides all three views.
     */
    public void showProblem(Session newSession) {

        String firstCause = newSession.getSummary();
        String secondCause = ShotFault.nextFault(getContext(), firstCause);

        // A placeholder or a layout without problem views skips every update here.
        if (primaryProblemView != null && placeholderView == null) {
            primaryProblemView.setText(firstCause);
            primaryProblemView.setVisibility(View.VISIBLE);
            possibleCausesView.setVisibility(View.VISIBLE);

            if (secondaryProblemView != null) {
                // No follow-up fault means the secondary text stays hidden but keeps its space in
                // the layout.
                if (secondCause == null) {
                    secondaryProblemView.setVisibility(View.INVISIBLE);
                } else {
                    secondaryProblemView.setText(secondCause);
                    secondaryProblemView.setVisibility(View.VISIBLE);
                }
            }

            if (newSession.averageScore >= 90) {
                possibleCausesView.setVisibility(View.INVISIBLE);
            }

            if (newSession.averageScore >= 90
                    && newSession.averageScore < 95) {
                primaryProblemView.setText(R.string.GREAT_SHOOTING);
                secondaryProblemView.setVisibility(View.INVISIBLE);
            }

            if (newSession.deleting) {
                possibleCausesView.setVisibility(View.INVISIBLE);
                primaryProblemView.setVisibility(View.INVISIBLE);
                secondaryProblemView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only used in live mode; a fixed session shows its summary instead of single shots.
     */
    protected void showShot(Shot shot) {
        if (hasSession())
            return;

        if (primaryProblemView != null && placeholderView == null) {
            String problemString = null;
            String causeString = null;

            primaryProblemView.setVisibility(View.VISIBLE);
            secondaryProblemView.setVisibility(View.INVISIBLE);

            // A score of 90 or more shows GOOD_SHOT with no cause, unless the shot's own text is
            // already GREAT_SHOT. For example, a score of 93 with any other text becomes
            // GOOD_SHOT. A score of 93 with GREAT_SHOT keeps that text, and ShotFault.nextFault of
            // it becomes the cause.
            if (shot.score >= 90
                    && !shot.problemString
                    .equals(getString(R.string.GREAT_SHOT))) {
                problemString = getString(R.string.GOOD_SHOT);
            } else {
                problemString = shot.problemString;
                causeString = ShotFault.nextFault(getContext(),
                        shot.problemString);
            }

            if (shot.score >= 90)
                possibleCausesView.setVisibility(View.INVISIBLE);
            else
                possibleCausesView.setVisibility(View.VISIBLE);

            if (problemString != null)
                primaryProblemView.setText(problemString);

            // Without a cause, the secondary text stays invisible from the reset above.
            if (causeString != null) {
                secondaryProblemView.setText(causeString);
                secondaryProblemView.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean hasSession() {
        return session != null;
    }

    public boolean isSessionMissing() {
        return session == null;
    }

    /**
     * Subclasses call this from their view creation. Each lookup may return null for layouts that
     * lack the view, and later code checks primaryProblemView, swipeView and placeholderView
     * before use. The secondary text is wired for clicks whenever the primary one exists.
     */
    public View inflateLayout(int layoutId, LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);

        primaryProblemView = (TextView) view.findViewById(R.id.problemBtn);
        secondaryProblemView = (TextView) view.findViewById(R.id.problemBtn2);
        possibleCausesView = (TextView) view
                .findViewById(R.id.possibleCauses);

        dateView = (TextView) view.findViewById(R.id.dateView);

        swipeView = view.findViewById(R.id.swipe);
        if (swipeView != null)
            ThemeColors.setPopupBackground(swipeView);

        TextView swipeButton = (TextView) view.findViewById(R.id.swipeBtn);
        if (swipeButton != null)
            swipeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSwipe();
                }
            });

        if (primaryProblemView != null) {
            primaryProblemView.setOnClickListener(this);
            secondaryProblemView.setOnClickListener(this);
        }

        // In fixed-session mode the button filler is removed and the space filler shown, which
        // depends on setSession having been called before this.
        if (hasSession()) {
            View buttonFiller = view.findViewById(R.id.button_filler);
            View spaceFiller = view.findViewById(R.id.space_filler);
            if (buttonFiller != null)
                buttonFiller.setVisibility(View.GONE);
            if (spaceFiller != null)
                spaceFiller.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Both problem texts go to the same handler, which reads the tapped view's text.
        switch (v.getId()) {
            case R.id.problemBtn:
                onProblemClicked(v);
                break;
            case R.id.problemBtn2:
                onProblemClicked(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause().
        DataController.getInstance().listeners.add(this);
        // Events sent while paused were missed because the listener was removed, so the views are
        // rebuilt from the current state.
        onRefresh();
    }

    public void setSession(Session session) {
        this.session = session;
    }

    protected abstract void onShotChanged(Shot currentShot,
                                          boolean persuade);

    /**
     * Clears the views, then marks a live recording as started and replays every shot of the
     * current session through onShotChanged. Only the last shot is passed with true; for three
     * shots the flags are false, false, true. A live session that has stopped with at least one
     * shot then shows its summary.
     */
    @Override
    public void onRefresh() {
        onSessionReset();

        DataController dataController = DataController.getInstance();
        // This local shadows the field and resolves to the live session in live mode.
        Session session = currentSession();

        if (isSessionMissing() && dataController.recording) {
            onSessionStarted();
        }

        ArrayList<Shot> shots = session.getShots();
        for (int i = 0; i < shots.size(); i++) {
            Shot t = shots.get(i);
            if (i == session.getShots().size() - 1) {
                onShotChanged(t, true);
            } else
                onShotChanged(t, false);
        }

        if (isSessionMissing() && !dataController.recording
                && session.getShotCount() > 0) {
            onSessionStopped();
        }
    }

    /**
     * Hides the problem views in live mode, but only if recording is off when the posted runnable
     * runs on the UI thread.
     */
    @Override
    public void onSessionReset() {
        if (hasSession())
            return;

        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placeholderView == null && primaryProblemView != null
                        && !DataController.getInstance().recording) {
                    primaryProblemView.setVisibility(View.INVISIBLE);
                    secondaryProblemView.setVisibility(View.INVISIBLE);

                    possibleCausesView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Hides the problem texts while a live recording starts, so stale results are not shown during
     * new shots.
     */
    @Override
    public void onSessionStarted() {
        if (hasSession())
            return;

        if (getActivity() == null)
            return;

        if (primaryProblemView != null && placeholderView == null) {

            primaryProblemView.setVisibility(View.INVISIBLE);
            secondaryProblemView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fixed session never gets live events, so its date and problem are filled once here.
        if (hasSession()) {
            refreshDate();
        }
    }

    /**
     * A stopped live session with shots shows its summary; an empty one clears the views.
     */
    @Override
    public void onSessionStopped() {
        if (hasSession())
            return;

        if (getActivity() == null)
            return;

        if (currentSession().getShotCount() > 0)
            showProblem(currentSession());
        else
            onSessionReset();
    }

    /**
     * Formats the session time into the date view; any exception while formatting is swallowed and
     * leaves the date text as it was. It then shows the problem and, in the intro course at stage
     * 4, throbs both problem texts for a drill 0 session of exactly five shots, and otherwise
     * cancels and clears any running animation on them.
     */
    private void refreshDate() {
        if (dateView != null) {
            try {
                dateView.setText(Utilities.dateTimeFormat.format(session.timeStamp));
            } catch (Exception ignored) {
            }
        }

        if (primaryProblemView != null && placeholderView == null) {
            showProblem(session);
            if (ChallengeManager.currentCourse().isIntro()
                    && ChallengeManager.getStage() == 4) {
                if (session.drillId == 0 && session.getShotCount() == 5) {
                    Animation throb = AnimationUtils.loadAnimation(getContext(), R.anim.throb);
                    primaryProblemView.startAnimation(throb);
                    secondaryProblemView.startAnimation(throb);
                } else {
                    if (primaryProblemView.getAnimation() != null)
                        primaryProblemView.getAnimation().cancel();
                    primaryProblemView.setAnimation(null);
                    if (secondaryProblemView.getAnimation() != null)
                        secondaryProblemView.getAnimation().cancel();
                    secondaryProblemView.setAnimation(null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the listener registration made in onResume, so a paused fragment gets no session
        // events.
        DataController.getInstance().listeners.remove(this);
    }

    @Override
    public void onShotUpdate(Shot shot) {
        // Live shot updates are passed on as the latest shot.
        if (hasSession())
            return;

        onShotChanged(shot, true);
    }

    /**
     * The tutorial applies only in live mode, in the active intro course at stage 1 or 2, for
     * drill 0 with exactly five shots, and only until it is dismissed.
     */
    protected boolean shouldShowTutorial() {
        if (hasSession())
            return false;

        DataController dataController = DataController.getInstance();
        return ChallengeManager.isActive()
                && ChallengeManager.currentCourse().isIntro()
                && ChallengeManager.getStage() != 0
                && ChallengeManager.getStage() < 3
                && dataController.drill != null
                && dataController.drill.id == 0
                && dataController.session.getShotCount() == 5
                && !dismissed;
    }

    /**
     * After a 1200 ms delay on the calling thread's looper, makes the swipe view visible and fades
     * it in from alpha 0 to 1 over 500 ms. The null check is repeated inside the delayed runnable.
     */
    protected void fadeInSwipe() {
        if (swipeView == null)
            return;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeView == null)
                    return;

                swipeView.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeView.setVisibility(View.VISIBLE);
                        swipeView.setAlpha(1f);
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                        fadeIn.setDuration(500);
                        swipeView.startAnimation(fadeIn);
                    }
                });
            }
        }, 1200);
    }

}
