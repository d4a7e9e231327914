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

  public boolean hidden;

  public ScoredArrow(float x, float y) {
    super(x, y);
  }

  @Override
  protected ScoredArrow clone() {
    // copyFrom copies the base fields. The zone flags are copied next, because the color below is
    // derived from them.
    ScoredArrow arrow = new ScoredArrow(x, y);

    arrow.copyFrom(this);

    arrow.isGreenZone = isGreenZone;
    arrow.hidden = hidden;
    arrow.isYellowZone = isYellowZone;
    arrow.isOrangeZone = isOrangeZone;
    arrow.isSpecial = isSpecial;
    arrow.isRedZone = isRedZone;
    arrow.isAltZone = isAltZone;

    // The color is always recomputed, so any copied color is replaced. For zeroed arrows, the red
    // zone gives whiteSlight and anything else gives heat_red. For the rest, orange takes
    // precedence over yellow, then green, then teal.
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
