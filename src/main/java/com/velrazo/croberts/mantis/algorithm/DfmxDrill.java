/*
 * Detects dry-fire events in "H" packets as a rise to at least threshold, then confirms each with
 * a neural net. The net takes a window of algorithm data plus resampled count differences. Shot
 * and trigger checks always return false, and locateShot returns the index unchanged.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class DfmxDrill extends DetectionAlgorithm {
    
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
		// The two negations mean values[i+1] >= threshold and values[i] <= threshold. With
		// threshold 0.5, a value of 0.4 followed by 0.5 counts as an event.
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
        // The input is 25 algData values from i-10 to i+14, plus 7 count deltas. Because 72/6 is
        // integer 12, counts are read at i-40, i-28, …, i+32, each minus counts[i]. Callers need i
        // >= 40 and i+32 inside counts.
        float input[] = new float[32];
        int j;
        for (j=0; j<25; j++) {
            input[j] = algData.get(i-10+j);
        }
        float countOffset = counts.get(i);
        for (j=0; j<7; j++) {
            input[25+j] = counts.get(i - 40 + j * (72/6)) - countOffset;
        }
       
        try {
            // A score above 0.5 confirms the sequence; an IOException is logged and treated as no
            // sequence.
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
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore = -1000;
        detectionDelay = 0.000f;
        threshold = 0.500f;
        requiredCount = 40;
        modelFile = "dfmx_2_model.pb";
        super.loadSettings();
        return this;
	}

}
