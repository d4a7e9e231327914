/*
 * Detects dry-fire events in "E" packets as a rise to at least threshold, then confirms them with
 * a neural net over 39 inputs. Shot and trigger checks always return false, and locateShot returns
 * the index it is given.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class DfmxeDrill extends DetectionAlgorithm {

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
		// The two negations mean values[i+1] >= threshold and values[i] <= threshold; NaN values
		// also pass these tests.
		if (!(values.get(i+1) < threshold) && !(values.get(i) > threshold)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean detectsTrigger(ArrayList<Float> rawValues, ArrayList<Float> highFreqs, ArrayList<Float> filteredRaw, int i) {
		return false;
	}

	@Override
	public boolean detectsSequence(ArrayList<Float> algData, ArrayList<Integer> counts, int i) {
		// The input takes algData from i-10 to i+14, then 14 count deltas at i-40, i-34, …, i+38,
		// each minus counts[i]. This needs i >= 40 and i+38 within counts.
		float input[] = new float[39];
		int j;
		for (j=0; j<25; j++) {
			input[j] = algData.get(i-10+j);
		}
		float countOffset = counts.get(i);
		for (j=0; j<14; j++) {
			input[25+j] = counts.get(i - 40 + j * 6) - countOffset;
		}

		try {
			// Only a score above 0.5 confirms; a failed prediction is logged and returns false.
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
		this.algorithmId = algorithmId;
		isDefault = false;
		gunType = 0;
		displayName = "DFMX";
		shortName = "DFMX";
		windowSize = 200;
		packetType = "E";
		fireType = 2;
		minScore = -1000;
		detectionDelay = 0.000f;
		threshold = 0.500f;
		requiredCount = 40;
		modelFile = "dfmxe_2_model.pb";
		super.loadSettings();
		return this;
	}

}
