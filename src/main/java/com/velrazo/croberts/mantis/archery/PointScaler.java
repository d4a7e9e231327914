/*
 * Converts points by per-axis ratios: scale multiplies x by dimD/dimB and y by dimC/dimA, and
 * unscale applies the inverse. When dimC or dimD is zero, the input point is returned unchanged.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.Point2;

public class PointScaler {
	public float dimA = 0.0f;
	public float dimB = 0.0f;
	public float dimC = 0.0f;
	public float dimD = 0.0f;

	public PointScaler() {}

	public Point2 unscale(Point2 point) {
		if (dimD == 0 || dimC == 0) {
			return point;
		}
		else {
			float x = point.x * dimB / dimD;
			float y = point.y * dimA / dimC;
			return new Point2(x, y);
		}
	}

	public Point2 scale(Point2 point) {
		if (dimD == 0 || dimC == 0) {
			return point;
		}
		else {
			float x = point.x * dimD / dimB;
			float y = point.y * dimC / dimA;
			return new Point2(x, y);
		}
	}
}
