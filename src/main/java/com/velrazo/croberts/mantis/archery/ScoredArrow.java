/*
 * Trace sample that adds target-zone flags, release-phase movement values and drawing hints on top
 * of TraceSnapshot. clone copies the base state through copyFrom and then every field here by
 * hand, then sets the colour from the zone flags. Any new field must be added to clone as well, or
 * it will be lost in copies such as those ShotSequenceBuilder makes.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.trace.TraceSnapshot;
import com.velrazo.croberts.mantis.shotgun.R;

public class ScoredArrow extends TraceSnapshot {

  public boolean isSpecial;
  public boolean isYellowZone;
  public boolean isOrangeZone;
  public boolean isAltZone;
  public boolean isRedZone;
  public boolean isGreenZone;

  /**
   * Copied by clone along with the zone flags.
   */
  public boolean hidden;

  // Release phase and per-sample movement, set by ArcheryShotAnalyzer.analyze
  public boolean release;
  public boolean afterRelease;
  public boolean interpolated;
  /**
   * ShotSequenceBuilder plots this value, or horizontalDelta, as a sample's y.
   */
  public float verticalDelta;
  public float horizontalDelta;
  public float pitchDelta;
  public float yawDelta;
  /**
   * Boxed so that null can stand for "no value".
   */
  public Float absolutePitch;
  public Float absoluteRoll;

  // Drawing hints; highlightColor is null when the point is not highlighted
  public boolean outlined;
  public boolean highlighted;
  public Integer highlightColor;
  public float rotation;

  public ScoredArrow(float x, float y) {
    super(x, y);
  }

  @Override
  protected ScoredArrow clone() {
    ScoredArrow arrow = new ScoredArrow(x, y);

    arrow.copyFrom(this);

    arrow.isGreenZone = isGreenZone;
    arrow.hidden = hidden;
    arrow.isYellowZone = isYellowZone;
    arrow.isOrangeZone = isOrangeZone;
    arrow.isSpecial = isSpecial;
    arrow.isRedZone = isRedZone;
    arrow.isAltZone = isAltZone;

    arrow.release = release;
    arrow.afterRelease = afterRelease;
    arrow.interpolated = interpolated;
    arrow.verticalDelta = verticalDelta;
    arrow.horizontalDelta = horizontalDelta;
    arrow.pitchDelta = pitchDelta;
    arrow.yawDelta = yawDelta;
    arrow.absolutePitch = absolutePitch;
    arrow.absoluteRoll = absoluteRoll;

    arrow.outlined = outlined;
    arrow.highlighted = highlighted;
    arrow.highlightColor = highlightColor;
    arrow.rotation = rotation;

    // Any colour set before is replaced here. A zeroed arrow is whiteSlight in the red zone and
    // heat_red otherwise. Otherwise orange beats yellow, yellow beats green, and teal is the
    // fallback, so an arrow flagged both orange and yellow comes out orange.
    if(arrow.zeroed) {
      if(arrow.isRedZone) arrow.color = R.color.whiteSlight;
      else arrow.color = R.color.heat_red;
    }
    else {
      if (arrow.isOrangeZone) arrow.color = R.color.heat_orange;
      else if (arrow.isYellowZone) arrow.color = R.color.heat_yellow;
      else if (arrow.isGreenZone) arrow.color = R.color.heat_green;
      else {
        arrow.color = R.color.heat_teal;
      }
    }
    return arrow;
  }
}
