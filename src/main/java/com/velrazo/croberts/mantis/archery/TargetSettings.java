/*
 * Target defaults (distance, type, width, height) read once from Prefs and cached in a shared
 * instance, plus clicker and trace switches that read Prefs on every call.
 */
package com.velrazo.croberts.mantis.archery;

import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.Prefs;

public class TargetSettings {

  // default settings
  private static TargetSettings instance;

  public int distance = 0;
  public String type = null;
  public int width = 0;
  public int height = 0;

  /**
   * Prefs are read only on the first call; later calls return the cached values even if the prefs
   * changed since.
   */
  public static TargetSettings load() {
    if(instance == null) {
      instance = new TargetSettings();
      instance.distance = Prefs.getInt("TARGET_DISTANCE", 0);
      instance.type = Prefs.getString("TARGET_TYPE", null);
      instance.width = Prefs.getInt("TARGET_WIDTH", 0);
      instance.height = Prefs.getInt("TARGET_HEIGHT", 0);
    }
    return instance;
  }

  public boolean usesClicker() {
    // Needs both the clicker pref and gun type 4.
    return isClickerEnabled() && ShooterSettings.getInstance().getGunType() == 4;
  }

  public boolean isClickerEnabled() {
    return Prefs.getBoolean("CLICKER_ENABLED", false);
  }

  public boolean isTraceEnabled() {
    // Prefs store the opposite, "disabled", flag, so tracing is on unless it was turned off.
    return !Prefs.getBoolean("TARGET_TRACE_DISABLED", false);
  }

}
