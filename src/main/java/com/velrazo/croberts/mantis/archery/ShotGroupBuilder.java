/*
 * Builds one HeatMap group per analyzed round and merges the groups into an aggregate. The mode
 * field decides which samples around the release index go into each group. Each group's normalized
 * bounding box is added to boxes and folded into baseBox, then buildGroups calls assembleAggregate
 * once every round is added.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.trace.BaseTrace;

import java.util.ArrayList;

public class ShotGroupBuilder extends BaseArcheryTrace {

  /**
   * "AIM" and "FOLLOW_THROUGH" pick their own sample windows; any other value, including the
   * default, uses the full lead-up.
   */
  public String mode = "SET_UP";
  public ArrayList<HeatMap> groups = new ArrayList<>();

  @Override
  public void reset() {
    super.reset();
    groups.clear();
  }

  @Override
  public BaseTrace getTrace(int i) {
    return groups.get(i);
  }

  @Override
  public int getTraceCount() {
    return groups.size();
  }

  public void addGroup(ArcheryShotAnalyzer config) {
    // Analysis runs first so that the release and hold indices are available.
    config.analyze();

    HeatMap group = new HeatMap();
    Integer index = config.getReleaseIndex();
    // A release index of 0 adds no group for this round.
    if(index == 0) return;

    int i;
    if(mode.equals("AIM")) {
      // most recent is furthest to the right
      for (i = index; i >= 0; i--) {
        if(i < 0 || i >= config.samples.size()) continue;

        ScoredArrow arrow = config.samples.get(i);
        if(!arrow.hit && !arrow.isYellowZone && !arrow.isOrangeZone) break;

        group.addShot(arrow, true);
      }
    }
    else if(mode.equals("FOLLOW_THROUGH")) {
      Integer peakIndex = config.getHoldIndex();
      // Window from the hold index to 25 samples past release. With hold index 0 it starts 150
      // before release: a release at 400 gives samples 250 to 424.
      if(peakIndex == 0) peakIndex = index - 150;
      group.paused = true;
      group.hideMisses = true;
      for (i = peakIndex; i < index + 25; i++) {
        // Indices outside the sample list, such as a negative start, are skipped.
        if(i < 0 || i >= config.samples.size()) continue;
        group.addShot(config.samples.get(i), false);
      }
    } else {
      // Any other mode takes every sample from release back to the first, with the group's
      // maxDistance set to 90.
      group.running = false;
      group.maxDistance = 90;
      for (i = index; i >= 0; i--) {
        if(i < 0 || i >= config.samples.size()) continue;
        group.addShot(config.samples.get(i), true);
      }
    }

    group.config = config;
    groups.add(group);
    // The group gets its config before computeZero runs.
    group.computeZero();

    // expand box to include this in the overall heatmap
    BoundingBox clone = group.baseBox.normalizedCopy();
    boxes.add(clone);
    baseBox.include(clone);
  }

  public void buildGroups(ArrayList<ArcheryShotAnalyzer> dataList) {
    // Clears old groups and boxes so a rebuild doesn't stack on earlier results.
    reset();

    for(int i=0; i<dataList.size(); i++) {
      addGroup(dataList.get(i));
    }
    assembleAggregate();
  }

  @Override
  public Point2 getStackPoint() {
    return null;
  }
}
