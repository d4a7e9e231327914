/*
 * Keeps an ordered list of shots and builds their analyzers on demand, aligning each later shot to
 * the first. The samples of all analyzed shots form one running index: findSampleLocation walks
 * the shots, skipping those without an analyzer, and getSample resolves the location it returns.
 * When updating is set, generatePhysics renormalizes analyzers that already exist.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class ShotgunSet {
	
	private String logTag = "ShotgunSet";
	private ArrayList<ShotgunShot> shots = new ArrayList<ShotgunShot>();
	public int speed = 1;
	public boolean updating = false;
	
	public ShotgunSet() {
		
	}
	
	public void addShot(ShotgunShot shot) {
		shots.add(shot);
	}
	
	public boolean containsShot(ShotgunShot shot) {
		for (ShotgunShot s : shots) {
			if (s.equals(shot)) {
				return true;
			}
		}
		
		return false;
	}
	
	// creates a physics package for each shot thats not already created
	public void generatePhysics() {
		for (int i = 0; i < shots.size(); i++) {
			ShotgunShot s = shots.get(i);
			
			ShotAnalyzer physics = s.physics;
			
			if (physics == null) {
				Logger.logDebug(logTag, "GENERATING PHYSICS!");
				if (i == 0) { // first shot, don't truncate
					s.startPhysics(ShotgunShot.matchShot(s));
				} else {
					// By the time i > 0, shot 0 already has an analyzer from its own pass, so
					// first.physics is set; its samples are trimmed again each time a later shot
					// is analyzed.
					ShotgunShot first = shots.get(0);
					first.physics.trimSamples();
				
					// this next call will trim the samples for the new shot as a side effect
					s.startPhysics(ShotgunShot.truncateToMatch(first, s));
				}
			} else {
				// Analyzers built earlier are left alone unless updating is set.
				if (updating) {
					physics.normalizeSamples();
				}
			}
		}
	}
	
	public ShotgunShot lastShot() {
		if (shots.size() > 0) {
			return shots.get(shots.size() - 1);
		}
		
		return null;
	}

	public float getMaxMetric(String type, String metric) {
		// Starting from 0 means the result is never negative, and it is 0 when no shot has an
		// analyzer or a value.
		float max = 0;
		
		for (ShotgunShot s : shots) {
			ShotAnalyzer physics = s.physics;
			if (physics == null) {
				continue;
			}
			
			Float value = physics.getScale(type, metric);
			
			if (value != null) {
				if (value > max) {
					max = value;
				}
			}
		}
		
		return max;
	}
	
	public HeatShot getSample(int index) {
		Hashtable<String, Object> loc = findSampleLocation(index);
		
		// Null when the index lies past every analyzed shot.
		if (loc != null) {			
			ShotAnalyzer physics = (ShotAnalyzer)loc.get("physics");
			Integer i = (Integer)loc.get("i");
			return physics.samples.get(i);
		}
		
		return null;
	}
	
	/**
	 * Counts the samples of analyzed shots only.
	 */
	public float getTotalPoints() {
		float total = 0;
		
		for (ShotgunShot s : shots) {
			ShotAnalyzer physics = s.physics;
			if (physics == null) {
				continue;
			}
			
			total += physics.samples.size();
		}
		
		return total;
	}
	
	// finds the shot physics holding the given overall sample index, and the index within it
	public Hashtable<String, Object> findSampleLocation(int i) {
		for (ShotgunShot s : shots) {
			ShotAnalyzer physics = s.physics;
			if (physics == null) {
				continue;
			}
			
			// Example: with shots holding 100 and 80 magnitude values, index 130 skips the first
			// shot and lands at 30 in the second.
			if (i >= physics.velocityTrack.magnitude.values.size()) {
				i -= s.physics.velocityTrack.magnitude.values.size();
				continue;
			}
			
			Hashtable<String, Object> loc = new Hashtable<String, Object>();
			
			loc.put("physics", s.physics);
			loc.put("i", i);
			
			return loc;
		}
		
		return null;
	}
	
	public ArrayList<ShotgunShot> getShots() {
		return shots;
	}

	public void refreshShot(ShotgunShot shot) {
		// Replaces the first equal shot in place, so its position in the order is kept; does
		// nothing if no shot matches.
		for (int i = 0; i < shots.size(); i++) {
			ShotgunShot s = shots.get(i);
			if (s.equals(shot)) {
				shots.remove(i);
				shots.add(i, shot);
				break;
			}
		}
	}
}
