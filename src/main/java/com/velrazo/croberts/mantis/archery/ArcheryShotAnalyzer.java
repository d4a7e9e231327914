/*
 * Turns the raw pitch and yaw series inherited from Shot into a list of ScoredArrow samples, flags
 * each sample with a phase, and scores the per-sample movement just before release. analyze is the
 * entry point. It builds the samples, keeping full rate only near shotIndex. It then either
 * restores phase indices cached in extras, or derives the phases by walking back from the release
 * sample, optionally trims the start, and scores both axes. Finally it writes indices and phase
 * lengths into extras. The lazy index getters chain release → hold → target → draw, each searching
 * forward from the previous phase's index, so they rely on the zone flags already being set. clear
 * compacts the raw series with the same downsampling rule.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

/**
 * Shot supplies pitch, yaw, absolutePitch, absoluteRoll, shotIndex, pullIndex, score and the
 * extras JSON object that this class reads and writes.
 */
public class ArcheryShotAnalyzer extends Shot {

  private String tag = "ArcheryShot";
  /**
   * Set only after pitch and yaw pass their empty checks, so a call that bails out early can be
   * retried, while a successful one runs once.
   */
  private boolean processed = false;

  public ArrayList<ScoredArrow> samples = new ArrayList<ScoredArrow>();
  public ArrayList<ArcheryEntry> entries = new ArrayList<>();
  public ArrayList<ShotLabel> arrowMarks = new ArrayList<>();
  /**
   * The phase indices below point into samples; null means not searched yet, and each getter
   * returns 0 without caching when nothing is found.
   */
  private Integer releaseIndex = null;
  private Integer holdIndex = null;
  private Integer targetIndex = null;
  private Integer clickerIndex = null;
  private Integer drawIndex = null;
  private Integer arrowIndex = null;
  /**
   * Count of raw points before shotIndex at which the clicker sample sits; 0 disables it.
   */
  public int clicker = 0;

  /**
   * Per-axis results of scoreAxis, where smaller settled deltas push the value toward 100.
   */
  public float yawError = 0.0f;
  public float pitchError = 0.0f;

  /**
   * Drop in y, below the release sample's y, beyond which the backward search for a trim point
   * stops.
   */
  private int sampleGapLimit = 25;

  /**
   * Sorts ascending by angle, so the largest deltas end up at the tail of the list.
   */
  private class AngleComparator implements Comparator<AngleSample> {
    public int compare(AngleSample a, AngleSample b) {
      if (a.angle < b.angle) {
        return -1;
      }
      if (a.angle > b.angle) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Pairs an absolute delta with its position in samples, so scoring can weight it by how late it
   * occurred.
   */
  private class AngleSample {
    private float angle;
    private int index;

    public AngleSample(float angle, int index) {
      this.angle = angle;
      this.index = index;
    }
  }

  /**
   * Returns 0 when the hold-to-release window is empty, for example when both getters fall back to
   * 0.
   */
  private float scoreAxis(String axis) {

    float score = 0.0f;
    Integer start = getHoldIndex();
    Integer end = getReleaseIndex();
    if (end != null && start != null) {
      // Only look at the last 300 samples before the release

      if (end - start > 300) {
        start = end - 300;
      }

      ArrayList<AngleSample> settledSamples = new ArrayList<AngleSample>();
      if (start < end) {
        // Starts with a 0.1 threshold; findSettledSamples doubles it until something qualifies.
        settledSamples = findSettledSamples(start, end, axis, 0.1f, 0);
      }

      float cumulativeScore = 0.0f;
      float contributions = 0.0f;
      if (settledSamples.size() > 0) {

        Collections.sort(settledSamples, new AngleComparator());
        // only use the worst quarter of samples
        int lowerBound = 0;
        if (settledSamples.size() > 10) {
          // With 20 settled samples, lowerBound is floor(15) = 15, so only the 5 largest deltas
          // count; lists of 10 or fewer are used whole.
          lowerBound = (int) Math.floor(0.75 * settledSamples.size());
        }

        for (int i = lowerBound; i < settledSamples.size(); i++) {
          AngleSample sample = settledSamples.get(i);
          // normalize
          float spacing = sample.index - start;
          // Maps position to [0,1). With start 200 and end 500, a sample at 450 gets weight
          // 250/300 ≈ 0.83, so late movement costs more.
          spacing /= (end - start);

          // weighted by how far into the shot it happened
          cumulativeScore += (sample.angle * spacing);

          contributions += 1.0f;
        }
      }

      if (contributions > 0) {
        // A weighted mean of 0.005 gives 100 − 6 = 94; a mean of 0.08 gives 100 − 96 = 4.
        score = 100 - 1200 * (cumulativeScore / contributions);
        if (score < 10) {
          // Compresses low scores while staying continuous at 10. A score of 4 becomes 54/6 = 9,
          // −50 becomes 0, and −110 becomes −10.
          score = (score + 50) / 6;
        }
      }
    }
    return score;
  }

  /**
   * Axis "pitch" reads verticalDelta and any other value reads horizontalDelta. Interpolated
   * samples are skipped because they only copy an earlier sample's deltas. When nothing qualifies,
   * the threshold is doubled and the search recurses. Attempts run i = 0..10, with thresholds from
   * 0.1 up to 102.4, before giving up with an empty list.
   */
  private ArrayList<AngleSample> findSettledSamples(int start, int end, String axis,
                                                    float maxD, int i) {
    ArrayList<AngleSample> settledSamples = new ArrayList<AngleSample>();

    Logger.logDebug(tag, axis + " under " + maxD);
    if (i > 10) {
      Logger.logDebug(tag, "TOO MANY ATTEMPTS");
      return settledSamples;
    }

    for (int x = start; x < end; x++) {
      ScoredArrow sample = samples.get(x);
      if (sample.interpolated) {
        continue;
      }

      float angle = 0.0f;
      if (axis.equals("pitch")) {
        angle = Math.abs(sample.verticalDelta);
      } else {
        angle = Math.abs(sample.horizontalDelta);
      }
      if (i == 1) {
        Logger.logDebug(tag, axis + ": " + x + " " + angle);
      }
      if (angle < maxD) {
        settledSamples.add(new AngleSample(angle, x));
      }
    }

    if (settledSamples.size() == 0) {
      Logger.logDebug(tag, "Retry...");
      return findSettledSamples(start, end, axis, maxD * 2, i + 1);
    }

    return settledSamples;
  }

  /**
   * Counts real samples per phase up to the first release. The check order orange, yellow, green
   * gives later phases priority when a sample carries more than one flag. The getter calls here
   * compute and cache every index.
   */
  private void saveIndices() {

    int setupEnd = 0;
    int drawEnd = 0;
    int targetEnd = 0;
    int holdEnd = 0;

    for (ScoredArrow sample : samples) {
      if (sample.release) {
        break;
      }

      if (sample.interpolated) {
        continue;
      }

      if (sample.isOrangeZone) {
        holdEnd++;
      } else if (sample.isYellowZone) {
        targetEnd++;
      } else if (sample.isGreenZone) {
        drawEnd++;
      } else {
        setupEnd++;
      }
    }

    try {
      extras.put("archery_draw_index", getDrawIndex());
      extras.put("archery_target_index", getTargetIndex());
      extras.put("archery_hold_index", getHoldIndex());
      extras.put("archery_release_index", getReleaseIndex());
      extras.put("archery_arrow_index", getArrowIndex());

      extras.put("archery_setup_time", setupEnd);
      extras.put("archery_draw_time", drawEnd);
      extras.put("archery_target_time", targetEnd);
      extras.put("archery_hold_time", holdEnd);
    } catch (JSONException e) {
      Logger.logError(tag, "" + e, e);
    }
  }

  /**
   * Removes the first toloss raw points from every series and shifts shotIndex and pullIndex to
   * match. subList is a view, so each result is copied into a fresh ArrayList. A toloss larger
   * than a list's size makes subList throw.
   */
  private void trimPoints(int toloss) {

    Logger.logDebug(tag, "Taking off the first " + toloss + " of " + pitch.size() + " points");

    // trim off a chunk...
    List<Float> toSave = pitch.subList(toloss, pitch.size());
    pitch = new ArrayList<Float>(toSave);

    toSave = yaw.subList(toloss, yaw.size());
    yaw = new ArrayList<Float>(toSave);

    if (absolutePitch != null && absolutePitch.size() > 0) {
      toSave = absolutePitch.subList(toloss, absolutePitch.size());
      absolutePitch = new ArrayList<Float>(toSave);
    }

    if (absoluteRoll != null && absoluteRoll.size() > 0) {
      toSave = absoluteRoll.subList(toloss, absoluteRoll.size());
      absoluteRoll = new ArrayList<Float>(toSave);
    }

    shotIndex -= toloss;
    pullIndex -= toloss;

    Logger.logDebug(tag, "now at " + pitch.size() + " points");
  }

  /**
   * Rebuilds flags from the cached indices: hidden before draw, green up to target, yellow up to
   * hold, orange up to release, then release and afterRelease. Samples between release and
   * arrowIndex are red, and the sample at arrowIndex is special. All five indices must be
   * non-null, or unboxing in the comparisons throws.
   */
  private void markPhases() {
    for (int x = 0; x < samples.size(); x++) {
      ScoredArrow sample = samples.get(x);
      sample.hidden = false;
      sample.release = false;
      sample.afterRelease = false;
      if (x < drawIndex) {
        sample.hidden = true;
      } else if (x < targetIndex) {
        sample.isGreenZone = true;
      } else if (x < holdIndex) {
        sample.isYellowZone = true;
      } else if (x < releaseIndex) {
        sample.isOrangeZone = true;
      } else {
        if (x == releaseIndex) {
          sample.release = true;
        } else {
          sample.afterRelease = true;
          if (x < arrowIndex) {
            sample.isRedZone = true;
          }
        }
        if (x == arrowIndex) {
          sample.isSpecial = true;
        }
      }
    }
  }

  /**
   * Moves the release marker to where the aim settled. It finds the last release sample and scans
   * back up to 50 samples for a tight cluster. It then walks forward from there to where the
   * motion turns, and flags that span as release followed by red afterRelease samples ending in a
   * special sample.
   */
  private void findShotWindow() {
    Integer shotIndex = null;
    for (int i = samples.size() - 1; i >= 0; --i) {
      ScoredArrow sample = samples.get(i);
      if (sample.release) {
        shotIndex = i;
        break;
      }
    }

    if (shotIndex == null) {
      return;
    }

    // Five staggered boxes, each restarted every fifth sample; the one that
    // just filled up is checked for how little the aim moved.
    BoundingBox boundingBox1 = new BoundingBox();
    BoundingBox boundingBox2 = new BoundingBox();
    BoundingBox boundingBox3 = new BoundingBox();
    BoundingBox boundingBox4 = new BoundingBox();
    BoundingBox boundingBox5 = new BoundingBox();

    Integer start = null;
    int count = 0;
    // Box k starts receiving samples at count k−1 and is closed at count k+4, then every fifth
    // count. Box1, for instance, covers counts 0–5, then 6–10. From count 5 on, exactly one box
    // closes per step. The current i is then the earliest sample in time of that window.
    for (int i = shotIndex; i > shotIndex - 50; --i) {
      // Go back from the shot
      if (i < 0 || i >= samples.size()) {
        // Out-of-range indices do not advance count, so box timing depends only on real samples.
        continue;
      }
      ScoredArrow sample = samples.get(i);
      BoundingBox toCheck = null;

      boundingBox1.addSample(sample.x, sample.y);

      if (count > 0) {
        boundingBox2.addSample(sample.x, sample.y);
        if (count % 5 == 0) {
          toCheck = boundingBox1;
          boundingBox1 = new BoundingBox();
        }
      }

      if (count > 1) {
        boundingBox3.addSample(sample.x, sample.y);
        if ((count - 1) % 5 == 0) {
          toCheck = boundingBox2;
          boundingBox2 = new BoundingBox();
        }
      }

      if (count > 2) {
        boundingBox4.addSample(sample.x, sample.y);
        if ((count - 2) % 5 == 0) {
          toCheck = boundingBox3;
          boundingBox3 = new BoundingBox();
        }
      }

      if (count > 3) {
        boundingBox5.addSample(sample.x, sample.y);
        if ((count - 3) % 5 == 0) {
          toCheck = boundingBox4;
          boundingBox4 = new BoundingBox();
        }
      }

      if (count > 4 && (count - 4) % 5 == 0) {
        toCheck = boundingBox5;
        boundingBox5 = new BoundingBox();
      }

      if (toCheck != null && toCheck.getArea() < 0.025) {
        start = i;
        break;
      }

      count++;
    }

    if (start == null) {
      return;
    }

    // Walk forward until the direction of travel changes.
    int end = shotIndex;
    Double direction = null;
    Float deltaX = null;
    Boolean increasing = null;
    Point2 p0 = null;
    for (int i = start; i < start + 60; ++i) {
      if (i < 0 || i >= samples.size()) {
        continue;
      }
      Point2 p1 = samples.get(i);
      if (p0 != null) {
        float xDelta = p1.x - p0.x;

        double dir = Utilities.angleDegrees(p1, p0);
        if (dir > 270 && dir < 360) {
          // Shifts headings in (270,360) below zero, so 350 becomes −10 and differs from 5 by 15
          // instead of 345.
          dir -= 360;
        }
        if (direction != null && Math.abs(dir - direction) > 90) {
          end = i - 1;
          break;
        }

        direction = dir;

        // increasing is only set from the third sample on, so an x reversal can stop the walk no
        // earlier than the fourth. Reversals with |xDelta| ≤ 0.01 are ignored.
        if (deltaX != null) {
          boolean up = (xDelta > 0);

          if (increasing != null && increasing != up && Math.abs(xDelta) > 0.01) {
            end = i - 1;
            break;
          }

          increasing = up;
        }

        deltaX = xDelta;
      }
      p0 = p1;
    }

    // If neither turn test fires, end stays at the original release index.
    for (int i = start; i <= end; ++i) {
      ScoredArrow sample = samples.get(i);
      if (i == end) {
        sample.isSpecial = true;
      }
      if (i == start) {
        sample.release = true;
        sample.afterRelease = false;
      } else {
        sample.release = false;
        sample.afterRelease = true;
        sample.isRedZone = true;
      }
    }
  }

  /**
   * Searches from the draw index for the first yellow sample.
   */
  public Integer getTargetIndex() {
    if (targetIndex == null) {
      for (int x = getDrawIndex(); x < samples.size(); x++) {
        ScoredArrow sample = samples.get(x);
        if (sample.isYellowZone) {
          targetIndex = x;
          break;
        }
      }
    }
    return (targetIndex == null ? 0 : targetIndex);
  }

  /**
   * Change in horizontalDelta between arrow and the last stored sample, a second difference along
   * x. analyze sets arrow.horizontalDelta before calling this, and returns 0 until two samples
   * exist.
   */
  public float pitchDelta(ScoredArrow arrow) {
    if (samples.size() > 1) {
      return arrow.horizontalDelta - samples.get(samples.size() - 1).horizontalDelta;
    } else {
      return 0;
    }
  }

  /**
   * During analyze the last stored sample is the previous kept one, since the new sample is added
   * only afterwards.
   */
  public float horizontalDelta(ScoredArrow arrow) {
    if (samples.size() > 0) {
      return arrow.x - samples.get(samples.size() - 1).x;
    } else {
      return 0;
    }
  }

  public boolean hasTargetMarks() {
    // optBoolean yields false for absent or non-boolean keys, so this is true only when either key
    // holds true.
    return extras.optBoolean("target_x") || extras.optBoolean("target_X");
  }

  /**
   * Persists the point through updateInDatabase before refreshing the session, so the refresh sees
   * the stored values.
   */
  public void saveLandPoint(Session session, Point2 p) {
    Logger.logDebug(tag, "Saving " + p.x + ", " + p.y + " as the land point");
    try {
      extras.put("land_point_x", p.x);
      extras.put("land_point_y", p.y);
    } catch (Exception e) {
      Logger.logError(tag, "" + e, e);
    }
    updateInDatabase();

    session.refresh();
  }

  @Override
  public void clear() {
    int offset = clicker;

    int shotPadding = 20;
    int shotLook = 50;
    int downSampleMultiple = 4;

    int newShotIndex = shotIndex;
    int newMarkIndex = pullIndex;
    int start = shotIndex % downSampleMultiple;
    newShotIndex -= start;
    newMarkIndex -= start;

    int clickerShot = newShotIndex - offset;

    ArrayList<Float> newPitch = new ArrayList<Float>();
    ArrayList<Float> newYaw = new ArrayList<Float>();
    ArrayList<Float> newAbsolutePitch = new ArrayList<Float>();
    ArrayList<Float> newAbsoluteRoll = new ArrayList<Float>();

    int clickerIndex = clickerShot;

    for (int i = start; i < pitch.size(); i++) {
      // The clicker point skips the drop test and is always kept.
      if (offset != 0 && i == clickerShot) {
        Logger.logDebug(tag, "CLICKER AT " + i);
      } else {
        boolean keepTwenty = (i >= shotIndex - shotPadding && i <= shotIndex + shotLook);
        boolean keepFour = (i % downSampleMultiple == 0);
        if (!keepTwenty && !keepFour) {
          // Drop this sample and shift the indices after it
          if (i < shotIndex) {
            newShotIndex -= 1;
          }
          if (i < pullIndex) {
            newMarkIndex -= 1;
          }
          if (i < clickerShot) {
            clickerIndex -= 1;
          }
          continue;
        }
      }

      // Collect the values we're going to keep.
      newPitch.add(pitch.get(i));
      newYaw.add(yaw.get(i));
      // absolutePitch and absoluteRoll must be at least as long as pitch here, since get(i) is not
      // range-checked.
      newAbsolutePitch.add(absolutePitch.get(i));
      newAbsoluteRoll.add(absoluteRoll.get(i));
    }

    pitch = newPitch;
    yaw = newYaw;
    absolutePitch = newAbsolutePitch;
    absoluteRoll = newAbsoluteRoll;
    shotIndex = newShotIndex;
    pullIndex = newMarkIndex;
    if (clicker > 0) {
      // Re-expresses clicker as the distance between the compacted shot and clicker positions.
      clicker = newShotIndex - clickerIndex;
    }

    try {
      // downsample_rate marks the data as compacted, and analyze checks for it to skip its own
      // downsampling.
      extras.put("archery_version", 2);
      extras.put("downsample_rate", downSampleMultiple);
      extras.put("before_full_sample_rate", shotPadding);
      extras.put("arfter_full_sample_rate", shotLook);
    } catch (JSONException e) {
      Logger.logError(tag, "" + e, e);
    }
  }

  @Override
  public Point2 getLandPoint() {
    double x = extras.optDouble("land_point_x", 0.0);
    double y = extras.optDouble("land_point_y", 0.0);
    if (x == 0 && y == 0) {
      return null;
    }
    return new Point2((float) x, (float) y);
  }

  public void analyze() {
    if (processed) {
      return;
    }

    // A clicker value saved in extras wins. Otherwise a positive in-memory value is kept and saved
    // only when the loaded TargetSettings uses a clicker, and is reset to 0 otherwise.
    if (extras.has("clicker")) {
      clicker = extras.optInt("clicker");
    } else if (clicker > 0) {
      TargetSettings settings = TargetSettings.load();
      if (!settings.usesClicker() || clicker <= 0) {
        clicker = 0;
      } else {
        try {
          extras.put("clicker", clicker);
        } catch (JSONException e) {
          Logger.logError(tag, "" + e, e);
        }
      }
    }

    int clickerShot = shotIndex - clicker;

    if (pitch == null || pitch.size() == 0) {
      Analytics.logEvent("PITCH_NULL_1");
      return;
    }

    if (yaw == null || yaw.size() == 0) {
      Analytics.logEvent("YAW_NULL_1");
      return;
    }

    processed = true;

    boolean digested = extras.has("downsample_rate");
    int downSampleMultiple = 4;
    int shotPadding = extras.optInt("before_full_sample_rate", 20);
    int shotLook = extras.optInt("after_full_sample_rate", 50);

    // start = shotIndex % 4, so (i − start) % 4 == 0 falls exactly on shotIndex. Compacted data
    // already has its grid and starts at 0.
    int start = digested ? 0 : (shotIndex % downSampleMultiple);
    ScoredArrow lastSample = null;
    boolean afterShot = false;

    boolean cached = false;
    if (extras.has("archery_draw_index")) {
      drawIndex = extras.optInt("archery_draw_index");
      targetIndex = extras.optInt("archery_target_index");
      holdIndex = extras.optInt("archery_hold_index");
      releaseIndex = extras.optInt("archery_release_index");
      arrowIndex = extras.optInt("archery_arrow_index");
      cached = true;
    }

    for (int i = start; i < pitch.size(); i++) {
      boolean interpolated = false;
      boolean isAltZone = false;
      if (clicker != 0 && i == clickerShot) {
        Logger.logDebug(tag, "CLICKER AT " + i);
        isAltZone = true;
        interpolated = false;
      } else if (i >= shotIndex - shotPadding && i <= shotIndex + shotLook) {
        interpolated = (i - start) % downSampleMultiple != 0;
      } else if (!digested && (i - start) % downSampleMultiple != 0) {
        continue;
      }

      ScoredArrow sample = new ScoredArrow(yaw.get(i), pitch.get(i));
      sample.interpolated = interpolated;
      sample.isAltZone = isAltZone;
      sample.hidden = true;
      if (absolutePitch != null && i < absolutePitch.size()) {
        sample.absolutePitch = absolutePitch.get(i);
      }
      if (absoluteRoll != null && i < absoluteRoll.size()) {
        sample.absoluteRoll = absoluteRoll.get(i);
      }

      sample.afterRelease = afterShot;
      // The release sample is never interpolated, so its deltas are computed fresh. afterRelease
      // was read before afterShot flips, so it starts at the next sample.
      if (i == shotIndex) {
        sample.release = true;
        sample.interpolated = false;
        afterShot = true;
      }
      if (sample.interpolated && lastSample != null) {
        sample.verticalDelta = lastSample.verticalDelta;
        sample.pitchDelta = lastSample.pitchDelta;

        sample.horizontalDelta = lastSample.horizontalDelta;
        sample.yawDelta = lastSample.yawDelta;
      } else {
        // verticalDelta and horizontalDelta must be set before pitchDelta and yawDelta, which
        // difference them.
        sample.verticalDelta = verticalDelta(sample);
        sample.horizontalDelta = horizontalDelta(sample);
        sample.pitchDelta = pitchDelta(sample);
        sample.yawDelta = yawDelta(sample);
        lastSample = sample;
      }

      if (afterShot) {
        sample.color = R.color.heat_red;
      }

      samples.add(sample);
    }

    // Cached indices restore flags and return early, so score is not recomputed and nothing is
    // rewritten.
    if (cached) {
      markPhases();
      Logger.logDebug(tag, "CLICKER_INDEX: " + getClickerIndex() + " " + "SHOT INDEX AT " + getReleaseIndex());
      return;
    }

    findShotWindow();

    boolean holding = false;
    boolean holdingGate = true;
    ScoredArrow anchor = null;

    Integer endTrim = null;
    // Walks back from the end. The release sample becomes the anchor, and later samples are
    // skipped. Samples within 2 of the anchor are orange until the first one at 2 or more, which
    // closes the gate for good. Samples within 5 are yellow, and the first at 5 or beyond sets
    // endTrim. For distances 0, 1, 1.5, 3, 1, 4, 6 going back, three are orange, three yellow, and
    // the cut is at 6.
    for (int i = samples.size() - 1; i >= 0; --i) {
      ScoredArrow sample = samples.get(i);

      if (sample.release) {
        anchor = sample;
      }

      if (sample.afterRelease) {
        continue;
      } else {
        double d = Utilities.distance(sample, anchor);
        if (d < 2.0) {
          holding = true;
        } else if (holding) {
          holdingGate = false;
        }

        // Hold zone
        if (holding && holdingGate) {
          sample.isOrangeZone = true;
          sample.isGreenZone = false;
          sample.hidden = false;
        } else if (d < 5.0) {
          sample.isYellowZone = true;
          sample.isGreenZone = false;
          sample.hidden = false;
        } else {
          // cutoff
          endTrim = i;
          break;
        }
      }
    }

    // Going back from endTrim, every sample is hidden until y falls more than 30 below the anchor
    // or 500 steps pass. minY tracks the largest y seen, and from that index up to endTrim,
    // exclusive, samples are unhidden and green.
    if (endTrim != null) {
      Float minY = null;
      Integer minYIndex = null;
      int breaker = 0;
      for (int i = endTrim; i >= 0; --i) {
        ScoredArrow sample = samples.get(i);
        sample.hidden = true;
        if (sample.y < anchor.y - 30) {
          break;
        }
        if (minY == null || minY < sample.y) {
          minY = sample.y;
          minYIndex = i;
        }
        breaker++;
        if (breaker > 500) {
          break;
        }
      }

      if (minYIndex != null) {
        for (int i = minYIndex; i < endTrim; i++) {
          samples.get(i).hidden = false;
          samples.get(i).isGreenZone = true;
        }
      }

      if (ArcheryController.getInstance().isNewSession) {
        Integer release = null;
        Float releaseY = null;
        Float maxD = null;
        // Among hidden or green samples before the release, keeps the one with the largest drop
        // below the release y. It stops once that drop exceeds sampleGapLimit.
        for (int i = samples.size() - 1; i >= 0; --i) {
          ScoredArrow sample = samples.get(i);
          if (sample.release) {
            releaseY = sample.y;
          }

          if (releaseY == null || (!sample.hidden && !sample.isGreenZone)) {
            continue;
          }

          float d = releaseY - sample.y;

          if (maxD == null || d > maxD) {
            maxD = d;
            release = i;

            if (maxD > sampleGapLimit) {
              break;
            }
          }
        }

        if (release != null) {
          // Trimming happens before any index getter runs, so the cached indices refer to the
          // shortened list.
          samples = new ArrayList(samples.subList(release, samples.size()));

          int trim = release;

          if (!digested) {
            // Uncompacted samples outside the full-rate window each stand for 4 raw points, so the
            // raw trim is scaled.
            trim *= downSampleMultiple;
          }

          trimPoints(trim);
        }
      }
    }

    if (ArcheryController.getInstance().isNewSession) {
      float total = 0.0f;
      float contributions = 0.0f;

      yawError = scoreAxis("yaw");
      pitchError = scoreAxis("pitch");

      // Only positive axis scores are averaged: yaw 90 with pitch 0 gives 90, and both at 0 or
      // below give 0.
      if (yawError > 0) {
        total += yawError;
        contributions++;
      }

      if (pitchError > 0) {
        total += pitchError;
        contributions++;
      }

      if (contributions > 0) {
        score = total / contributions;
      } else {
        score = 0.0f;
      }

      Logger.logDebug(tag, yawError + " -- " + pitchError + " calculate score = " + score);
    }

    // Saving the indices makes the next analyze on this data take the cached path.
    saveIndices();
  }

  /**
   * First special sample at or after the release index.
   */
  public Integer getArrowIndex() {
    if (arrowIndex == null) {

      int start = getReleaseIndex();

      for (int i = start; i < samples.size(); i++) {
        ScoredArrow sample = samples.get(i);
        if (sample.isSpecial) {
          arrowIndex = i;
          break;
        }
      }
    }
    return (arrowIndex == null ? 0 : arrowIndex);
  }

  /**
   * First clicker-flagged sample at or after the hold index.
   */
  public Integer getClickerIndex() {
    if (clickerIndex == null) {
      Integer start = getHoldIndex();
      if (start != null) {
        for (int i = start; i < samples.size(); i++) {
          ScoredArrow sample = samples.get(i);
          if (sample.isAltZone) {
            clickerIndex = i;
            break;
          }
        }
      }
    }
    return (clickerIndex == null ? 0 : clickerIndex);
  }

  /**
   * First green sample; the start of the chain the other getters build on.
   */
  public Integer getDrawIndex() {
    if (drawIndex == null) {
      for (int i = 0; i < samples.size(); i++) {
        ScoredArrow sample = samples.get(i);
        if (sample.isGreenZone) {
          drawIndex = i;
          break;
        }
      }
    }
    return (drawIndex == null ? 0 : drawIndex);
  }

  /**
   * First orange sample at or after the target index.
   */
  public Integer getHoldIndex() {
    if (holdIndex == null) {

      int start = getTargetIndex();

      for (int i = start; i < samples.size(); i++) {
        ScoredArrow sample = samples.get(i);
        if (sample.isOrangeZone) {
          holdIndex = i;
          break;
        }
      }
    }
    return (holdIndex == null ? 0 : holdIndex);
  }

  /**
   * Change in verticalDelta between arrow and the last stored sample, a second difference along y;
   * 0 until two samples exist.
   */
  public float yawDelta(ScoredArrow arrow) {
    if (samples.size() > 1) {
      return arrow.verticalDelta - samples.get(samples.size() - 1).verticalDelta;
    } else {
      return 0;
    }
  }

  /**
   * Returns values cached in extras when present. Otherwise it reads every second raw point over
   * the 32 before shotIndex. The first in-range reading is only a reference. Later readings within
   * 3 of it are averaged, and the first one further off ends the scan. With readings 10, 11, 12.5,
   * 14, the average pitch is 11.75. Returns null when a series is missing or nothing qualifies,
   * and caches a successful result.
   */
  public Hashtable<String, Float> estimateCant() {
    Hashtable<String, Float> retVal = new Hashtable<>();

    if (extras.has("archery_cant")) {
      retVal.put("cant", (float) extras.optDouble("archery_cant"));
      retVal.put("absolute_pitch", (float) extras.optDouble("archery_absolute_pitch"));
      return retVal;
    }

    if (absolutePitch == null) {
      Analytics.logEvent("ABSOLUTE_PITCH_NULL_1");
      return null;
    }

    if (absoluteRoll == null) {
      Analytics.logEvent("CANT_NULL_1");
      return null;
    }

    int limit = 32;
    Float previous = null;

    float totalPitch = 0.0f;
    float totalCant = 0.0f;
    // Counts the averaged readings; it shadows the samples list, since indices here address raw
    // series.
    float samples = 0.0f;

    for (int i = shotIndex - limit; i < shotIndex; i += 2) {
      if (i < 0 || i >= absolutePitch.size()) {
        continue;
      }

      float current = absolutePitch.get(i);
      if (previous != null) {
        // compared against the first reading in the window
        if (Math.abs(previous - current) < 3) {
          totalPitch += current;
          totalCant += absoluteRoll.get(i);
          samples++;

        } else {
          break;
        }
      } else {
        previous = current;
      }
    }

    if (samples == 0) {
      return null;
    }

    float cant = totalCant / samples;
    float absPitch = totalPitch / samples;

    retVal.put("cant", cant);
    retVal.put("absolute_pitch", absPitch);

    try {
      extras.put("archery_cant", cant);
      extras.put("archery_absolute_pitch", absPitch);
    } catch (JSONException e) {
      Logger.logError(tag, "" + e, e);
    }

    return retVal;
  }

  /**
   * Difference in y from the last stored sample; 0 for the first sample.
   */
  public float verticalDelta(ScoredArrow arrow) {
    if (samples.size() > 0) {
      return arrow.y - samples.get(samples.size() - 1).y;
    } else {
      return 0;
    }
  }

  /**
   * First release-flagged sample at or after the hold index.
   */
  public Integer getReleaseIndex() {
    if (releaseIndex == null) {

      int start = getHoldIndex();

      for (int i = start; i < samples.size(); i++) {
        ScoredArrow sample = samples.get(i);
        if (sample.release) {
          releaseIndex = i;
          break;
        }
      }
    }
    return (releaseIndex == null ? 0 : releaseIndex);
  }

}
