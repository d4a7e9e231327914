package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.trace.BaseTrace;

import java.util.ArrayList;

/**
 * Lays out analyzer samples as a sequence. Each sample's x becomes its position and its y comes
 * from its vertical movement (useFirstY) or its horizontal movement.
 */
public class ShotSequenceBuilder extends BaseArcheryTrace {

  public String mode = "SET_UP";
  public boolean useFirstY = true;

  public int shotCount = 1;

  public ShotSequenceBuilder() {
    super();
  }

  public void addShot(ScoredArrow arrow, int position) {
    // The sample is cloned so that overwriting x and y leaves the analyzer's own samples
    // unchanged.
    ScoredArrow clone = arrow.clone();
    clone.x = position;
    if(useFirstY) clone.y = arrow.verticalDelta;
    else clone.y = arrow.horizontalDelta;

    points.add(clone);
    baseBox.addPoint(clone);
  }

  /**
   * Determine the largest point
   */
  public float getMaxValue() {
    // Gives the largest absolute y. In FOLLOW_THROUGH mode zeroed samples are skipped. The floor
    // of 0.01 keeps the result usable as a nonzero divisor.
    Float maxY = 0.0f;
    for(ScoredArrow arrow : points) {
      // skip these
      if(arrow.zeroed && mode.equals("FOLLOW_THROUGH")) continue;
      // keep as is
      if(maxY == null) maxY = arrow.y;
      else {
        float y = Math.abs(arrow.y);
        if(y > maxY) {
          maxY = y;
        }
      }
    }
    if(maxY != null && maxY < 0.01) {
      maxY = 0.01f;
    }
    return maxY != null ? maxY : 0.01f;
  }

  public void build(ArcheryShotAnalyzer config) {
    // Every build starts from an empty sequence. A null config leaves it empty.
    reset();

    if(config == null) return;

    shotCount = 0;

    this.config = config;

    Integer index = config.getReleaseIndex();

    if(index != null) {
      int i;
      if(mode.equals("AIM")) {
        // most recent is furthest to the right
        ArrayList<ScoredArrow> zone = new ArrayList<>();
        // The walk runs backwards from the release sample while samples are in the yellow or
        // orange zone. Only inactive samples are kept. Inserting at the front gives the oldest
        // sample position 0.
        for (i = index; i >= 0; i--) {
          ScoredArrow arrow = config.samples.get(i);
          if (!arrow.isYellowZone && !arrow.isOrangeZone) break;

          if(!arrow.active) {
            zone.add(0, arrow);
            shotCount++;
          }
        }

        // now add to points list
        for(i=0; i<zone.size(); i++) {
          addShot(zone.get(i), i);
        }

      } else if(mode.equals("FOLLOW_THROUGH")) {
        // most recent is furthest to the right
        Integer peakIndex = config.getHoldIndex();
        // Without a hold index the window starts 150 samples before release and ends 24 after it.
        // For example, release 200 covers indexes 50 to 224. Indexes out of range are skipped.
        if(peakIndex == null) peakIndex = index-150;

        int p = 0;
        for (i = peakIndex; i < index + 25; i++) {
          if (i < 0 || i >= config.samples.size()) continue;
          ScoredArrow arrow = config.samples.get(i);
          if(!arrow.active) {

            addShot(arrow, p);
            shotCount++;

            p++;

          }
        }
      } else {
        Integer stance = config.getTargetIndex();

        if(stance != null) {
          // samples before the target index
          int v = 0;
          // This takes samples 0 to stance-2. For example, stance 10 covers indexes 0 to 8.
          float gap =  Math.max(stance - 1, 0);
          for (i = 0; i < gap; i++) {
            ScoredArrow arrow = config.samples.get(i);
            if (!arrow.active) {
              addShot(arrow, v);
              shotCount++;
              v++;
            }
          }
        }
      }
    }
  }

  @Override
  public BaseTrace getTrace(int i) {
    return null;
  }

  @Override
  public int getTraceCount() {
    return 0;
  }

  @Override
  public Point2 getStackPoint() {
    return null;
  }
}
