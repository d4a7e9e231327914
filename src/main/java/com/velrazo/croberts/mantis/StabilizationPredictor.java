/*
 * Singleton that feeds 350 x samples and 350 y samples to a TensorFlow model read from the
 * stabilization_model.pb asset, and returns the one output value.
 */
package com.velrazo.croberts.mantis;

import android.content.Context;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.util.ArrayList;

public class StabilizationPredictor {

    private static StabilizationPredictor instance;

    private TensorFlowInferenceInterface model;

    public static StabilizationPredictor getInstance() {
        if (instance == null) {
            instance = new StabilizationPredictor();
        }
        // The model is rebuilt from the asset on every getInstance call, so DataController's
        // context must be set whenever an instance is requested.
        instance.loadModel(DataController.getInstance().context);
        return instance;
    }

    private void loadModel(Context context) {
        model = new TensorFlowInferenceInterface(context.getAssets(), "stabilization_model.pb");
    }

    public float predict(ArrayList<Float> xC, ArrayList<Float> yC) {
        // x samples fill slots 0-349 and y samples fill 350-699, so yC.get(0) lands at index 350.
        // Both lists need at least 350 entries or get throws IndexOutOfBoundsException; any later
        // entries are ignored.
        float[] inArray = new float[700];
        for (int i = 0; i < 350; i++) {
            inArray[i] = xC.get(i);
        }
        for (int i = 0; i < 350; i++) {
            inArray[i+350] = yC.get(i);
        }
        // Fed as a single row of shape [1, 700].
        long[] shape = new long[2];
        shape[0] = 1;
        shape[1] = inArray.length;
        String[] outputs = new String[1];
        outputs[0] = "dense_3/Sigmoid";
        String output_0 = outputs[0];
        float[] output = new float[]{0f};
        model.feed("sequential_1_input", inArray, shape);
        model.run(outputs);
        model.fetch(output_0, output);
        return output[0];
    }
}
