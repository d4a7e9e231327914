/*
 * Lets the user drag an arrow's landing spot on a target face and zoom into one of its
 * sub-targets. updateDrag converts a touch point and, while a shot is selected, scores it into
 * that shot's extras through recordShot. It then calls computePositions, which picks the zoom
 * scale, reloads the shots into the target when the scale switches between 1 and zoomed, and
 * invalidates the view. onDraw centers the canvas, shifted by the drag and zoom offsets, and
 * projects each saved land point through the session. It then feeds the shot groups, draws the
 * markers and ends with the crosshair. selectTargetAt and zoomToTarget set zoomOffset to a
 * sub-target's center; most methods read target, so setTarget must come first.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.archery.PointScaler;
import com.velrazo.croberts.mantis.archery.ScoreResult;
import com.velrazo.croberts.mantis.archery.TargetFace;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

import org.json.JSONException;

public class ArcheryPlacementView extends TargetView {

    private String TAG = "ArcheryPlacementView";
    /**
     * Offset of the zoomed sub-target's center from the frame center. onDraw and updateDrag
     * multiply it by scale when they apply it. Null means the view is not zoomed.
     */
    public Point2 zoomOffset = null;
    public Point2 dragPoint = null;
    /**
     * While this is null, recordShot returns without scoring and getZoomScaler returns 1.
     */
    public FrameSize scoringFrame = null;

    private ArrayList <Shot> shots = new ArrayList<>();
    private ArcheryShotAnalyzer selectedShot;

    private TargetFace target;

    public ArcheryPlacementView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

	/**
	 * Scores the point against the whole target, then writes the index, distance, land point,
	 * X-ring flag and score into the shot's extras. Each group of puts has its own try, so a JSON
	 * failure in one group still lets the later groups be written.
	 */
	private void recordShot(ArcheryShotAnalyzer shot, Point2 point) {
		if (scoringFrame == null) {return;}

		FrameSize frame = target.getScaledSize(getTargetFrameSize());
		PointScaler scaler = new PointScaler();
		scaler.dimD = target.size.width;
		scaler.dimC = target.size.height;
		scaler.dimB = frame.width;
		scaler.dimA = frame.height;

		Point2 converted = point;
		if (target.stretched) {
			// For a stretched target, the scoring point is shifted by half the view's width and
			// height. The stored land point is instead rescaled from the unshifted point further
			// down.
			converted = new Point2(point.x + (width / 2f), point.y + (height / 2f));
			FrameSize normalTarget = target.size;	// This has the original aspect ratio, before it was stretched
		}

		Point2 normalPoint = scaler.scale (converted);
		// The maximum score follows the session's distance and is set before score() runs.
		target.setMaxScore(ArcheryController.getInstance().getSession().getDistance());
		ScoreResult result = target.score (normalPoint, target.size, null);
		try {
			if (result.index >= 0) {
				shot.extras.put ("target_index", result.index);
			} else {
				shot.extras.remove("target_index");
			}
		} catch (JSONException e) {
			Logger.logError(TAG, e+"", e);
		}
		try {
			if (!Float.isNaN(result.distance)) {
				shot.extras.put ("distance_from_center", result.distance);
			} else {
				shot.extras.remove("distance_from_center");
			}
		} catch (JSONException e) {
			Logger.logError(TAG, e+"", e);
		}

		Logger.logDebug(TAG, "Saving canvas " + converted + " in " + frame);

		if (target.stretched) {
			normalPoint = scaler.scale (point);
		}

		Logger.logDebug(TAG, "Saving normal " + normalPoint + " in " + target.size + "\n\n");
		try {
			shot.extras.put ("land_point_x", normalPoint.x);
			shot.extras.put ("land_point_y", normalPoint.y);
			shot.extras.put ("target_X", result.xRing);
			shot.extras.put ("target_score", result.score);
		} catch (JSONException e) {
			Logger.logError(TAG, e + "", e);
		}
	}

    @Override
    protected void initViews() {
        super.initViews();
		applyScale = false;
    }


	public ArcheryShotAnalyzer getSelected() {
		return selectedShot;
	}

	public TargetFace getTarget() { return target; }

	/**
	 * Returns half the ratio of the scaled frame width to the scoring frame width; an 800 px frame
	 * against a 200 px scoring frame gives 2.
	 */
	public float getZoomScaler() {
		if (scoringFrame == null) {return 1f;}
		//1.) Get scaling
		FrameSize frame = target.getScaledSize(getTargetFrameSize());
		float scaler = frame.width / scoringFrame.width / 2f;
		Logger.logDebug(TAG, "frame: " + frame.toString() + " scoring_frame: " + scoringFrame.toString() + " scaler: " + scaler);
		return scaler;
	}

	@Override
	public void computePositions() {
		boolean shouldRefreshShots;
		// With no touch and no zoom, scale is forced to 1, and the shots only need reloading if
		// the scale was something else.
		if (dragPoint == null && zoomOffset == null) {
			shouldRefreshShots = scale != 1;
			scale = 1;

		} else {

			// Moving from scale 1 into a touch or zoom needs the shots reloaded at the new scale.
			shouldRefreshShots = scale == 1;

			//Determine scale

			if (target.subTargets.size() == 0) {
				scale = 2;
			} else {

				float targetFrameSize = getTargetFrameSize();
				FrameSize targetFrame = target.getScaledSize(targetFrameSize);
				TargetFace firstTarget = target.subTargets.get(0);
				// Fits the first sub-target's size, multiplied by 1.15 for a plain zoom or by 0.65
				// while dragging. Example: frame size 1000, a 1000x1000 scaled frame, parent size
				// 3 and sub-target size 1 give 1150/3 ≈ 383 and a scale of about 2.6 when zooming.
				// Dragging gives 650/3 ≈ 217 and a scale of about 4.6.
				float targetScaler = dragPoint == null ? 1.15f : 0.65f;
				float maxTargetWidth = targetFrame.width * firstTarget.size.width * targetScaler;
				float maxTargetHeight = targetFrame.height * firstTarget.size.height * targetScaler;
				float targetWidthScaler = maxTargetWidth / target.size.width;
				float targetHeightScaler = maxTargetHeight / target.size.height;
				float largerOfMaxScalers = Math.max(targetWidthScaler, targetHeightScaler);
				scale = targetFrameSize / largerOfMaxScalers;
			}
		}

		// setShots rebuilds the target's shots from the list, and setShot reassigns the same
		// selection.
		if (shouldRefreshShots) {
			setShots(shots);
			setShot(selectedShot);
		}

		invalidate();
	}

    public void updateDrag(Point2 point, Point2 dragPoint) {
		this.dragPoint = dragPoint;
		// Releasing the touch also drops the zoom, so the released point is recorded with no
		// scroll offset.
		if (dragPoint == null) {
			zoomOffset = null;
			isScrolling = false;
		} else {
			isScrolling = true;
		}
		float zoomScaler = getZoomScaler();
		float recordX = point.x * scale / zoomScaler;
		float recordY = point.y * scale / zoomScaler;

		float scrollOffsetX = 0;
		float scrollOffsetY = 0;

		if (zoomOffset != null) {
			scrollOffsetX = zoomOffset.x * scale;
			scrollOffsetY = zoomOffset.y * scale;
		}
		Point2 modPoint = new Point2(recordX + scrollOffsetX, recordY + scrollOffsetY);

		if (isScrolling) {
			if (selectedShot != null) {
				recordShot(selectedShot, modPoint);
			} else {
				// With nothing selected, the target's shots are rebuilt from the list; every entry
				// must be an ArcheryShotAnalyzer or the cast throws.
				target.clearShots ();
				for (Shot shot : shots) {
					target.addShot ((ArcheryShotAnalyzer) shot);
				}
			}
		}

        computePositions();
    }

	@Override
	protected void onSizeReady() {
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (height == 0 && width == 0) {
            return;
        }

        sizeInitialized = true;
        //plot points
		float targetFrameSize = getTargetFrameSize();
        FrameSize unscaledFrameSize = target.getScaledSize(targetFrameSize);
		float centerX = (float) (width / 2.0);
		float centerY = (float) (height / 2.0);
		// The canvas origin becomes the view center minus the drag point and the scaled zoom
		// offset, so all later coordinates are relative to the target center.
		if (dragPoint != null) {
			centerX -= dragPoint.x;
			centerY -= dragPoint.y;
		}
        if (zoomOffset != null) {
            centerX -= (zoomOffset.x * scale);
            centerY -= (zoomOffset.y * scale);
        }
        Point2 center = new Point2(centerX, centerY);

        canvas.save();
        canvas.translate(center.x, center.y);

		// Shot groups are only fed when the view is not dimmed and not scrolling. When the target
		// has sub-targets, a shot goes to the sub-target named by its target_index and is skipped
		// when that index is negative or absent.
		if (!dimWhenEmpty && !isScrolling) {
			for (int i = 0; i < shots.size(); i++) {
				Shot shot = shots.get(i);
				Point2 unscaledPoint = shot.getLandPoint();
				if (unscaledPoint == null) {continue;}
				Point2 point = ArcheryController.getInstance().getSession().projectPoint (unscaledPoint, unscaledFrameSize.width, unscaledFrameSize.height, target);
				if (target.subTargets.size() > 0) {
					int associatedTargetIndex = shot.extras.optInt ("target_index", -1);
					if (associatedTargetIndex >= 0) {
						TargetFace subTarget = target.subTargets.get (associatedTargetIndex);
						subTarget.shotGroup.addPointKeeping (point, true);
					}
				} else {
					target.shotGroup.addPointKeeping (point, true);
				}
			}
		}

        drawArrowGroup (canvas, target, targetFrameSize, center, false);
		Point2 scaledSelectedPoint = null;
		for (int i = 0; i < shots.size(); i++) {
			Shot shot = shots.get(i);
			Point2 unscaledPoint = shot.getLandPoint();
			if (unscaledPoint == null) {continue;}
			Point2 point = ArcheryController.getInstance().getSession().projectPoint (unscaledPoint, unscaledFrameSize.width, unscaledFrameSize.height, target);

			if (shot.equals(selectedShot)) {
				scaledSelectedPoint = point;
			}

			// The selected shot gets the crosshair instead of a marker
			if (!dimWhenEmpty) {
				if (shot.equals(selectedShot)) {
					continue;
				}
			}

			// Dimmed mode draws every shot, the selected one included, as a 2 dp violet dot, and
			// then returns before the crosshair.
			if (dimWhenEmpty) {
				paint.setAlpha(255);
				paint.setColor (getResources().getColor(R.color.violet));
				paint.setStyle(Paint.Style.FILL);
				int radius = Utilities.dpToPxInt(2);
				canvas.drawCircle (point.x, point.y, radius, paint);
			} else {
				paint.setColor (getResources().getColor(R.color.mantisGray));
				paint.setAlpha(153);
				paint.setStyle(Paint.Style.FILL);
				int radius = Utilities.dpToPxInt(8);
				canvas.drawCircle (point.x, point.y, radius, paint);

				paint.setStrokeWidth (Utilities.dpToPx(1));
				paint.setColor (getResources().getColor(R.color.white35));
				paint.setStyle(Paint.Style.STROKE);
				int largeRadius = Utilities.dpToPxInt(8);
				canvas.drawCircle (point.x, point.y, largeRadius, paint);

				// The label is the shot's 1-based list position, sized to the marker radius, drawn
				// at full alpha and hidden while scrolling.
				if (!isScrolling) {
                    paint.setAlpha(255);
                    paint.setTextSize(radius);
					float offset = Utilities.dpToPxInt(2);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText("" + (i + 1), point.x - offset, point.y + offset, paint);
                }
			}
		}

        if (dimWhenEmpty) {
            return;
        }

        //a 'touch' is active if dragPoint != null
        if (dragPoint != null) {
            return;
        }

        // A selected shot with no land point gets the crosshair 20 dp in from the frame's top-left
        // corner, since coordinates here are relative to the target center.
        if (selectedShot != null && scaledSelectedPoint == null) {
			//Selected shot isn't drawn, so put the crosshair near the frame's corner
			float edgeOffset = Utilities.dpToPx(20);
			scaledSelectedPoint = new Point2(-(targetFrameSize / 2.0f) + edgeOffset, -(targetFrameSize / 2.0f) + edgeOffset);
        }

        if (scaledSelectedPoint != null) {
            drawCrosshair(canvas, scaledSelectedPoint);
        }
    }

	/**
	 * Needs sub-targets and a selected shot whose target_index is 0 or more. Every sub-target is
	 * deselected before the index check, so an early return there leaves none selected.
	 */
	public void zoomToTarget() {
		if (target.subTargets.size() == 0) {return;}

		if (selectedShot == null) {return;}

		for (TargetFace face : target.subTargets) {
			face.selected = false;
		}

		//1.) Get scaling
		int selectedTargetIndex = selectedShot.extras.optInt("target_index", -1);
		if (selectedTargetIndex < 0) {
			return;
		}

		// The frame size is taken at the unzoomed scale, because onDraw and updateDrag multiply
		// zoomOffset by scale.
		FrameSize frame = target.getScaledSize(getTargetFrameSize() / scale);

		TargetFace selectedTarget = target.subTargets.get (selectedTargetIndex);
		if (selectedTarget.selectable) {
			selectedTarget.selected = true;
		}
		float canvasOffsetX = selectedTarget.offset.x * frame.width;
		float canvasOffsetY = selectedTarget.offset.y * frame.height;
		float subWidth = (selectedTarget.size.width * frame.width) / target.size.width;
		/*
		Drawing is done at 0,0 with origin in the middle, so translate the offset appropriately
		offset is 0-1 with 1 representing the size of the parent target
		 */
		float centerOffsetX = -(frame.width / 2) + ((subWidth / 2));
		float centerOffsetY = -(frame.height / 2) + ((frame.height * selectedTarget.size.height / target.size.height / 2));

		// Example: frame width 600, parent width 3, sub-target width 1 and offset.x 2 give 400
		// plus (-300 + 100), so zoomOffset.x is 200, which is the sub-target's center relative to
		// the frame center.
		canvasOffsetX = (canvasOffsetX / target.size.width) + centerOffsetX;
		canvasOffsetY = (canvasOffsetY / target.size.height) + centerOffsetY;
		zoomOffset = new Point2 (canvasOffsetX, canvasOffsetY);

		Logger.logDebug (TAG, "Assign zoom at " + zoomOffset);
	}

	/**
	 * A tap while zoomed only unzooms. Otherwise the touch is taken relative to the view center,
	 * scaled from view units to target units and scored against each sub-target. The first
	 * sub-target with a positive score is selected and zoomed to. A miss leaves every sub-target
	 * deselected and no zoom.
	 */
	public void selectTargetAt (Point2 touchPoint, boolean keepScrollState) {
		if (!keepScrollState) {
			isScrolling = false;
			dragPoint = null;
		}

		if (target.subTargets.size() == 0) return;

		//Undo the zoomOffset
		if (zoomOffset != null) {
			zoomOffset = null;
			computePositions();
			return;
		}

		FrameSize frame = target.getScaledSize(getTargetFrameSize());

		float newOriginX = width / 2.0f;
		float newOriginY = height / 2.0f;
		Point2 newOrigin = new Point2 (newOriginX, newOriginY);

		//Convert to be relative to the middle
		Point2 newTouchPoint = new Point2 (touchPoint.x - newOrigin.x, touchPoint.y - newOrigin.y);
		PointScaler scaler = new PointScaler();
		scaler.dimA = height;
		scaler.dimB = width;
		scaler.dimC = target.size.height;
		scaler.dimD = target.size.width;
		Point2 scaledTouchPoint = scaler.scale (newTouchPoint);

		for (TargetFace face : target.subTargets)  {
			face.selected = false;
		}

		for (TargetFace face : target.subTargets) {
			ScoreResult result = face.score (scaledTouchPoint, face.size, target.size);
			if (result.score <= 0) {
                continue;
			}

			float canvasOffsetX = face.offset.x * frame.width;
			float canvasOffsetY = face.offset.y * frame.height;
			float subWidth = (face.size.width * frame.width) / target.size.width;
			/* Drawing is done at 0,0 with origin in the middle, so translate the offset appropriately
				offset is 0-1 with 1 representing the size of the parent target
			 */
			float centerOffsetX = -(frame.width / 2) + ((subWidth / 2));
			float centerOffsetY = -(frame.height / 2) + ((frame.height * face.size.height / target.size.height / 2));
			canvasOffsetX = (canvasOffsetX / target.size.width) + centerOffsetX;
			canvasOffsetY = (canvasOffsetY / target.size.height) + centerOffsetY;
			Point2 canvasOffset = new Point2(canvasOffsetX, canvasOffsetY);

			face.selected = true;
			zoomOffset = canvasOffset;
			break;
		}
		computePositions();
	}

	public void setShot(ArcheryShotAnalyzer shot) {
        selectedShot = shot;
	}

	/**
	 * Stores the given list itself, with null replaced by an empty list. When a target is set,
	 * only shots that have a land point are loaded into it.
	 */
	public void setShots(ArrayList<Shot> shots) {
		if (shots == null) {
			shots = new ArrayList<>();
		}
		this.shots = shots;
		if (target == null) {
			return;
		}
		target.clearShots ();
		for (Shot shot : shots) {
			if (shot.getLandPoint() == null) {continue;}
			target.addShot ((ArcheryShotAnalyzer)shot);
		}
    }

	public void setTarget(TargetFace target) {
        // Placement mode is switched on for the face before it is stored.
        target.placementMode = true;
		this.target = target;
    }

}
