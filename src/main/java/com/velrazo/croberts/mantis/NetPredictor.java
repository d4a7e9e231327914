/*
 * Lazily created singleton that runs a TensorFlow graph, loaded from an app asset, on one input
 * vector and returns the single float it produces.
 */
package com.velrazo.croberts.mantis;

import com.velrazo.croberts.mantis.session.ShooterSettings;

import java.io.IOException;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class NetPredictor {

    private static NetPredictor instance;

    private TensorFlowInferenceInterface model;

    public static NetPredictor getInstance() {
        if (instance == null) {
            instance = new NetPredictor();
        }
        return instance;
    }

    /**
     * loadNet must run first. The input is fed as a batch of one row, so 12 values give shape [1,
     * 12], and one output value is fetched.
     */
    public float predict(float[] input) throws IOException {
        long[] shape = new long[2];
        shape[0] = 1;
        shape[1] = input.length;
        String[] outputs = new String[1];
        outputs[0] = "dense_3/Sigmoid";
        String output_0 = outputs[0];
        float[] output = new float[]{0f};
        model.feed("sequential_1_input", input, shape);
        model.run(outputs);
        model.fetch(output_0, output);
        return output[0];
    }

    public void loadNet(String fileName) {
        // The file name is recorded in ShooterSettings before loading; DataController's context
        // must already be set to reach the assets.
        ShooterSettings.getInstance().setAlgorithm(fileName, "set_net");
        model = new TensorFlowInferenceInterface(DataController.getInstance().context.getAssets(), fileName);
    }
}
