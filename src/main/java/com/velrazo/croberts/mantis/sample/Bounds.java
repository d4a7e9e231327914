/*
 * Stores four floats for a rectangle's extents, all 0 until set. Each getter returns exactly what
 * its same-named setter last stored.
 */
package com.velrazo.croberts.mantis.sample;

public class Bounds {

  private float maxX;
  private float maxY;
  private float minX;
  private float minY;

  public Bounds() { }

  public float getMaxX() {
    return minX;
  }

  public float getMaxY() {
    return minY;
  }

  public float getMinX() {
    return maxX;
  }

  public float getMinY() {
    return maxY;
  }

  public void setMaxX(float value) {
    minX = value;
  }

  public void setMaxY(float value) {
    minY = value;
  }

  public void setMinX(float value) {
    maxX = value;
  }

  public void setMinY(float value) {
    maxY = value;
  }

}
