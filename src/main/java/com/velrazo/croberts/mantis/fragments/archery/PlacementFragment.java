/*
 * Lets the user view and place the selected shot on the target: an ArcheryPlacementView draws the
 * target and shots while an ArcheryCoordinateView turns finger input into positions reported back
 * through the CoordinateListener callbacks. When unlocked and the controller's modified flag is
 * false, dragging moves the selected shot and releasing saves its landing point through
 * ArcheryController.finishRound, then the score labels are refreshed. onResume installs the
 * target, the listener and the lock state, and onPause removes the listener, so input is only
 * handled while resumed. The coordinate view is sized from the placement view's target after first
 * layout.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.customviews.archery.ArcheryCoordinateView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryExplainPlacementDialog;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryPlacementView;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class PlacementFragment extends ArcheryBaseFragment implements View.OnClickListener, ArcheryExplainPlacementDialog.OnDoneListener, ArcheryCoordinateView.CoordinateListener {
    private String logTag = "ArcheryPlacementFragment";
    private ArcheryPlacementView placementView;
    private ArcheryCoordinateView coordinateView;
    private TextView shotLabel;
    private TextView scoreLabel;
    private ImageView lockButton;
    /**
     * When true, finger movement can still select rings but never moves or saves a shot; onResume
     * overwrites this from the session state.
     */
    private boolean locked = false;
    private ArcheryExplainPlacementDialog helpController;

    private void openHelp() {
        if(getActivity() != null && helpController == null) {
            helpController = new ArcheryExplainPlacementDialog(this);
            helpController.show(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_placement, container, false);
        placementView = view.findViewById(R.id.view_placement);
        coordinateView = view.findViewById(R.id.view_coordinate);
        shotLabel = view.findViewById(R.id.label_shot);
        scoreLabel = view.findViewById(R.id.label_score);
        lockButton = view.findViewById(R.id.button_lock);
        view.findViewById(R.id.button_help).setOnClickListener(this);

        lockButton.setOnClickListener(this);

        placementView.insetFrame = true;

        // Sizes are only known after layout, so setup waits for the first global layout and the
        // listener removes itself so it runs once.
        ViewTreeObserver observer = coordinateView.getViewTreeObserver();
        if(observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    coordinateView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Order matters: the coordinate view is configured from the target first, and
                    // its resulting zoom margin is then applied to the placement view.
                    coordinateView.set(placementView.getTarget());
                    placementView.setZoomMargin(coordinateView.getResolutionZoomMargin());
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_lock: {
                toggleLock();
            } break;
            case R.id.button_help: {
                openHelp();
            } break;
        }
    }

    private void toggleLock() {
        locked = !locked;
        // Clears the red warning that onPositionChanged shows when dragging while locked.
        lockButton.setBackgroundColor(Color.TRANSPARENT);
        if(!locked) {
            lockButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.unlock_24_white));
        } else {
            lockButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.lock_24_white));
        }

        coordinateView.hideFinger = locked;
    }

    @Override
    public void onResume() {
        super.onResume();
        placementView.setTarget(ArcheryController.getInstance().getTarget());

        coordinateView.listener = this;
        // A new session starts unlocked; an existing one starts locked, so drags don't move its
        // placed shots until the user unlocks.
        if(ArcheryController.getInstance().isNewSession) {
            locked = false;
            lockButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.unlock_24_white));
        } else {
            locked = true;
            lockButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.lock_24_white));
        }

        coordinateView.hideFinger = locked;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached while paused so position callbacks stop reaching this fragment; onResume
        // reattaches it.
        coordinateView.listener = null;
    }

    @Override
    public void onRoundSelected(ArcheryShotAnalyzer shot, boolean clear) {
        updateScore(shot);
        if(placementView != null) {
            placementView.setShot(shot);
            // Only re-zooms when the view is already zoomed, that is when zoomOffset is set.
            if(placementView.zoomOffset != null) {
                placementView.zoomToTarget();
            }
            // A null shot clears the drawn shots; otherwise the whole session list is shown, and
            // computePositions then lays out whatever was set.
            if(shot == null) {
                placementView.setShots(null);
            } else {
                placementView.setShots(ArcheryController.getInstance().getSession().getShots());
            }
            placementView.computePositions();
        }
    }

    @Override
    public void onSessionReset() {
        onRoundSelected(null, false);
    }

    @Override
    public void onRoundCleared() {

    }

    public void updateScore(ArcheryShotAnalyzer shot) {
        // With no shot the labels fall back to the plain shot title and an empty score.
        if(shot == null) {
            Logger.logDebug(logTag, "SHOT IS Null cannot update score");
            shotLabel.setText(R.string.shot);
            scoreLabel.setText("");
        } else {
            Logger.logDebug(logTag, "SHOT update score");
            int index = ArcheryController.getInstance().getSelectedIndex();

            String scoreString = getString(R.string.score);
            // Converts the zero-based selection to a one-based number, so index 0 shows "#1"
            // before the score text.
            index = index + 1;
            shotLabel.setText("#" + index + " " + scoreString);
            Logger.logDebug(logTag,"SHOT update score " + index + " " + shot.extras.optInt("target_score"));
            // Shots with target marks show "X" instead of the numeric target_score.
            if(shot.hasTargetMarks()) {
                scoreLabel.setText("X");
            } else {
                scoreLabel.setText(shot.extras.optInt("target_score") + "");
            }

        }
        Logger.logDebug(logTag, "update score done!");
    }

    @Override
    public void onPositionChanged(Point2 position) {
        // Turns the lock button red while the user scrolls with the lock on, warning that the drag
        // won't move the shot.
        if(coordinateView.isScrolling && locked) {
            lockButton.setBackgroundColor(getResources().getColor(R.color.heat_red));
        } else {
            lockButton.setBackgroundColor(Color.TRANSPARENT);
        }
        // Ring selection by position only applies when the target has rings and the view is not
        // zoomed.
        if(placementView.getTarget().rings.size() > 0
                && placementView.zoomOffset == null) {
            placementView.selectTargetAt(position, true);
        }

        // Edits happen only when unlocked and the controller's modified flag is false.
        if(!ArcheryController.getInstance().modified && !locked) {
            Point2 finger = coordinateView.getFinger();
            // While scrolling the drag is updated live; once scrolling stops, the selected shot's
            // landing point, if any, is saved and both views' drag state is reset.
            if(coordinateView.isScrolling) {
                placementView.scoringFrame = coordinateView.frameSize;
                placementView.updateDrag(finger, coordinateView.getCenter());
            } else {
                ArcheryShotAnalyzer shot = placementView.getSelected();
                if(shot != null) {
                    Point2 pos = shot.getLandPoint();
                    if(pos != null) {
                        Logger.logDebug(logTag,"Saving... " + pos);
                        ArcheryController.getInstance().finishRound(pos);
                    }
                }
                placementView.updateDrag(finger, null);
                coordinateView.resetDrag();
            }

            // Reads the round back from the controller so the labels reflect what was just moved
            // or saved.
            updateScore(ArcheryController.getInstance().getSelectedRound());
        }
    }

    @Override
    public void onFingerDragged(Point2 position) {
        // A finger drag clears any lock warning and updates the ring selection at the finger
        // position.
        lockButton.setBackgroundColor(Color.TRANSPARENT);
        placementView.selectTargetAt(position, false);
    }

    @Override
    public void onDone() {
        // Clearing the reference lets the next help tap open a fresh dialog.
        helpController = null;
    }

    @Override
    public void onRefresh() {
        // Reuses the selection path with the controller's current round, redrawing shot, shots and
        // score.
        onRoundSelected(ArcheryController.getInstance().getSelectedRound(), false);
    }
}
