package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class SummationTrace extends TraceBase {

  public String axis = "TOTAL";
  public String metric = "Velocity Summation";
  public ArrayList<ShotFlag> trail = new ArrayList<ShotFlag>();

  // Adds a copy of the sample at (i, y), tagged with its shot's sequence number.
  // With several shots in the set, points of shots other than the set's current one are highlighted.
  private void addPoint(HeatShot sample, float y, int slice, int i) {
    HeatShot point = sample.clone();
    point.x = i;
    point.y = y;
    point.setIndex = slice;
    // With one shot in the set, highlighting stays as the cloned sample had it.
    if (this.settings.getShots().size() > 1)
      point.highlighted = (point.setIndex == this.settings.speed) ? false : true;
    this.points.add(point);

    this.baseBox.addSample(point.x, point.y);
  }

  @Override
  public void reset() {
    super.reset();
    this.trail = new ArrayList<>();
  }

  /**
   * Points colored recoil keep that color; others take the color of the set's sample at the same
   * index, or keep theirs when that sample is null.
   */
  public void applyValues(ShotgunSet set) {
    HeatShot point;
    Point2 datum;

    for (int i = 0; i < this.points.size(); i += 1) {
      point = this.points.get(i);

      if (point.color.intValue() == R.color.shotgunrecoil)
        continue;

      datum = set.getSample(i);

      if (datum != null) {
        point.setColor(datum.color);
      }
    }
  }

  /**
   * TOTAL takes precedence over the metric, and any axis other than HORIZONTAL is labelled as
   * vertical.
   */
  public String getPositiveLabel() {
    // Find a series name to give us, and call it good.
    if (this.axis.equals("TOTAL")) {
      return "Total";
    } else if (this.isDirection()) {
      if (this.axis.equals("HORIZONTAL")) {
        return "Right";
      } else {
        return "Up";
      }
    } else if (this.isMagnitude()) {
      if (this.axis.equals("HORIZONTAL")) {
        return "Horizontal";
      } else {
        return "Vertical";
      }
    }

    return null;
  }

  public String getNegativeLabel() {
    if (this.axis.equals("TOTAL")) {
      return null;
    }

    // Only direction metrics have a negative side; magnitude metrics get null here.
    if (this.metric.equals("Velocity Direction") || this.metric.equals("Accel Direction")) {
      if (this.axis.equals("HORIZONTAL")) {
        return "Left";
      } else {
        return "Down";
      }
    }

    return null;
  }

  public boolean isAcceleration() {
    return this.metric.equals("Accel Direction") || this.metric.equals("Accel Summation");
  }

  public boolean isDirection() {
    return this.metric.equals("Accel Direction") || this.metric.equals("Velocity Direction");
  }

  public boolean isMagnitude() {
    return !this.isDirection();
  }

  /**
   * Replaces all points and the trail with the shots laid end to end; shots without physics add
   * neither points nor flags.
   */
  public void load(ShotgunSet set) {
    this.reset();
    this.settings = set;
    int start = 0;
    int index;

    for (ShotgunShot shot : set.getShots()) {

      if (shot.physics == null) {
        continue;
      }

      // Catch any direction change flags on this shot object and propagate
      // them through the trace to our line graph display.
      for (ShotFlag flag : shot.events) {
        // Only dismissed direction-change flags are dropped; other dismissed flags are kept.
        if (flag.getType().equals("DIRECTION_CHANGE") && flag.dismissed)
          continue;

        this.trail.add(flag.withIndex(flag.getIndex() + start));
      }

      // Later shots' flags shift by each earlier shot's sample count: after shots of 10 and 8
      // samples, a third shot's flag at 2 becomes 20.
      start += shot.physics.samples.size();

      for (index = 0; index < shot.physics.samples.size(); ) {
        HeatShot sample = shot.physics.samples.get(index);
        Float datum = shot.physics.getValueAt(this.axis, this.metric, index);
        Float next = null;
        ValueSeries series;
        HeatShot last = null;

        index += 1;

        series = shot.physics.velocityTrack.magnitude;
        if (index < series.values.size()) {
          next = shot.physics.getValueAt(this.axis, this.metric, index);
        }

        if (this.points.size() > 0) {
          last = this.points.get(this.points.size() - 1);
        }

        // A null value repeats the previous point's y, or for the very first point uses the next
        // value; if that is also null, unboxing it into the float parameter throws
        // NullPointerException.
        if (datum != null) {
          this.addPoint(sample, datum, shot.sequence, this.points.size());
        } else if (last != null) {
          this.addPoint(sample, last.y, shot.sequence, this.points.size());
        } else {
          this.addPoint(sample, next, shot.sequence, this.points.size());
        }
      }

    }
  }

  /**
   * A summation has no stack point and no sub-traces.
   */
  @Override
  public Point2 getStackPoint() {
    return null;
  }

  @Override
  public BaseTrace getTrace(int index) {
    return null;
  }

  @Override
  public int getTraceCount() {
    return 0;
  }

}
