/*
 * Feeds corrected readings into a current SampleBucket. startSegment files that bucket as a
 * finished segment and opens a new one with the tracker's page size.
 */
package com.velrazo.croberts.mantis.sample;

import java.util.ArrayList;

public class SampleTracker {

  private SampleBucket current = new SampleBucket();
  private ArrayList<SampleBucket> segments = new ArrayList<SampleBucket>();
  private int pageSize = 50;

  public void addSample(Float range) {
    Float actual = range - 5.265563e-3f;

    // Clamp the corrected value to [0, 0.5]
    if (actual < 0)
      actual = 0f;

    if (actual > 0.5f)
      actual = 0.5f;
    current.addValue(actual);
  }

  public void startSegment() {
    segments.add(current);
    current = new SampleBucket();
    current.setPageSize(this.pageSize);
  }

  public SampleBucket getLastSegment() {
    // Throws if startSegment has never been called, since segments is then empty.
    return segments.get(segments.size() - 1);
  }

  public ArrayList<SampleBucket> getSegments() {
    return segments;
  }

  public boolean isFull() {
    // True only at exactly 800 values; addSample does not check it.
    return current.getSize() == 800;
  }

  public void setPageSize(int size) {
    pageSize = size;

    current.setPageSize(size);
    for (SampleBucket segment : segments) {
      segment.setPageSize(size);
    }
  }

  public int getSegmentCount() {
    return segments.size();
  }

}
