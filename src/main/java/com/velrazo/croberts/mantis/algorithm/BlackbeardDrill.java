/*
 * Configures a drill on BaseDryFireDetector. withAlgorithmId delegates to configureDrill, which
 * sets fixed naming, window and timing fields, passes a comma-separated list of fifteen numbers to
 * parseValues, and then calls loadSettings.
 */
package com.velrazo.croberts.mantis.algorithm;

public class BlackbeardDrill extends BaseDryFireDetector {

	@Override
	public DetectionAlgorithm withAlgorithmId(int algorithmId) {
    	configureDrill(algorithmId);
    	return this;
	}

    public BlackbeardDrill configureDrill(int algorithmId) {
        isDefault = false;
        gunType = 1;
        this.algorithmId = algorithmId;
        displayName = "Blackbeard";
        shortName = "BLKBRD";
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore = 0;
        detectionDelay = 0.700f;
        parseValues("0.3, 31.0, 0.2, 0.2, 181.0, 38.0, 2.15, 23.0, 20.0, 0.98, 20.0, 15.0, 0.48, 15.0, 0.0");
        super.loadSettings();
        return this;
    }

}
