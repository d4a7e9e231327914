/*
 * Stand-in for TensorFlow Android's inference interface: the served engine's native libraries
 * load on no JVM here, and the maker's .pb model files can't be had. It takes the model's file
 * name, keeps the fed input, and fetch leaves the output array as the caller gave it: with no
 * model there is no prediction.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

public class TensorFlowInferenceInterface {
    private final String modelFile;
    private float[] input;

    public TensorFlowInferenceInterface(AssetManager assets, String modelFile) {
        this.modelFile = modelFile;
    }

    public void feed(String inputName, float[] src, long... dims) {
        input = src;
    }

    public void run(String[] outputNames) {
    }

    public void fetch(String outputName, float[] dst) {
    }
}
