/*
 * Keeps a trace of scored arrow samples, finds the phases of a shot in it, and builds smoothed
 * colored paths for drawing. The phase getters form a chain in which each search starts at the
 * index returned by the previous phase: draw, coming to target, hold, release, hit. Each result is
 * cached until reset clears it. rebuildSegments scales every raw point with the inherited offset,
 * drift and span values, then splits the scaled points into ColoredPath runs by color, with
 * Catmull-Rom samples between neighbours, and stores the runs in targets.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public abstract class BaseArcheryTrace extends BaseTrace {
	public ArcheryShotAnalyzer config;

	/**
	 * Raw samples in capture order; the phase getters index into this list.
	 */
	public ArrayList<ScoredArrow> points = new ArrayList<ScoredArrow>();
	/**
	 * Filled by rebuildSegments with one scaled copy per raw point.
	 */
	public ArrayList<ScoredArrow> scaledPoints = new ArrayList<ScoredArrow>();
	public BoundingBox scaledPath = new BoundingBox();
	public BoundingBox leftPath = new BoundingBox();
	public BoundingBox rightPath = new BoundingBox();
	public BoundingBox topPath = new BoundingBox();
	public BoundingBox bottomPath = new BoundingBox();
	public BoundingBox centerPath = new BoundingBox();

	public boolean running = true;
	public boolean paused = false;
	
	private Integer releaseIndex = null;
	private Integer holdIndex = null;
	private Integer comingToTargetIndex = null;
	private Integer drawIndex = null;
	private Integer hitIndex = null;

	/**
	 * Works on a clone, so the raw point in points is left untouched.
	 */
	private ScoredArrow scalePoint(int index) {
		ScoredArrow toScale = points.get(index);
		ScoredArrow point = toScale.clone();
		point.x = offsetY + (toScale.x - driftX) * spanX;
		// -1 below because screen y values increase down
		point.y = offsetX + -(toScale.y - driftY) * spanY;
		return point;
	}

	@Override
	public void reset() {
		// The index caches are cleared so the next getter call searches the new points; without
		// this, indices from the previous trace would be returned.
		super.reset();
		scaledPoints = new ArrayList<ScoredArrow>();
		points = new ArrayList<ScoredArrow>();
		leftPath = new BoundingBox();
		rightPath = new BoundingBox();
		topPath = new BoundingBox();
		bottomPath = new BoundingBox();
		centerPath = new BoundingBox();
		releaseIndex = null;
		holdIndex = null;
		comingToTargetIndex = null;
		drawIndex = null;
		hitIndex = null;
	}

	/**
	 * Finds the first yellow-zone point at or after the draw index. When there is none, 0 is
	 * stored and returned, and because the cache is then non-null, later points are not searched
	 * until reset.
	 */
	public Integer getComingToTargetIndex() {
		if (comingToTargetIndex == null) {
			for (int i = getDrawIndex(); i < points.size(); i++) {
				if (points.get(i).isYellowZone) {
					Logger.logDebug("BaseArcheryTrace", "is_coming_to_target at " + i + " in " + points.size());
					comingToTargetIndex = i;
					break;
				}
			}
		}
		if (comingToTargetIndex == null) {
			comingToTargetIndex = 0;
		}
		return comingToTargetIndex;
	}

	/**
	 * Finds the first special point at or after the release index, or 0 when none is found.
	 */
	public Integer getHitIndex() {
		if (hitIndex == null) {
			Logger.logDebug("BaseArcheryTrace", "find arrow hit in " + points.size());
			for (int i = getReleaseIndex(); i < points.size(); i++) {
				if (points.get(i).isSpecial) {
					Logger.logDebug("BaseArcheryTrace", "arrow hit at " + i + " in " + points.size());
					hitIndex = i;
					break;
				}
			}
		}
		if (hitIndex == null) {
			Logger.logDebug("BaseArcheryTrace", "did not find arrow hit in " + points.size());
			hitIndex = 0;
		}
		return hitIndex;
	}

	/**
	 * Head of the chain, so it scans from index 0; a fallback of 0 here makes the coming-to-target
	 * search also start from the beginning.
	 */
	public Integer getDrawIndex() {
		if (drawIndex == null) {
			for (int i = 0; i < points.size(); i++) {
				if (points.get(i).isGreenZone) {
					Logger.logDebug("BaseArcheryTrace", "is_draw at " + i + " in " + points.size());
					drawIndex = i;
					break;
				}
			}
		}
		if (drawIndex == null) {
			drawIndex = 0;
		}
		return drawIndex;
	}

	/**
	 * Finds the first point with release set, searching from the hold index.
	 */
	public Integer getReleaseIndex() {
		if (releaseIndex == null) {
			for (int i = getHoldIndex(); i < points.size(); i++) {
				if (points.get(i).release) {
					releaseIndex = i;
					break;
				}
			}
		}
		if (releaseIndex == null) {
			Logger.logDebug("BaseArcheryTrace", "did not find release in " + points.size());
			releaseIndex = 0;
		}
		return releaseIndex;
	}

	/**
	 * Finds the first orange-zone point, searching from the coming-to-target index.
	 */
	public Integer getHoldIndex() {
		if (holdIndex == null) {
			for (int i = getComingToTargetIndex(); i < points.size(); i++) {
				if (points.get(i).isOrangeZone) {
					Logger.logDebug("BaseArcheryTrace", "is_hold at " + i + " in " + points.size());
					holdIndex = i;
					break;
				}
			}
		}
		if (holdIndex == null) {
			holdIndex = 0;
		}
		return holdIndex;
	}

	public void rebuildSegments() {
		scaledPoints = new ArrayList<ScoredArrow>();
		ColoredPath curTarget2D = null;
		targets = new ArrayList<ColoredPath>();
		scaledPath = new BoundingBox();

		// baseBox is inherited; when it is empty, targets and scaledPoints are left as new empty
		// lists.
		if (baseBox.isEmpty()) {
			Logger.logDebug("Trace", "There are no points to scale");
			return;
		}

		for (int i = 0; i < points.size(); i++) {
			ScoredArrow point = scalePoint(i);
			scaledPath.addPoint(point);
			scaledPoints.add(point);

			// Point 0 opens the first path; the segment from it to point 1 gets no interpolated
			// samples.
			if (i == 0) {
				curTarget2D = new ColoredPath(point.color);
				curTarget2D.outlined = point.outlined;
				curTarget2D.highlighted = point.highlighted;
				curTarget2D.addPoint(point);
				continue;
			}

			// Interpolation needs points i-1 through i+2, so it runs only for i from 1 to size-3,
			// and the last two indices are appended directly in the else branch. With 5 points,
			// only i=1 and i=2 are interpolated.
			if (i < points.size() - 2) {
				Point2 lastPoint = scalePoint(i - 1);
				ScoredArrow nextPoint = scalePoint(i + 1);
				Point2 lastPoint2 = scalePoint(i + 2);

				int nextColor = nextPoint.color;
				// A color change is read from the next point, and the new run starts with the
				// current point so that adjacent runs share an endpoint.
				if (curTarget2D.color != nextColor) {
					targets.add(curTarget2D);
					curTarget2D = new ColoredPath(nextColor);
					curTarget2D.addPoint(point);
					curTarget2D.outlined = nextPoint.outlined;
					curTarget2D.highlighted = nextPoint.highlighted;
				}

				// dx1..dx3 and dy1..dy3 are the u, u squared and u cubed coefficients of the
				// formula below, with point as x_1.
				double dx1 = nextPoint.x - lastPoint.x;
				double dx2 = (2 * lastPoint.x) - (5 * point.x) + (4 * nextPoint.x) - lastPoint2.x;
				double dx3 = (3 * point.x) - lastPoint.x - (3 * nextPoint.x) + lastPoint2.x;

				double dy1 = nextPoint.y - lastPoint.y;
				double dy2 = (2 * lastPoint.y) - (5 * point.y) + (4 * nextPoint.y) - lastPoint2.y;
				double dy3 = (3 * point.y) - lastPoint.y - (3 * nextPoint.y) + lastPoint2.y;

				// Six samples at u = 0, 1/6, ..., 5/6; u = 1 is left out because nextPoint is
				// added right after the loop. At u = 0 the sample is 0.5 * 2 * point, which is the
				// current point itself.
				for (int j = 0; j < 6; j++) {
					float u = j * (1.0f / 6.0f);
					// Catmull-Rom: s = 0.5f * (2*x_1 + (x_2 - x_0) * u + (2*x_0 - 5*x_1 + 4*x_2 - x_3) * u^2 + (3*x_1 - x_0 - 3*x_2 + x_3) * u^3)
					float uu = u * u;
					float uuu = uu * u;

					double x = (2 * point.x) + (dx1 * u) + (dx2 * uu) + (dx3 * uuu);
					double y = (2 * point.y) + (dy1 * u) + (dy2 * uu) + (dy3 * uuu);

					// After we are done with the point, add it to the drawing arrays
					curTarget2D.appendPoint(new Point2((float)(x * 0.5f),(float)(y * 0.5f)), false);
				}

				curTarget2D.addPoint(nextPoint);
			} else if (curTarget2D != null) {
				curTarget2D.addPoint(point);
			}
		}
		// Flushes the last open run, which the loop itself never adds.
		if (curTarget2D != null) {
			targets.add(curTarget2D);
		}
	}
}
