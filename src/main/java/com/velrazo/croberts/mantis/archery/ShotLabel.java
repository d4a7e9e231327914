/*
 * Holds a single text label, left null by the no-argument constructor.
 */
package com.velrazo.croberts.mantis.archery;

public class ShotLabel {

  public String label;

  public ShotLabel() {
  }
}
