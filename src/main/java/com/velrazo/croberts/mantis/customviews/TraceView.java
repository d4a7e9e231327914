/*
 * Draws one shot's aim trace, built from its pitch and yaw samples, on a zoomable and pannable
 * canvas. computePositions centres the samples on their resting average taken just before the
 * shot. It scales them so the largest deviation fits the smaller side of the view, and stores one
 * pixel point per sample. buildPaths joins those points into hold, trigger and shot paths with
 * Catmull-Rom curves. onDraw strokes the paths over a crosshair. animateStep reveals the trace a
 * few samples per frame through a Handler, sharing frameIndex, stepSize and animating with
 * buildPaths. In pointsOnly mode, one dot per entry in shots is drawn instead.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.customviews.scalable.BaseScalableView;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class TraceView extends BaseScalableView {

	private String tag = "TraceView";

	private Shot shot;
	/**
	 * Records which shot the current points were computed from, so onDraw can recompute when a
	 * different shot has been set.
	 */
	private Shot lastShot;
	private ArrayList<RecoilShot> shots;

	/**
	 * Samples before pullIndex go to holdPath, samples up to shotIndex go to triggerPath, and the
	 * rest go to shotPath.
	 */
	private ColoredPath holdPath;
	private ColoredPath triggerPath;
	private ColoredPath shotPath;

	private boolean pointsOnly = false;

	/**
	 * Deferred recomputation and animation frames use separate handlers, so clearing one handler's
	 * queue leaves the other's callbacks pending.
	 */
	private Handler redrawHandler = new Handler();
	private boolean animating = false;
	/**
	 * Count of samples revealed so far while animating; it is reset to 0 when the animation ends.
	 */
	private int frameIndex = 0;
	private int stepSize;
	private Handler animationHandler = new Handler();

	// Sample range used to compute the resting offset before the shot
	private int startIndex, endIndex;
	// The maximum absolute offset needed to display the entire shot
	private float maxDeviation;

	private float pixelsPerUnit;

	protected float dpScale;

	/**
	 * Pixel position of each pitch/yaw sample, in the same order and count as shot.pitch.
	 */
	private ArrayList<Point2> points = new ArrayList<>();

	long startTimeMillis = 0x0;

	public TraceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeReady() {
		invalidate();
		// Drops any recomputation still queued from an earlier size change before posting a new
		// one that uses the current width and height.
		redrawHandler.removeCallbacksAndMessages(null);
		if (shot == null)
			return;

		redrawHandler.post(new Runnable() {
			@Override
			public void run() {
				computePositions();
			}
		});

	}

	@Override
	protected void initViews() {
		super.initViews();

		dpScale = Utilities.dpToPx(0.5f);
	}

	@Override
	public void computePositions() {
		if (shot == null || shot.pitch == null || shot.pitch.isEmpty()) {
			return;
		}

		// A shotIndex of 0 is treated as unset and defaults to sample 75.
		if (shot.shotIndex == 0) {
			shot.shotIndex = 75;
		}

		ArrayList<Float> y = shot.pitch;
		ArrayList<Float> x = shot.yaw;

		// The resting window runs from 0.2 s to 0.1 s before the shot. For example, shotIndex 75
		// at 400 Hz gives startIndex -5 and endIndex 35.
		startIndex = shot.shotIndex - (int) ((0.2f) * shot.sampleRate);
		endIndex = shot.shotIndex - (int) ((0.1f) * shot.sampleRate);

		lastShot = shot;

		float yOffset = Utilities.averageRange(y, startIndex, endIndex);
		float xOffset = Utilities.averageRange(x, startIndex, endIndex);

		// Floor on the half-range, so a very steady trace is not zoomed in without limit.
		maxDeviation = 0.7f;
		if (prefEnabled)
			maxDeviation = 0.1f;

		// Only samples from the window up to shotIndex set the scale, so motion after the shot
		// does not widen the view.
		for (int i = Math.max(startIndex, 0); i <= shot.shotIndex
				&& i < y.size(); i++) {
			float currentDeviation = x.get(i) - xOffset;
			currentDeviation = Math.abs(currentDeviation);
			float yDeviation = (float) y.get(i) - yOffset;
			// Get absolute value
			yDeviation = Math.abs(yDeviation);

			currentDeviation = Math.max(currentDeviation, yDeviation);
			// Pads each deviation by 10% so the extreme point is not drawn on the edge.
			currentDeviation += currentDeviation * 0.1f;

			maxDeviation = Math.max(currentDeviation, maxDeviation);
		}

		// Add damping constant
		maxDeviation += 0.2;

		// Convert to size on screen
		maxDeviation = maxDeviation / baseScale;

		// Scale to smallest fitting box
		pixelsPerUnit = Math.min(width, height);
		// pixelsPerUnit is pixels per unit, chosen so that ±maxDeviation fits the smaller side. For
		// example, width 800, height 600 and maxDeviation 1.5 give 600 / 3 = 200.
		pixelsPerUnit /= maxDeviation * 2.0f;

		// The rest position maps to the view centre, shifted by the pan offset.
		float screenWidth = width / 2;
		float screenHeight = height / 2;

		points = new ArrayList<>();
		screenHeight += offsetY;
		screenWidth += offsetX;

		BoundingBox bound = new BoundingBox();
		for (int i = 0; i < y.size(); i++) {
			bound.addSample(x.get(i), y.get(i));
			// Pitch is negated because screen y grows downward. For example, pitch 0.5 above rest
			// with pixelsPerUnit 200 and height 600 lands at y = -100 + 300 = 200, above the
			// centre.
			float scaledY = -(y.get(i) - yOffset);

			scaledY = scaledY * pixelsPerUnit + screenHeight;

			float scaledX = (x.get(i) - xOffset);

			scaledX = scaledX * pixelsPerUnit + screenWidth;

			points.add(new Point2((int) scaledX, (int) scaledY));
		}

		bound.isEmpty();

		buildPaths();
	}

	public void drawCursor(Canvas canvas, Point2 cursor, double radius) {
		if (ShooterSettings.getInstance().isLightTheme()) {
			paint.setColor(Color.parseColor("#aaaaaa"));
		} else {
			paint.setColor(Color.parseColor("#666666"));
		}
		paint.setStrokeWidth(2);
		// Draw X lines
		canvas.drawLine(0, cursor.y + offsetY, width, cursor.y + offsetY, paint);
		canvas.drawLine(cursor.x + offsetX, 0, cursor.x + offsetX, height,
				paint);

		if (radius > 0.0) {
			paint.setColor(ContextCompat.getColor(getContext(),
					R.color.mantisRed));
			for (int i = 0; i < 10; i++) {
				// Ten rings shrink from 95/80 to 5/80 of radius while alpha rises, so the smallest
				// rings are the most opaque.
				float radius2 = (95 - 10 * i) / 80.0f * (float) radius;

				if (ShooterSettings.getInstance().isLightTheme()) {
					paint.setAlpha((i + 1) * 115 / 10);
				} else {
					paint.setAlpha((i + 1) * 245 / 10);
				}
				canvas.drawCircle(cursor.x + offsetX, cursor.y + offsetY,
						radius2, paint);
			}
			paint.setAlpha(0xff);

		}
	}

	/**
	 * Builds one point per shot in shots, taken at its shotIndex relative to its resting offset.
	 * It overwrites startIndex, endIndex, lastShot, maxDeviation and pixelsPerUnit. shots must not be
	 * null.
	 */
	public ArrayList<Point2> buildInterpolatedPoints() {
		// Resets the floor on each call, so only the current shots set the scale.
		maxDeviation = 0.7f;

		ArrayList<Point2> points = new ArrayList<Point2>();

		for (Shot shot : shots) {
			if (shot.shotIndex == 0) {
				shot.shotIndex = 75;
			}

			ArrayList<Float> y = shot.pitch;
			ArrayList<Float> x = shot.yaw;

			startIndex = shot.shotIndex - (int) ((0.2f) * shot.sampleRate);
			endIndex = shot.shotIndex - (int) ((0.1f) * shot.sampleRate);

			lastShot = shot;

			// Get average yaw and pitch
			float yOffset = Utilities.averageRange(y, startIndex, endIndex);
			float xOffset = Utilities.averageRange(x, startIndex, endIndex);

			// currentDeviationX holds the negated pitch offset and becomes the point's y, while
			// currentDeviationY holds the yaw offset and becomes x.
			float currentDeviationX = -(y.get(shot.shotIndex) - yOffset);
			float currentDeviationY = x.get(shot.shotIndex) - xOffset;

			float deviation = Math.max(Math.abs(currentDeviationX),
					Math.abs(currentDeviationY));
			deviation += deviation * 0.1f;

			maxDeviation = Math.max(deviation, maxDeviation);

			points.add(new Point2(currentDeviationY, currentDeviationX));
		}

		// Add damping constant
		maxDeviation += 0.2;

		// Convert to size on screen
		maxDeviation = maxDeviation / baseScale;

		// Scale to smallest fitting box
		pixelsPerUnit = Math.min(width, height);
		pixelsPerUnit /= maxDeviation * 2.0f;

		float screenWidth = width / 2;
		float screenHeight = height / 2;

		screenHeight += offsetY;
		screenWidth += offsetX;

		// Converts the unit offsets to pixels in place, using the same centring as
		// computePositions.
		for (Point2 point : points) {
			point.y = (int) (point.y * pixelsPerUnit + screenHeight);

			point.x = (int) (point.x * pixelsPerUnit + screenWidth);
		}

		return points;
	}

	/**
	 * Each call advances frameIndex by stepSize, rebuilds the visible part of the paths and
	 * schedules itself again, until frameIndex passes the sample count.
	 */
	public void animateStep() {

		if (shot == null) {
			invalidate();
			return;
		}

		if (!animating) {
			this.startTimeMillis = System.currentTimeMillis();
		}

		// An unknown sample rate is guessed from length: fewer than 1000 samples means 100 Hz,
		// otherwise 400 Hz.
		if (shot.sampleRate == 0) {
			if (shot.pitch.size() < 1000)
				shot.sampleRate = 100;
			else
				shot.sampleRate = 400;
		}

		// Determine step size. The number of points to be rendered in a single frame
		stepSize = Math.max(shot.sampleRate / 100, 1);

		// Spreads the whole trace over about 5 s. For example, 2000 samples at 400 Hz give
		// stepSize 4 and delay 10; doubling then yields delay 80 and stepSize 32.
		int delay = Math.max(5000 / Math.max(Math.max(shot.pitch.size(), 1) / stepSize, 1), 1);

		// Keep at least 65 ms between frames
		while (delay < 15 + 50) {
			delay *= 2;
			stepSize *= 2;
		}

		this.animating = true;
		frameIndex += stepSize;
		// Past the last sample, the animation stops and the paths are rebuilt in full, because
		// animating is now false.
		if (frameIndex > shot.pitch.size()) {
			Logger.logDebug(tag, frameIndex + " >= " + shot.pitch.size() + " " + stepSize);
			stopAnimation();
			buildPaths();
			invalidate();
			frameIndex = 0;
		} else {
			Logger.logDebug(tag, frameIndex + " < " + shot.pitch.size() + " " + stepSize);
			buildPaths();
			invalidate();

			this.animationHandler.postDelayed(new Runnable() {
				public void run() {
					animateStep();
				}
			}, delay);
		}
	}

	/**
	 * Constructs the hold and trigger paths from the shot
	 */
	public void buildPaths() {

		if (this.points.size() == 0)
			return;

		// Works on a copy padded with a duplicated first and last point, so every segment has
		// neighbours p0 and p3. Padded index i therefore holds sample i-1.
		ArrayList<Point2> points = new ArrayList<Point2>(this.points);

		Point2 startPoint = points.get(0);
		points.add(0, startPoint);
		points.add(points.get(points.size() - 1));

		int start = frameIndex;

		// Start new paths unless an animation is already in progress
		if (!animating || start == stepSize) {
			holdPath = new ColoredPath(R.color.hold_move);
			triggerPath = new ColoredPath(R.color.trigger_move);
			shotPath = new ColoredPath(Color.RED);

			if (!animating)
				start = 1;
			holdPath.addPoint(startPoint);
		}

		Rect screenRect = new Rect(0, 0, width, height);

		// Catmull-Rom spline through the points; the first and last points are
		// duplicated so every segment has neighbours
		int stop = points.size() - 2;
		// While animating, only padded indices frameIndex-1 up to frameIndex+stepSize-2 are added,
		// extending the paths built by earlier frames.
		if (animating) {
			start--;
			stop = start + stepSize;
		}

		for (int i = start; i < stop; i++) {
			// Skips segments whose four control points would fall outside the padded list.
			if (i - 1 < 0 || i - 1 >= points.size() - 2)
				continue;
			if (i + 2 < 0 || i + 2 >= points.size())
				continue;

			Point2 p0 = points.get(i - 1);
			Point2 p1 = points.get(i);
			Point2 p2 = points.get(i + 1);
			Point2 p3 = points.get(i + 2);

			// At the shot sample, p3 is set to p2, so that segment's curve ends with a tangent
			// that ignores the following sample.
			if ((i - 1) == shot.pullIndex) {
				triggerPath.addPoint(p1);
			} else if (i == shot.shotIndex) {
				shotPath.addPoint(p2);
				p3 = p2;
			}

			ColoredPath path = (i - 1) < shot.pullIndex ? holdPath
					: (i - 1) < shot.shotIndex ? triggerPath : shotPath;

			int numOfSegments;
			// Traces longer than 400 points get fewer interpolated steps per segment.
			if (points.size() > 400) {
				numOfSegments = animating ? 2 : 5;
			} else {
				numOfSegments = animating ? 4 : 14;
			}

			float dt = 1.0f / numOfSegments;

			boolean visible = true;
			// Only render this section if any point is on screen
			if (!screenRect.contains((int) p1.x, (int) p1.y)
					&& !screenRect.contains((int) p2.x, (int) p2.y)) {
				visible = false;
			}

			// Off-screen or animating segments only get their end point
			if (!visible || animating) {
				path.addPoint(p2);
				continue;
			}

			// Catmull-Rom coefficients
			float dx = p2.x - p0.x;
			float dy = p2.y - p0.y;
			float cx = 2.0f * p0.x - 5.0f * p1.x + 4.0f * p2.x - p3.x;
			float cy = 2.0f * p0.y - 5.0f * p1.y + 4.0f * p2.y - p3.y;
			float dx2 = 3.0f * p1.x - p0.x - 3.0f * p2.x + p3.x;
			float dy2 = 3.0f * p1.y - p0.y - 3.0f * p2.y + p3.y;

			// t runs from 0 up to, but not including, 1, since the next segment begins at p2.
			for (int j = 0; j < numOfSegments; j++) {
				float tx = j * dt;
				float tt = tx * tx;
				float ttt = tt * tx;

				float x = (float) ((p1.x * 2.0f + (double) dx * tx + (double) cx * tt + (double) dx2 * ttt) * 0.5);

				float y = (float) ((p1.y * 2.0f + (double) dy * tx + (double) cy * tt + (double) dy2 * ttt) * 0.5);
				Point2 p = new Point2(x, y);

				path.appendPoint(p, false);
			}
		}

		// Ends the shot path on the last sample, which the segment loop never reaches as a start
		// point.
		if (!animating) {
            Point2 next = points.get(points.size() - 1);

            shotPath.addPoint(next);
        }

	}

	public void stopAnimation() {
		Logger.logDebug(tag, (System.currentTimeMillis() - startTimeMillis) + " to complete");
		animating = false;
		// Cancels any queued frame, so no further animateStep runs.
		this.animationHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Point2 center = new Point2(width / 2, height / 2);

		// With no shot, only the centre crosshair is drawn. With a shot whose pitch is null or
		// empty, a message is drawn instead.
		if (shot == null || (shot.pitch != null && !shot.pitch.isEmpty())) {
			if (shot == null)
				drawCursor(canvas, center, 0.0);
			else {
				canvas.save();

				// Apply scale
				canvas.scale(scale, scale, width / 2, height / 2);
				// Apply image transformations to the canvas
				canvas.translate(dragDx, dragDy);

				if (pointsOnly) {
					// Rebuilt on every draw, which also resets pixelsPerUnit, the value the cursor
					// rings then use.
					ArrayList<Point2> points = buildInterpolatedPoints();

					drawCursor(canvas, center, pixelsPerUnit);

					paint.setColor(Color.LTGRAY);
					float pointRadius = Math.min(dpScale * 6.0f, width / 20.0f);
					paint.setStrokeWidth(pointRadius);
					for (int i = 0; i < points.size(); i++) {
						Point2 point = points.get(i);
						canvas.drawCircle(point.x, point.y, pointRadius, paint);
					}

				} else {
					if(shot != lastShot){
						computePositions();
					}

					paint.setStyle(Paint.Style.STROKE);
					drawCursor(canvas, center, pixelsPerUnit);
					paint.setStrokeWidth(strokeWidth);
					paint.setColor(getResources().getColor(holdPath.color));
					canvas.drawPath(holdPath.getPath(), paint);

					// Sample dots are left out while scrolling or animating.
					if (!isScrolling && !animating) {
						paint.setStyle(Paint.Style.FILL);

						for (int i = 0; i < holdPath.getPoints().size(); i++) {
							Point2 p = holdPath.getPoints().get(i);
							canvas.drawCircle(p.x, p.y, pointRadius, paint);
						}
					}

					if (ShooterSettings.getInstance().isLightTheme()) {
						paint.setColor(Color.parseColor("#e2bd00"));
					} else {
						paint.setColor(getResources().getColor(
								triggerPath.color));
					}
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawPath(triggerPath.getPath(), paint);
					if (!isScrolling && !animating) {
						paint.setStyle(Paint.Style.FILL);
						for (int i = 0; i < triggerPath.getPoints().size(); i++) {
							Point2 p = triggerPath.getPoints().get(i);
							canvas.drawCircle(p.x, p.y, pointRadius, paint);
						}
					}

					paint.setColor(shotPath.color);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawPath(shotPath.getPath(), paint);

					if (!isScrolling && !animating) {
						paint.setStyle(Paint.Style.FILL);
						// Draw the marker for the shot position
						for (int i = 0; i < shotPath.getPoints().size(); i++) {

							// Draw start marker
							if (i == 0) {
								Point2 p = shotPath.getPoints().get(i);
								canvas.drawBitmap(markerBitmap, p.x - markerBitmap.getHeight()/2, p.y - markerBitmap.getHeight()/2, paint);

							} else {
								Point2 p = shotPath.getPoints().get(i);
								canvas.drawCircle(p.x, p.y, pointRadius, paint);
							}

						}
					}
				}
				canvas.restore();
			}
		} else {
			paint.setColor(ThemeColors.getGrayIfLightTheme());
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(width / 20);
			float textHeight = paint.descent() + paint.ascent();
			canvas.drawText("Pitch and yaw data not found.", width / 2,
					height / 2 - textHeight / 2.0f, paint);

		}
	}

	/**
	 * Only stores the shot. When the view is next drawn, onDraw compares it against lastShot and
	 * recomputes.
	 */
	public void setShot(Shot shot) {
		this.shot = shot;
	}
}
