/*
 * Configures an archery detector. An event is a value rising from below 10 to above 10. The shot
 * is placed by looking back up to 20 raw samples for a rise through 1. Shot and trigger checks
 * always return false, and every sequence passes.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class ArcheryDrill extends DetectionAlgorithm {

	@Override
	public boolean detectsEvent(ArrayList<Float> values, int i) {
		// Reads index i+1, so i must be below the last index; a value of exactly 10 on either side
		// is not an event.
		return values.get(i) < 10 && values.get(i + 1) > 10;
	}

	@Override
	public boolean detectsShot(ArrayList<Float> rawValues, ArrayList<Float> energies, int i) {
		return false;
	}

	@Override
	public int locateShot(ArrayList<Float> rawValues, int i) {
		int retval = i;
		// Scans j from i-20 to i-1 and reads up to index i, so i must be at least 20. With no rise
		// through 1 the result stays i. If raw[i-7]=0.5 and raw[i-6]=1.4, the result is i-7.
		for (int j = i - 20; j < i; j++) {
			if (rawValues.get(j) < 1 &&
					rawValues.get(j + 1) > 1) {
				retval = j;
				break;
			}
		}
		return retval;
	}

	@Override
	public boolean detectsTrigger(ArrayList<Float> rawValues, ArrayList<Float> highFreqs,
								  ArrayList<Float> filteredRaw, int i) {
		return false;
	}

	@Override
	public boolean detectsSequence(ArrayList<Float> algData, ArrayList<Integer> counts, int i) {
		return true;
	}

	@Override
	public DetectionAlgorithm withAlgorithmId(int algorithmId) {
		isDefault = false;
		gunType = 6;
		this.algorithmId = algorithmId;
		displayName = Utilities.getStringResource(R.string.archery);
		shortName = Utilities.getStringResource(R.string.archery);
		windowSize = 400;
		packetType = "H";
		minScore = 0;
		detectionDelay = 1.000f;
		threshold = 0.0f;
		requiredCount = 12;
		super.loadSettings();
		return this;
	}

}
