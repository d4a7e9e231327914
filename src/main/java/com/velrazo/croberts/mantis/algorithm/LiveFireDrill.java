/*
 * Detects live-fire events in "V1" packets. A value must rise at least threshold above a baseline
 * from the preceding samples and must not be exceeded by them. detectsTrigger flags recent
 * filtered samples that are positive or smaller in magnitude than the raw or high-frequency
 * samples. A neural net over 30 algorithm values confirms each sequence. withAlgorithmId maps the
 * id to a gun type.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class LiveFireDrill extends DetectionAlgorithm {

	@Override
	public boolean detectsShot(ArrayList<Float> rawValues, ArrayList<Float> energies, int i) {
		return false;
	}

	@Override
	public int locateShot(ArrayList<Float> rawValues, int i) {
		return i;
	}

	@Override
	public boolean detectsEvent(ArrayList<Float> values, int i) {
		// The baseline is Utilities.averageRange over i-9 to i+1, so i must be at least 9.
		float slopeIntercept = Utilities.averageRange(values, i - 9,
				i + 1);
		if (values.get(i + 1) < slopeIntercept + threshold) {
			return false;
		}

		int counter = 0;
		int endrange = i+1;
		// For gunType 0 the comparison stops at i-5, leaving samples i-4 to i unchecked; otherwise
		// i-9 to i are all checked. A count of zero means values[i+1] is at least every checked
		// sample.
		if (gunType == 0) {
			endrange = i - 4;
		}
		for (int k = i - 9; k < endrange; k++) {
			if (values.get(k) > values.get(i+1)) {
				counter++;
			}
		}
		return counter == 0;
	}

	@Override
	public boolean detectsTrigger(ArrayList<Float> rawValues, ArrayList<Float> highFreqs,
								  ArrayList<Float> filteredRaw, int i) {
		// When gangsterLenient is set, trigger detection is turned off entirely.
		if (gangsterLenient) {
			return false;
		}
		// Checks j from max(i-11, 0) to i-2. The first positive filtered sample, or one whose
		// magnitude is below the raw or high-frequency magnitude at the same index, returns true.
		int startrange = Math.max((i - 11), 0);
		for (int j = startrange; j < i - 1; j++) {
			if (filteredRaw.get(j) > 0) {
				return true;
			}

			float f1 = Math.abs(filteredRaw.get(j));
			float n1 = Math.abs(rawValues.get(j));
			float h1 = Math.abs(highFreqs.get(j));
			if (f1 < n1 || f1 < h1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean detectsSequence(ArrayList<Float> algData, ArrayList<Integer> counts, int i) {
		// Reads algData from i-14 to i+15, so i must be at least 14.
		float input[] = new float[30];

		for (int j = 0; j < 30; j++) {
			input[j] = algData.get(i - 14 + j);
		}

		try {
			double res = NetPredictor.getInstance().predict(input);

			if (res > 0.5) {
				return true;
			}
		} catch (IOException e) {
			Logger.logInfo("DataPipe", "Neural net threw an exception!" + e);
		}

		return false;
	}

	@Override
	public DetectionAlgorithm withAlgorithmId(int algorithmId) {
		isDefault = true;
		// Ids 3 and 6 are defaults with gunType 0 and 1; any other id becomes non-default and
		// gunType is not set here.
		if (algorithmId == 3) {
			gunType = 0;
		} else if (algorithmId == 6) {
			gunType = 1;
		} else {
			isDefault = false;
		}
		this.algorithmId = algorithmId;
		displayName = Utilities.getStringResource(R.string.live_fire_universal) ;
		shortName = Utilities.getStringResource(R.string.live).toUpperCase();
		windowSize = 100;
		packetType = "V1";
		fireType = 1;
		minScore = 0;
		detectionDelay = 0.000f;
		threshold = 0.5f;
		requiredCount = 16;
		modelFile = "live_model.pb";
		super.loadSettings();
		return this;
	}

}
