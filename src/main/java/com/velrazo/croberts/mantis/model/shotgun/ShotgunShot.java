/*
 * A shotgun shot adds position, position letter, hit and outcome data to the base shot and carries
 * the extra fields through cursor rows, ContentValues and JSON. startPhysics builds the analyzer
 * once, runs the fault detector and derives the mount, lock-on and shot times from the shot's
 * flags. truncateToMatch aligns a later shot to an earlier one: it finds where the later shot's
 * pitch and yaw equal the earlier shot's values at its shot index, then drops the samples before a
 * point just after that.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import android.content.ContentValues;
import android.database.Cursor;

import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class ShotgunShot extends Shot {
	
	private String logTag = "ShotgunShot";
	
	public static int truncateToMatch(ShotgunShot shot1, ShotgunShot shot2) {
		
		ArrayList<Float> pitch1 = shot1.pitch;
		ArrayList<Float> yaw1 = shot1.yaw;
		
		ArrayList<Float> pitch2 = shot2.pitch;
		ArrayList<Float> yaw2 = shot2.yaw;
		
		// The reference is the first shot's pitch and yaw at its shot index; a match needs both
		// floats to be exactly equal at the same position in the second shot.
		float yaw = yaw1.get(shot1.shotIndex);
		float pitch = pitch1.get(shot1.shotIndex);
		
		for (int i = 0; i < yaw2.size(); i++) {
			float y2 = yaw2.get(i);
			float p2 = pitch2.get(i);
			
			if (yaw == y2 && pitch == p2) {
				
				// Integer division: a sample rate of 250 gives 2 × 20 = 40 samples past the match,
				// and rates under 100 give no offset; the result is capped at the shorter list's
				// length.
				int matchIndex = i + shot1.sampleRate / 100 * 20; 
				matchIndex = Math.min(matchIndex, Math.min(pitch2.size(), yaw2.size()));
				
				Logger.logDebug("ShotgunShot", shot2.number + ": TRUNCATING AT " + matchIndex);
				
				i = matchIndex;
				
				shot2.truncate(i);
							
				break;
			}
		}
		
		Logger.logDebug("ShotgunShot", shot1.number + "-" + shot2.number + " DID NOT FIND A MATCH");
		
		// The only return value is 0, which callers pass on to startPhysics as the start index.
		return 0;
	}
	
	public static int matchShot(ShotgunShot s) {
		return 0;
	}
	
	public double timeOffset;
	public int number = 0;
	public int sequence = 0;
	public int outcome = 2;
	public int hit = 1;
	public int position;
	public float lockOnTime;
	public String positionLetter = "";
	public ShotAnalyzer physics;
	
	public ShotFaultDetector tracker = new ShotFaultDetector();
	
	public ArrayList<ShotFlag> events = new ArrayList<ShotFlag>();
	public float mountTime;
	public float shotTime;
	public int startIndex;
	
	public void truncate(int i) {
		
		Logger.logDebug(logTag, number + ": TRUNCATING points before: " + pitch.size());
		
		// Copying the sublist drops the front samples and detaches the new list from the old one.
		pitch = new ArrayList(pitch.subList(i, pitch.size()));
		yaw = new ArrayList(yaw.subList(i, yaw.size()));
		
		Logger.logDebug(logTag, number + ": TRUNCATING shot_index was: " + shotIndex);
		
		// Both indices shift by i so they still point at the same samples; e.g. a shotIndex of 120
		// becomes 80 after cutting 40.
		shotIndex -= i;
		pullIndex -= i;
		
		Logger.logDebug(logTag, number + ": TRUNCATING shot_index now: " + shotIndex);
		
		Logger.logDebug(logTag, number + ": TRUNCATING points after: " + pitch.size());
	}
	
	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		
		position = cursor.getInt(cursor.getColumnIndex("position"));
		positionLetter = cursor.getString(cursor.getColumnIndex("position_letter"));
		hit = cursor.getInt(cursor.getColumnIndex("hit"));
	}
	
	@Override
	public void readFromJson(JSONObject obj) {
		super.readFromJson(obj);
		
		// optInt and optString give 0 and an empty string when a key is absent.
		position = obj.optInt("shotgun_position");
		positionLetter = obj.optString("shotgun_position_letter");
		hit = obj.optInt("shotgun_hit");
	}
	
	@Override
	protected ContentValues toContentValues() {
		ContentValues v = super.toContentValues();
		
		v.put("position", position);
		v.put("position_letter", positionLetter);
		v.put("hit", hit);
		
		return v;
	}
	
	@Override
	protected boolean isAccepted() {
		// Shotgun shots always pass and carry a score of 0.
		score = 0;
		
		return true;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		
		try {
			obj.put("shotgun_position", position);
			obj.put("shotgun_position_letter", positionLetter);
			obj.put("shotgun_hit", hit);
			
		} catch (Exception e) {
			Logger.logError(logTag, e.toString(), e);
		}
		
		return obj;
	}

	/**
	 * Analyzes the shot once, checks it for faults and computes its timings.
	 * 
	 * @param shotIndex
	 */
	public void startPhysics(int shotIndex) {
		// The null check makes this run once per shot; computeTimings reads the events, so it
		// comes after the analyzer and the fault check.
		if (physics == null) {
			startIndex = shotIndex;		
						
			physics = new ShotAnalyzer();
			physics.analyze(this);
			
			tracker.checkShot(this);
			
			computeTimings();
		}
	}

	public String getPositionLabel() {
		String label = "";
		
		// e.g. position 3 and letter B give 3B; a position of 0 or less leaves only the letter.
		if (position > 0) {
			label += position;
		}
		
		if (!positionLetter.isEmpty()) {
			label += positionLetter;
		}
		
		return label;
	}

	public Hashtable<String, Integer> countEvents() {
		Hashtable<String, Integer> events_count = new Hashtable<String, Integer>();
		
		for (ShotFlag f : events) {
			String reason = "";
			
			String type = f.type;
			
			if (type.equals("HOOKING")) {
				reason = "HOOKING";
			} else if (type.equals("PRESHOT")) {
				// The reason attribute may be absent; null and empty reasons, like unknown flag
				// types, are not counted.
				reason = f.attributes.get("reason");
			} else if (type.equals("WRONG_DIRECTION")) {
				reason = "WRONG DIRECTION";
			} else if (type.equals("LOW_HOLD_POINT")) {
				reason = "LOW HOLD POINT";
			} else if (type.equals("NOODLING")) {
				reason = "NOODLING";
			} else if (type.equals("JERKY")) {
				reason = "JERKY";
			}
			
			if (reason != null && !reason.isEmpty()) {
				Integer i = events_count.get(reason);
				
				if (i == null) {
					i = 0;
				}
			
				events_count.put(reason, i + 1);
			}
		}
		
		return events_count;
	}
	
	public String getEventSummary() {
		Hashtable<String, Integer> events_count = countEvents();
		
		// Hashtable key order is unspecified, so the summary order can vary; a count is shown only
		// when it is above one, e.g. JERKY (2), HOOKING.
		Enumeration<String> keys = events_count.keys();
		
		String summary = "";
		
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Integer count = events_count.get(key);
			
			if (summary.length() > 0) {
				summary += ", ";
			}
			
			summary += key;
			
			if (count > 1) {
				summary += " (" + count + ")";
			}
		}
		
		return summary;
	}

	public String getFormattedTotal() {
		// A total of 0 or less shows as --.
		float total = mountTime + lockOnTime + shotTime;
		
		if (total <= 0) {
			return "--";
		}
		
		// The pattern shows two decimals with no forced leading zero, so 0.5 prints as .50.
		DecimalFormat f = new DecimalFormat("#.00");
		
		return f.format(total);
	}
	
	public boolean isOutcomeFirst() {
		// Outcome 0 counts as both first and second.
		return outcome == 0 || outcome == 5;
	}
	
	public boolean isOutcomeSecond() {
		return outcome == 0 || outcome == 3;
	}
	
	public boolean isOutcomeThird() {
		return outcome == 1 || outcome == 4 || outcome == 6; 
	}

	/**
	 * A timing whose flags are missing keeps its earlier value, 0 by default.
	 */
	public void computeTimings() {
		ShotFlag start = null;
		ShotFlag mount = null;
		ShotFlag lockOn = null;
		ShotFlag shot = null;
		
		// the last flag of each type is used
		for (ShotFlag f : events) {
			if (f.getType().equals("START")) {
				start = f;
				
			} else if (f.getType().equals("MOUNT")) {
				mount = f;
				
			} else if (f.getType().equals("LOCKON")) {
				lockOn = f;
				
			} else if (f.getType().equals("SHOT")) {
				shot = f;
			}
		}
		
		if (start != null && mount != null) {
			// Flag index differences are divided by 100; e.g. START 100, MOUNT 250, LOCKON 400 and
			// SHOT 470 give 1.5, 1.5 and 0.7.
			mountTime = (mount.index - start.index) / 100f;
			
			// lock on time is measured from the mount
			start = mount;
		}
		
		if (start != null && lockOn != null) {
			lockOnTime = (lockOn.index - start.index) / 100f;
		} else {
			// without a lock on, shot time is measured from the latest earlier flag
			lockOn = start;
		}
		
		if (lockOn != null && shot != null) {
			shotTime = (shot.index - lockOn.index) / 100f;
		}
	}
}
