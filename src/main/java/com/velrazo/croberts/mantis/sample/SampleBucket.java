/*
 * Collects a series of values and summarizes it in windows of pageSize values. For each window it
 * records the lowest and highest point, the average and a Bounds entry. addValue updates the
 * running window and closes it on its last value; setPageSize replays every stored value to
 * rebuild the summaries for the new size.
 */
package com.velrazo.croberts.mantis.sample;

import com.velrazo.croberts.mantis.session.Point2;

import java.util.ArrayList;

public class SampleBucket {

  private Float allTimeMax = null;
  private ArrayList<Point2> values = new ArrayList<>();
  private ArrayList<Point2> lows = new ArrayList<>();
  private ArrayList<Point2> highs = new ArrayList<>();
  private ArrayList<Point2> averages = new ArrayList<>();
  private ArrayList<Bounds> bounds = new ArrayList<>();
  private int pageSize = 50;

  private float windowSum = 0f;
  private Float windowMax = null;
  private int windowMaxIndex = 0;
  private Float windowMin = null;
  private int windowMinIndex = 0;
  private int nextWindowStart = 25;

  /**
   * x is the value's position in the series. A window that is not yet full produces no summary
   * entries.
   */
  public void addValue(Float value) {
    Point2 point = new Point2(values.size(), value);
    int index = values.size();

    if (allTimeMax == null || point.y > allTimeMax) {
      allTimeMax = point.y;
    }

    if (windowMax == null || point.y > windowMax) {
      windowMax = point.y;
      windowMaxIndex = index;
    }

    if (windowMin == null || point.y < windowMin) {
      windowMin = point.y;
      windowMinIndex = index;
    }

    windowSum += point.y;
    index += 1;

    // Close the current window once it holds pageSize values
    if (index % pageSize == 0) {
      lows.add(new Point2(windowMinIndex, windowMin));
      highs.add(new Point2(windowMaxIndex, windowMax));
      // With pageSize 50 the first window covers values 0 to 49 and its average sits at x 25, the
      // next at 75. Dividing by pageSize holds because only full windows reach here.
      averages.add(new Point2(nextWindowStart, windowSum / (float) pageSize));
      Bounds windowRect = new Bounds();
      windowRect.setMaxY(nextWindowStart);
      windowRect.setMinX(windowMax);
      windowRect.setMinY(windowMin);
      windowRect.setMaxX(point.y);
      bounds.add(windowRect);

      nextWindowStart += pageSize;
      windowSum = 0f;
      windowMax = null;
      windowMin = null;
    }

    values.add(point);
    int count = values.size();
  }

  public ArrayList<Bounds> getBounds() {
    return bounds;
  }

  /**
   * The size must be positive, since addValue takes the index modulo pageSize. nextWindowStart
   * goes back to 25 whatever the new size.
   */
  public void setPageSize(int size) {
    pageSize = size;
    ArrayList<Point2> data = (ArrayList<Point2>)values.clone();

    values.clear();
    lows.clear();
    highs.clear();
    averages.clear();
    bounds.clear();
    windowSum = 0f;
    windowMax = null;
    windowMin = null;
    nextWindowStart = 25;

    for (Point2 point : data) {
      this.addValue(point.y);
    }
  }

  public int getSize() {
    return values.size();
  }

}
