/*
 * Accumulates an axis-aligned box over 2D samples. addX and addY widen the bounds and keep running
 * sums, addPoint also records which point set each extreme, and include merges another box by
 * feeding in its two corners. The bounds stay null until the first sample, so isEmpty, the corner
 * getters and getArea check for that before unboxing. Width and height fall back to 1 when a bound
 * is missing.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.LineSegment;
import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class BoundingBox {
	public Float minX;
	public Float maxX;
	public Float minY;
	public Float maxY;
	
	public Point2 minXPoint;
	public Point2 maxXPoint;

	public Point2 minYPoint;
	public Point2 maxYPoint;

	/**
	 * Filled only by addPointKeeping with keep set; addPoint and addSample never add to it.
	 */
	public ArrayList<Point2> points = new ArrayList<Point2>(); 

	private float sumX;
	private float sumY;
	/**
	 * Number of samples; include adds two per merged box.
	 */
	private int count;

	/**
	 * Keeps the extent and moves the minimum to zero, e.g. x [2, 5] becomes [0, 3]; the empty
	 * guard avoids unboxing null bounds.
	 */
	private void translateToOrigin() {
		if (isEmpty()) {
			return;
		}

		maxX -= minX;
		minX = 0f;

		maxY -= minY;
		minY = 0f;
	}

	public void addSample(float x, float y) {
		addX(x);
		addY(y);
		count++;
	}

	public void addPoint(Point2 point) {
		addPointKeeping(point, false);
	}

	public void addPointKeeping(Point2 point, boolean keep) {
		// Extreme points are compared against the bounds before addSample updates them; because
		// the comparisons are strict, a tie keeps the earlier point.
		if (minX == null || point.x < minX) {
			minXPoint = new Point2(point.x, point.y);
		}

		if (maxX == null || point.x > maxX) {
			maxXPoint = new Point2(point.x, point.y);
		}

		if (minY == null || point.y < minY) {
			minYPoint = new Point2(point.x, point.y);
		}

		if (maxY == null || point.y > maxY) {
			maxYPoint = new Point2(point.x, point.y);
		}

		addSample(point.x, point.y);
		
		if (keep) {
			points.add(point);
		}
	}

	public void include(BoundingBox box) {
		if (box.isEmpty()) {
			return;
		}

		// Only the two corners are fed in, so the sums and count gain those corners, not the other
		// box's samples.
		addSample(box.minX, box.minY);
		addSample(box.maxX, box.maxY);
	}

	public void addX(float x) {
		if (minX == null || x < minX) {
			minX = x;
		}

		if (maxX == null || x > maxX) {
			maxX = x;
		}

		sumX += x;
	}

	public void addY(float y) {
		if (minY == null || y < minY) {
			minY = y;
		}

		if (maxY == null || y > maxY) {
			maxY = y;
		}

		sumY += y;
	}

	@Override
	public BoundingBox clone() {
		// Copies only the four bounds; extreme points, kept points, sums and count start fresh.
		BoundingBox box = new BoundingBox();

		box.minX = minX;
		box.maxX = maxX;
		box.minY = minY;
		box.maxY = maxY;

		return box;
	}

	public void expand(float margin) {
		minX -= margin;
		maxX += margin;
		minY -= margin;
		maxY += margin;
	}

	public float getArea() {
		if (isEmpty()) 
			return 0f; 

		// The guard returns 0 for an empty box, since width and height alone would each give 1.
		return getWidth() * getHeight();
	}

	/**
	 * Needs the extreme points set by addPoint; picks the longer of the segment between the x
	 * extremes and the segment between the y extremes, with a tie going to the y segment.
	 */
	public LineSegment getLargestRect() {
		LineSegment rectWidth = new LineSegment(minXPoint, maxXPoint);
		LineSegment rectHeight = new LineSegment(minYPoint, maxYPoint);

		if (rectWidth.getLength() > rectHeight.getLength()) {
			return rectWidth;
		} else {
			return rectHeight;
		}
	}

	public float getHeight() {
		if (maxY == null || minY == null) {
			return 1f;
		}

		return maxY - minY;
	}

	public Double getDiagonalLength() {
		Point2 min = getMinCorner();
		Point2 max = getMaxCorner();

		if (min != null && max != null) {
			return Utilities.distance(min, max);
		}

		return null;
	}

	public Point2 getMaxCorner() {
		if (isEmpty()) {
			return null;
		}

		return new Point2(maxX, maxY);
	}

	public Point2 getMinCorner() {
		if (isEmpty()) {
			return null;
		}

		return new Point2(minX, minY);
	}

	public BoundingBox normalizedCopy() {
		BoundingBox box = new BoundingBox();

		// Copying through include and then translating leaves this box unchanged.
		box.include(this);
		box.translateToOrigin();

		return box;
	}

	public float getCenterX() {
		return maxX + minX;
	}

	public float getCenterY() {
		return maxY + minY;
	}

	public float getWidth() {
		if (maxX == null || minX == null) {
			return 1f;
		}

		return maxX - minX; 
	}

	public boolean isEmpty() {
		return minX == null && maxX == null && minY == null && maxY == null;
	}

	@Override
	public String toString() {
		return "x: [" + minX + " - " + maxX + "] y: [" + minY + " - " + maxY + "] " + getWidth() + ", " + getHeight();
	}
}
