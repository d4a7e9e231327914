/*
 * A single shared object exposing the shotgun preferences. The sport is read from Prefs once, when
 * the instance is created, and then cached, while every other getter reads Prefs on each call and
 * clamps or defaults the stored value. Setters write straight to Prefs without range checks, so
 * the limits apply only on read.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class ShotgunSettings {
	private static ShotgunSettings instance;
	private String logTag = "ShotgunSettings";
	
	private int sport = 2;
	
	public static ShotgunSettings getInstance() {
		if (instance == null) {
			instance = new ShotgunSettings();
			
			instance.sport = Prefs.getInt("SHOTGUN_SPORT", 2);
		}
		
		return instance;
	}
	
	public int getHandicap() {
		int h = Prefs.getInt("SHOTGUN_HANDICAP", 16);
		
		// Stored values are clamped to 16..27, e.g. 30 reads as 27 and 10 as 16.
		if (h > 27) {
			h = 27;
		}
		
		if (h < 16) {
			h = 16;
		}
			
		return h;
	}
	
	/**
	 * Returns a ratio between ~0.005 and ~0.079, represents a small percental amount
	 */
	public float getHeatRatio() {
		int percental = getHeatThreshold();
		
		float f = percental / 100f;
		
		Logger.logDebug(logTag, "f: " + f + " percental: " + percental);
		
		// Maps 0..100 linearly onto 0.005..0.079; the default of 50 gives 0.005 + 0.5 × 0.074 =
		// 0.042.
		return 0.005f + (f * 0.074f);
	}
	
	public int getHeatThreshold() {
		int percental = Prefs.getInt("HEAT_THERSHOLD", 50);
		
		// Out-of-range values fall back to the default of 50 rather than being clamped.
		if (percental < 0 || percental > 100) {
			percental = 50;
		}
		
		return percental;
	}
	
	public int getShotgunPosition() {
		int p = Prefs.getInt("SHOTGUN_POSITION", 1);
		return p;
	}
	
	public int getSport() {
		return sport;
	}
	
	public boolean isSportSix() {
		return sport == 6;
	}

	public boolean isVelocityBreakDown() {
		return Prefs.getBoolean("VELOCITY_BREAK_DOWN", false);
	}
	
	public void setHandicap(int h) {
		Prefs.putInt("SHOTGUN_HANDICAP", h);
	}
	
	public void setHeatThreshold(int heat) {
		Prefs.putInt("HEAT_THERSHOLD", heat);
	}
	
	public void setShotgunPosition(int pos) {
		Prefs.putInt("SHOTGUN_POSITION", pos);
	}
	
	public void setSport(int sport) {
		// Updates the cached copy too, since getSport never rereads Prefs.
		this.sport = sport;
		Prefs.putInt("SHOTGUN_SPORT", sport);
	}

	public void setVelocityBreakDown(boolean selected) {
		Prefs.putBoolean("VELOCITY_BREAK_DOWN", selected);
	}
}
