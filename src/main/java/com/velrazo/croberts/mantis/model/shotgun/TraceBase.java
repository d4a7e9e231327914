/*
 * Base for traces that keep a list of sampled points and turn them into screen paths. Subclasses
 * fill points and grow baseBox. Once the drift, span and offset fields are set, buildSmoothPath
 * maps each point to screen space, splits the smoothed curve into ColoredPath runs in targets and
 * keeps the mapped points in scaledPoints.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.model.holster.ColoredPath;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public abstract class TraceBase extends BaseTrace {

  public ArrayList<HeatShot> points = new ArrayList<HeatShot>();
  public ArrayList<HeatShot> scaledPoints = new ArrayList<HeatShot>();
  public ShotgunSet settings = new ShotgunSet();
  protected Point2 lastPoint;

  public ArrayList<ShotFlag> segments = new ArrayList<>();

  public TraceBase() {

  }

  /**
   * Subtracts the drift, scales by the span and adds an offset. Y is negated, so larger values get
   * a smaller screen y. Example: x 12, driftX 2, spanX 10 and offsetY 5 give 105; y 3, driftY 0,
   * spanY 4 and offsetX 200 give 188.
   */
  private HeatShot scaledPoint(int index) {
    HeatShot source = this.points.get(index);
    HeatShot point = source.clone();
    point.x = (source.x - this.driftX) * this.spanX;
    point.x += this.offsetY;
    point.y = -(source.y - this.driftY) * this.spanY;
    point.y += this.offsetX;

    return point;
  }

  @Override
  public void reset() {
    super.reset();
    this.scaledPoints = new ArrayList<HeatShot>();
    this.points = new ArrayList<HeatShot>();
    this.segments.clear();
  }

  @Override
  public Point2 getStackPoint() {
    return this.lastPoint;
  }

  // Builds colored paths through the scaled points with Catmull-Rom interpolation,
  // starting a new path whenever the point color changes.
  public void buildSmoothPath() {
    this.scaledPoints = new ArrayList<HeatShot>();
    this.targets = new ArrayList<>();

    // Leaves targets and scaledPoints both empty.
    if (this.baseBox.isEmpty()) {
      Logger.logDebug("Trace", "There are no points to scale");
      return;
    }

    HeatShot start = this.scaledPoint(0);
    ColoredPath target = new ColoredPath(start.color);
    target.outlined = start.outlined;
    target.highlighted = start.highlighted;
    target.addPoint(start);
    this.scaledPoints.add(start);

    // Each pass draws the span from point i to i+1, using i-1 and i+2 as guides, so it runs only
    // while i+2 exists. With fewer than four points the path holds only the first and last points.
    for (int i = 1; i < this.points.size() - 2; i++) {
      Point2 pointa = this.scaledPoint(i - 1);
      Point2 pointb = this.scaledPoint(i);
      HeatShot pointc = this.scaledPoint(i + 1);
      Point2 pointd = this.scaledPoint(i + 2);
      double ax = pointc.x - pointa.x;
      double bx = 2.0f * pointa.x - 5.0f * pointb.x + 4.0f * pointc.x - pointd.x;
      double cx = 3.0f * pointb.x - pointa.x - 3.0f * pointc.x + pointd.x;
      double ay = pointc.y - pointa.y;
      double by = 2.0f * pointa.y - 5.0f * pointb.y + 4.0f * pointc.y - pointd.y;
      double cy = 3.0f * pointb.y - pointa.y - 3.0f * pointc.y + pointd.y;

      // Six samples at t = 0, 1/6, ..., 5/6. At t = 0 the result is pointb itself, and the span
      // ends at pointc, which is added below.
      for (float j = 0; j < 6; j += 1) {
        float interpolation = j * (1 / 6f);
        float squareInterpolation = interpolation * interpolation;
        float cubeInterpolation = squareInterpolation * interpolation;

        Point2 point = new Point2(
          (float)(.5 * (2.0f * pointb.x + (ax * interpolation) + (bx * squareInterpolation) + (cx * cubeInterpolation))),
          (float)(.5 * (2.0f * pointb.y + (ay * interpolation) + (by * squareInterpolation) + (cy * cubeInterpolation)))
        );

        target.appendPoint(point, false);
      }

      int color = pointc.color;
      // Outlined or recoiling points are forced to the recoil color, so they start a run of their
      // own.
      if (pointc.outlined || pointc.recoiling) {
        color = R.color.shotgunrecoil;
      }
      // On a color change, pointc ends the old path and starts the new one, so adjacent runs share
      // that point and meet without a gap.
      if (!(target.color == color)) {
        target.addPoint(pointc);
        this.targets.add(target);
        target = new ColoredPath(color);
        target.outlined = pointc.outlined;
        target.highlighted = pointc.highlighted;
        target.addPoint(pointc);
      } else {
        target.addPoint(pointc);
      }

      this.scaledPoints.add(pointc);
    }

    HeatShot end = this.scaledPoint(this.points.size() - 1);
    target.addPoint(end);
    this.scaledPoints.add(end);
    this.targets.add(target);
  }

}
