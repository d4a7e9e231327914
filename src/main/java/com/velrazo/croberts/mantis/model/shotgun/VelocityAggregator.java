package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

/**
 * Merges the velocity series of all shots into per-column maxima and minima, aligned at their
 * ends.
 */
public class VelocityAggregator {

  private String tag = "AggregateVelocity";
  private Float maxValue = null;

  public ArrayList<Float> maxima = new ArrayList<>();
  public ArrayList<Float> minima = new ArrayList<>();
  public ArrayList<ShotgunShot> samples = new ArrayList<>();

  public VelocityAggregator() {

  }

  /**
   * Drops the columns aggregated before and builds them again from the shots added: the compare
   * chart calls this once its matching shots are in, before it lays them out.
   */
  public void clear() {
    this.maxima.clear();
    this.minima.clear();
    this.maxValue = null;
    aggregate();
  }

  public void addSample(ShotgunShot shot) {
    this.samples.add(shot);
  }

  public void aggregate() {
    for (ShotgunShot shot : this.samples) {
      // Each series is written from its last value backward, starting at the last column, so all
      // series line up on their final sample.
      int ct = this.maxima.size() - 1;
      Logger.logDebug(this.tag, this.maxima.size() + " before I start");

      if (shot.physics == null)
        continue;

      ValueSeries values = shot.physics.velocityTrack.magnitude;

      // Build our series
      for (int i = values.values.size() - 1; i >= 0; i -= 1) {
        // If we have to build a longer series now, we can fill out more maxima points.
        Float value = values.values.get(i);

        // A null uses no column, so the earlier values of that series land one column later.
        if (value == null)
          continue;

        if (this.maxValue == null || value > this.maxValue) {
          this.maxValue = value;
        }

        // A longer series prepends columns that start at 0, so a maximum is never below 0 and a
        // minimum never above 0.
        if (ct < 0) {
          this.maxima.add(0, (float)0);
          this.minima.add(0, (float)0);
          ct = 0;
        }

        if (value > this.maxima.get(ct)) {
          this.maxima.set(ct, value);
        }

        if (value < this.minima.get(ct)) {
          this.minima.set(ct, value);
        }

        ct -= 1;
      }
    }

    Logger.logDebug(this.tag, "I finished with " + this.maxima.size() + " points in my array");
  }

  public float getMaxValue() {
    if (this.maxValue == null)
      return 0f;
    return this.maxValue.floatValue();
  }

}
