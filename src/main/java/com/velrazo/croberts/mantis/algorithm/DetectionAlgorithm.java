/*
 * Base type for the shot detectors and factory for the full algorithm list. buildAlgorithmList
 * starts with custom algorithms parsed from JSON kept in Prefs under "custom_algorithms", then
 * appends built-in detectors for the app flavour. fetchCustomAlgorithms refreshes that JSON from
 * the server and resets AlgorithmRegistry so the list gets rebuilt. A subclass's withAlgorithmId
 * fills the public fields and calls loadSettings, which builds storageKey and applies saved
 * overrides. parseValues turns a comma-separated spec into components and minRequirements, which
 * findShotIndex then uses to accept or reject a buffer.
 */
package com.velrazo.croberts.mantis.algorithm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DetectionAlgorithm {
    public boolean isDefault;
    public String displayName;
    public String shortName;
    public int windowSize;
    public int minScore;
    public float threshold;
    public int requiredCount;
    public int gunType;
    public int fireType;
    public String packetType;
    public String modelFile;
    /**
     * Built in loadSettings as "displayName|fireType|packetType|gunType", for example
     * "Name|2|H|0". It is both the saved-selection value and the prefix for override keys, so two
     * algorithms with the same name and types share settings.
     */
    public String storageKey;
    public float detectionDelay;
    public int algorithmId;
    public boolean donnaDisabled;
    // Set in loadSettings: live and dry algorithms take part in the live/dry toggle, CO2 ones do
    // not.
    public boolean toggleable;

    // Custom algorithm settings
    public int gangsterWindow;
    public int gangsterPitchThreshold;
    public int gangsterRollThreshold;
    public boolean gangsterLenient;
    /**
     * The part of the last parsed spec before "min". It is kept even when the spec was rejected.
     */
    public String valuesSpec;
    /**
     * Flat triples from the spec; entries 0..2 are read separately by parseValues and
     * findShotIndex. It is null when the spec has fewer than three parts or a count not divisible
     * by three.
     */
    private float[] components;
    /**
     * Groups of four from after "min". parseValues only assigns this when "min" is present, so a
     * later spec without "min" leaves the earlier array in place.
     */
    private float[] minRequirements;
    /**
     * Equal length is required. Strings shorter than 8 characters then count as matching, and
     * longer ones match when their signed UTF-8 byte sums are equal, so reordered characters also
     * match. Example: "[]" against "[]" has length 2, so the result is true. The encoding failure
     * path also returns true.
     */
    public static boolean checksumsMatch(String Ms, String newMs) {
        if (Ms.length() != newMs.length()) {
            return false;
        }
        if (Ms.length() < 8) {
            return true;
        }

        try {
            byte[] checksum = Ms.getBytes("UTF-8");
            byte[] checksum2 = newMs.getBytes("UTF-8");
            int sum = 0;
            for (byte val : checksum) {
                sum += val;
            }
            int sum2 = 0;
            for (byte val2 : checksum2) {
                sum2 += val2;
            }
            return sum == sum2;
        } catch (UnsupportedEncodingException e) {
            Log.e("alex", "custom Alg through an exception.", e);
            return true;
        }
    }

    public static ArrayList<DetectionAlgorithm> buildAlgorithmList() {
        // Custom algorithms go first, so the first available algorithm for a session prefers a
        // custom one. Archery apps get custom ones only, because neither branch below runs for
        // them.
        ArrayList<DetectionAlgorithm> algorithms = loadCustomAlgorithms();
        DetectionAlgorithm alg;

        if (AppConfig.isShotgunApp()) {
            alg = new LiveFireRifleDetector();
            alg.withAlgorithmId(26);
            algorithms.add(alg);
            alg = new ShotgunDryFireDetector();
            alg.withAlgorithmId(25);
            algorithms.add(alg);
        } else if (!AppConfig.isArcheryApp()) {
            alg = new BaseDryFireDetector();
            alg.withAlgorithmId(10);
            algorithms.add(alg);

            alg = new BaseDryFireDetector();
            alg.withAlgorithmId(11);
            algorithms.add(alg);

            alg = new DryDoubleActionAlgorithm();
            alg.withAlgorithmId(33);
            algorithms.add(alg);

            alg = new SingleActionDryFireDetector();
            alg.withAlgorithmId(32);
            algorithms.add(alg);

            alg = new LiveFireHDetector();
            alg.withAlgorithmId(12);
            algorithms.add(alg);

            alg = new LiveFireHDetector();
            alg.withAlgorithmId(13);
            algorithms.add(alg);

            alg = new DryFireModel();
            alg.withAlgorithmId(4);
            algorithms.add(alg);

            alg = new DryFireModel();
            alg.withAlgorithmId(7);
            algorithms.add(alg);

            alg = new LiveFireDrill();
            alg.withAlgorithmId(3);
            algorithms.add(alg);
            // This debug-only entry takes a fixed spec and then reruns loadSettings, so its
            // storageKey is built from the changed display name.
            if (AppConfig.isDebug) {
                alg = new LiveFireDrill();
                alg.withAlgorithmId(2);
                alg.displayName = "Revolver (custom)";
                alg.shortName = "Revolver";
                alg.parseValues("8.0, 19, 0.2, 0.84, 39, 29, 1.26, 29, 24, 6.78, 10, 8, 4.84, 8, 5, 3.91, 5, 2, 3.5, 2, 0");
                alg.loadSettings();
                algorithms.add(alg);
            }

            alg = new LiveFireDrill();
            alg.withAlgorithmId(6);
            algorithms.add(alg);

            alg = new DryHighSensitivityModel();
            alg.withAlgorithmId(8);
            algorithms.add(alg);

            alg = new DryHighSensitivityModel();
            alg.withAlgorithmId(9);
            algorithms.add(alg);

            alg = new Ar15DryFireDetector();
            alg.withAlgorithmId(17);
            algorithms.add(alg);

            alg = new AirRifleDetector();
            alg.withAlgorithmId(18);
            algorithms.add(alg);

            alg = new AnschutzDetector();
            alg.withAlgorithmId(19);
            algorithms.add(alg);

            alg = new BlowbackModel();
            alg.withAlgorithmId(16);
            algorithms.add(alg);

            alg = new Co2QuietDetector();
            alg.withAlgorithmId(14);
            algorithms.add(alg);

            alg = new UniversalDryFireDetector();
            alg.withAlgorithmId(20);
            algorithms.add(alg);

            alg = new LiveFireUniversalDetector();
            alg.withAlgorithmId(21);
            algorithms.add(alg);

            alg = new SirtDfmDetector();
            alg.withAlgorithmId(27);
            algorithms.add(alg);

            alg = new P320DryFireDetector();
            alg.withAlgorithmId(28);
            algorithms.add(alg);

            alg = new Co2BlowbackDetector();
            alg.withAlgorithmId(29);
            algorithms.add(alg);

            alg = new CloseContactDrill();
            alg.withAlgorithmId(30);
            algorithms.add(alg);

            alg = new BlackbeardDrill();
            ((BlackbeardDrill) alg).configureDrill(31);
            algorithms.add(alg);

            alg = new EstDetector();
            alg.withAlgorithmId(34);
            algorithms.add(alg);
        }

        return algorithms;
    }
    /**
     * Starts at 0, so the first refreshIfStale always fetches. It is updated only on a successful
     * response.
     */
    private static long lastFetchTime = 0;
    public static void refreshIfStale() {
        long diff = System.currentTimeMillis() - lastFetchTime;
        // 5 * 60 * 1000 = 300000 ms, i.e. at most one fetch per five minutes after a success.
        if (diff < 5 * 60 * 1000) {
            Log.i("alex", "Custom alg fetch diff: " + diff);
            return;
        }
        fetchCustomAlgorithms(null);
    }

    /**
     * The callback runs for guests, after an unsuccessful response and after a successful one. In
     * debug builds it returns without running the callback.
     */
    public static void fetchCustomAlgorithms(final Runnable callback) {
        if (AppConfig.isDebug) {
            return;
        }

        Account account = Account.current();
        if (account.isGuest()) {
            if (callback == null) {
                return;
            }
            callback.run();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("user_pk", account.getUserPk());
            params.put("user_secret_key", account.getUserSecretKey());
        } catch (Exception e) {
            // If adding a credential fails, the request is still sent with whatever params were
            // added.
            Logger.logError("AppPermissions", "" + e, e);
        }

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (!response.optBoolean("success", false)) {
                    if (callback == null) {
                        return;
                    }
                    callback.run();
                    return;
                }
                lastFetchTime = System.currentTimeMillis();
                JSONArray algorithms = response.optJSONArray("algorithms");
                if (algorithms != null) {
                    String old = Prefs.getString("custom_algorithms", "[]");
                    // The comparison only decides whether to show the toast; the new JSON is saved
                    // either way.
                    boolean same = checksumsMatch(old, algorithms.toString());
                    if (!same) {
                        // Posting to the main looper shows the toast on the UI thread whatever
                        // thread delivers the response.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DataController.getInstance().context, "Custom Algorithm Updated", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    Prefs.putString("custom_algorithms", algorithms.toString());
                    // Clears the list and slot caches so the next lookup rebuilds the list with
                    // the new custom entries and re-resolves saved keys against it.
                    AlgorithmRegistry.getInstance().reset();
                }
                if (callback != null) {
                    callback.run();
                }
            }
        };
        request.post("get-custom-algorithms/", params);
    }

    public static DetectionAlgorithm getCurrent() {
        AlgorithmRegistry registry = AlgorithmRegistry.getInstance();
        return registry.getCurrent(DataController.getInstance().getSessionType());
    }

    /**
     * The class is chosen by packet type, then by fire type: 2 gives a dry detector, 1 a live one
     * and anything else the third kind. Every result gets id 2. Shotgun apps ignore the packet
     * type, and any other packet type yields null.
     */
    private static DetectionAlgorithm createAlgorithm(String packetType, int gunType, int fireType) {
        if (AppConfig.isShotgunApp()) return fireType == 2
                ? new ShotgunDryFireDetector().withAlgorithmId(2)
                : new LiveFireRifleDetector().withAlgorithmId(2);

        if (packetType.equals("H")) {
            return fireType == 2
                    ? new BaseDryFireDetector().withAlgorithmId(2)
                    : fireType == 1
                            ? new LiveFireHDetector().withAlgorithmId(2)
                            : new Co2QuietDetector().withAlgorithmId(2);

        } else if (packetType.equals("E")) {
            return fireType == 2
                    ? new UniversalDryFireDetector().withAlgorithmId(2)
                    : fireType == 1
                        ? new LiveFireUniversalDetector().withAlgorithmId(2)
                        : new Co2BlowbackDetector().withAlgorithmId(2);

        } else if (packetType.equals("V1")) {
            return fireType == 2
                    ? new DryFireModel().withAlgorithmId(2)
                    : fireType == 1
                        ? new LiveFireDrill().withAlgorithmId(2)
                        : new BlowbackModel().withAlgorithmId(2);

        } else {
            // Shouldn't ever get here
            Log.i("alex", "Shouldn't ever get here");
        }
        return null;
    }

    private static ArrayList<DetectionAlgorithm> loadCustomAlgorithms() {
        String jsonString = Prefs.getString("custom_algorithms", "[]");
        ArrayList<DetectionAlgorithm> algorithms = new ArrayList<DetectionAlgorithm>();
        try {
            JSONArray root = new JSONArray(jsonString);
            for (int i = 0; i < root.length(); i++) {
                JSONObject obj = root.getJSONObject(i);

                String packetType = obj.getString("packet_type");
                String gunTypeString = obj.getString("gun_type");
                // "pistol" maps to 0, "rifle" to 1, "shotgun" to 3, and any other string to 6.
                int gunType = gunTypeString.equals("pistol") ? 0 : gunTypeString.equals("rifle") ? 1 : gunTypeString.equals("shotgun") ? 3 : 6;
                String fireTypeString = obj.getString("fire_type");
                // "dry" maps to 2 and "live" to 1. Anything else becomes 3, which isCo2Fire
                // reports as CO2.
                int fireType = fireTypeString.equals("dry") ? 2 : fireTypeString.equals("live") ? 1 : 3;

                DetectionAlgorithm algorithm = createAlgorithm(packetType, gunType, fireType);
                // Entries with an unknown packet type are skipped; the rest of the array is still
                // read.
                if (algorithm == null) {
                    continue;
                }

                String firearm = obj.optString("firearm");
                if (firearm != null && !firearm.isEmpty()) {
                    // The firearm name is inserted into the custom-name format, and its
                    // upper-cased form becomes the short name.
                    algorithm.displayName = String.format(Utilities.getStringResource(R.string.custom_alg_name), firearm);
                    algorithm.shortName = firearm.toUpperCase();
                } else {
                    if (fireType == 1) {
                        algorithm.displayName = Utilities.getStringResource(R.string.live_fire_custom_alg);
                    } else if (fireType == 2) {
                        algorithm.displayName = Utilities.getStringResource(R.string.live_fire_custom_alg);
                    } else {
                        algorithm.displayName = Utilities.getStringResource(R.string.co2_custom_alg);
                    }
                    algorithm.shortName = "CUSTOM";
                }

                // These overwrite what withAlgorithmId set. loadSettings below runs again so
                // storageKey reflects the custom name and types.
                algorithm.gunType = gunType;
                algorithm.fireType = fireType;
                algorithm.packetType = packetType;

                algorithm.gangsterWindow = obj.optInt("gangster_window", 0);
                // Unless the entry gives its own values, the pitch and roll thresholds default to
                // 45, the window to 0 and both flags to false.
                algorithm.gangsterPitchThreshold = obj.optInt("gangster_pitch_thresh", 45);
                algorithm.gangsterRollThreshold = obj.optInt("gangster_roll_thresh", 45);
                algorithm.gangsterLenient = obj.optBoolean("gangster_lenient", false);
                algorithm.donnaDisabled = obj.optBoolean("donna_disabled", false);

                // A valid spec replaces the detector's threshold and requiredCount with its first
                // two numbers.
                algorithm.parseValues(obj.optString("values", ""));
                algorithm.loadSettings();
                algorithms.add(algorithm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return algorithms;
        }

        return algorithms;
    }

    public static DetectionAlgorithm getByType(String type) {
        return AlgorithmRegistry.getInstance().getCurrent(type);
    }


    // Accepts every buffer unless a subclass filters it.
    public boolean passesFilter(ArrayList<Float> buffer, int bufferSize) {
        return true;
    }
    /**
     * The default pre-filter accepts every buffer.
     */
    public boolean passesPreFilter(ArrayList<Float> buffer, ArrayList<Float> buffer2, int lastShotLoc) {
        return true;
    }

    public boolean isCo2Fire() {
        return fireType == 3;
    }

    public boolean hasCustomValues() {
        return valuesSpec != null && !valuesSpec.isEmpty();
    }

    public boolean isDryFire() {
        return fireType == 2;
    }

    public boolean isLiveFire() {
        return fireType == 1;
    }

    public boolean isShotgunType() {
        return gunType == 3;
    }

    /**
     * Example: "0.5, 3, 0.2, 0.9, 20, 10 min 0.3, 15, 5, 2" gives minRequirements [0.3, 15, 5, 2]
     * and six components. From those, threshold becomes 0.5 and requiredCount 3.
     */
    public void parseValues(String values) {
        String[] minSplit = values.split("min");
        if (minSplit.length > 1) {
            values = minSplit[0];
            String[] parts = minSplit[1].split(",");
            minRequirements = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                minRequirements[i] = Float.valueOf(parts[i]);
            }
        }

        String[] parts = values.split(",");
        // Cleared before validation, so a rejected spec leaves components null.
        components = null;

        valuesSpec = values;

        // An empty or short spec keeps the threshold and requiredCount set by withAlgorithmId.
        if (parts.length < 3) {
            return;
        }

        // A part count that is not a multiple of three shows a toast and stops, leaving components
        // null.
        if (parts.length % 3 != 0) {
            Toast t = Toast.makeText(DataController.getInstance().context, "Alex screwed something up. Send him an email to have him try again.", Toast.LENGTH_LONG);
            t.show();
            return;
        }

        components = new float[parts.length];
        Log.i("alex", "comps: " + Arrays.toString(parts));

        for (int i = 0; i < parts.length; i++) {
            components[i] = Float.parseFloat(parts[i]);
        }

        threshold = components[0];
        // The cast truncates, so 3.9 becomes 3.
        requiredCount = (int) components[1];
    }

    public void loadSettings() {
        // Locale.US keeps the numbers in the key the same whatever the device locale is.
        storageKey = String.format(Locale.US, "%s|%d|%s|%d", this.displayName, this.fireType, this.packetType, this.gunType);
        toggleable = fireType != 3;

        // load overrides
        minScore = Prefs.getInt(storageKey + "_min_score", minScore);
        detectionDelay = Prefs.getFloat(storageKey + "_detection_delay", detectionDelay);
    }

    public abstract DetectionAlgorithm withAlgorithmId(int algId);
    /**
     * Removes both overrides and then reruns withAlgorithmId, which restores the subclass
     * defaults.
     */
    public void resetSettings() {
        Prefs.remove(storageKey + "_detection_delay");
        Prefs.remove(storageKey + "_min_score");
        withAlgorithmId(algorithmId);
    }
    /**
     * Saved under storageKey, so loadSettings applies these values the next time the algorithm is
     * set up.
     */
    public void saveSettings() {
        Prefs.putFloat(storageKey + "_detection_delay", detectionDelay);
        Prefs.putInt(storageKey + "_min_score", minScore);
    }
    public void loadModel() {
        // Nothing is loaded when there is no model file.
        if (modelFile != null) {
            NetPredictor.getInstance().loadNet(modelFile);
        }
    }
    // Called as recording starts (DataPipe.resetState): the detector's model goes to the
    // predictor. Detectors that keep state for their model override it and reset that state too.
    public void releaseModel() {
        loadModel();
    }
    public abstract boolean detectsTrigger(ArrayList<Float> buffer, ArrayList<Float> buffer2, ArrayList<Float> buffer3, int bufferSize);
    public abstract boolean detectsSequence(ArrayList<Float> buffer, ArrayList<Integer> buffer2, int bufferSize);

    public abstract boolean detectsEvent(ArrayList<Float> buffer, int bufferSize);
    public abstract int locateShot(ArrayList<Float> buffer, int bufferSize);
    public abstract boolean detectsShot(ArrayList<Float> buffer, ArrayList<Float> buffer2, int bufferSize);

    public boolean isAboveMinimum(int bufferSize) {
        // Example: windowSize 400 with detectionDelay 0 uses the 0.15 floor, giving 60, so
        // bufferSize must be at least 61.
        return (double) bufferSize > ((double) windowSize) * Math.max(0.15, detectionDelay);
    }

    /**
     * Moves a detected spike to a nearby sharper turn in the (buffer3, buffer2) trace. Each step
     * computes the angle between consecutive motion vectors and 1000 times the step length. The
     * second difference of those lengths is then examined, along with the change in angle.
     * spikeIndex must be at least 12 so that the index i - 2 stays in range.
     */
    public int refineShotIndex(ArrayList<Float> buffer2, ArrayList<Float> buffer3, int spikeIndex, boolean backward) {
        int refineRadius = 10;
        int refineDist = 2; // Number of candidate offsets before the spike.
        int refineWindow = 4; // Number of samples to analyze after the spike.
        int lookAhead = 1; // Number of candidate offsets after the spike.
        int trailingWindow = 6; // Number of samples to look backward.
        if (backward) {
            refineDist = 4;
            lookAhead = 2;
        }
        ArrayList<Float> angles = new ArrayList<Float>();
        ArrayList<Float> magnitudes = new ArrayList<Float>();
        // The single angle pad and the two magnitude pads align all three difference lists.
        // Candidate k then covers data ending at sample spikeIndex-10+k.
        angles.add(0.0f);
        magnitudes.add(0.0f);
        magnitudes.add(0.0f);
        // This covers samples spikeIndex-10 through spikeIndex+3. Any sample at or past buffer3's
        // end is skipped.
        for (int i = spikeIndex - refineRadius; i < spikeIndex + refineWindow; i++) {
            if (i >= buffer3.size()) {
                continue;
            }
            float ax = buffer3.get(i - 1) - buffer3.get(i - 2);
            float ay = buffer2.get(i - 1) - buffer2.get(i - 2);
            float bx = buffer3.get(i) - buffer3.get(i - 1);
            float by = buffer2.get(i) - buffer2.get(i - 1);
            double ma = Math.sqrt(ax * ax + ay * ay);
            double mb = Math.sqrt(bx * bx + by * by);
            // A zero-length step makes this NaN. NaN fails every comparison, so that angle cannot
            // trigger a move.
            double normDot = (ax * bx + ay * by) / (ma * mb);
            double angle = Math.acos(Math.min(1.0, Math.max(-1.0, normDot))) * 180 / Math.PI;
            float mag = 1000 * (float) Math.sqrt(bx * bx + by * by);
            magnitudes.add(mag);
            angles.add((float) angle);
        }

        ArrayList<Float> diff = new ArrayList<Float>();
        ArrayList<Float> magDiff = new ArrayList<Float>();
        ArrayList<Float> magDiff2 = new ArrayList<Float>();
        for (int i = 1; i < angles.size(); i++) {
            diff.add(angles.get(i) - angles.get(i - 1));
        }

        for (int i = 1; i < magnitudes.size(); i++) {
            magDiff.add(magnitudes.get(i) - magnitudes.get(i - 1));
        }

        for (int i = 1; i < magDiff.size(); i++) {
            magDiff2.add(magDiff.get(i) - magDiff.get(i - 1));
        }

        // Forward runs try k = 9..12 and backward runs try k = 7..13. The first k whose jump
        // exceeds twice the range of the previous six second differences, or whose angle change
        // crosses 20 degrees, moves the spike by k-11. If none passes, the index comes back
        // unchanged.
        for (int i = refineRadius + 1 - refineDist; i <= refineRadius + 1 + lookAhead; i++) {
            List<Float> recentWindow = magDiff2.subList(i - trailingWindow, i);
            float mar = Collections.max(recentWindow) - Collections.min(recentWindow);
            if (magDiff2.get(i) > magDiff2.get(i - 1) + 2.0 * mar || (diff.get(i) > 20 && diff.get(i - 1) < 20)) {
                spikeIndex += i - (refineRadius + 1);
                break;
            }
        }
        return spikeIndex;
    }
    /**
     * Returns -1 to reject, or an index at or before the spike. components must be set by a valid
     * spec before this is called.
     */
    public int findShotIndex(ArrayList<Float> buffer) {
        DataPipe pipe = DataPipe.getInstance();

        float threshold = components[0];
        double tmp = components[1];
        tmp += .5;
        int offset = (int) tmp;
        int size = buffer.size();

        // Example: size 100 with components[1] = 3 gives index 97. The spike needs buffer[97] <=
        // components[0] <= buffer[98], a rising crossing.
        int index = size - offset;
        // A buffer shorter than the offset is rejected without setting a stop reason.
        if (index < 0) {
            return -1;
        }
        if (buffer.get(index) > threshold || buffer.get(index+1) < threshold) {
            pipe.setStopReason("No Shot Spike");
            return -1;
        }
        // Each later triple (threshold, start, stop) rejects the shot if any sample in
        // [size-start, size-stop) is above that threshold. Example: (0.9, 20, 10) with size 100
        // checks samples 80..89.
        for (int i = 3; i < components.length; i += 3) {
            threshold = components[i];
            tmp = components[i + 1];
            tmp += .5;
            int start = (int) tmp;
            tmp = components[i + 2];
            tmp += .5;
            int stop = (int) tmp;
            for (int j = size - start; j < size - stop; j++) {
                if (buffer.get(j) > threshold) {
                    pipe.setStopReason("Failed Net");
                    return -1;
                }
            }
        }

        int resetIndex = index;
        if (minRequirements != null) {
            // Each group (threshold, start, end, mins) needs at least mins samples above threshold
            // in [size-start, size-end). A failure returns -1 without a stop reason.
            for (int i = 0; i < minRequirements.length; i += 4) {
                threshold = minRequirements[i];
                tmp = minRequirements[i+1];
                tmp += .5;
                int start = (int) tmp;
                tmp = minRequirements[i+2];
                tmp += .5;
                int end = (int) tmp;
                tmp = minRequirements[i+3];
                tmp += .5;
                int mins = (int) tmp;
                int count = 0;
                for (int j = size - start; j < size - end; j++) {
                    if (buffer.get(j) > threshold) {
                        count++;
                    }
                }
                if (count < mins) {
                    return -1;
                }
            }
        }

        threshold = components[2];
        // windowSize / 100 is integer division, so 400 and 450 both give preShot 20.
        tmp = windowSize / 100;
        tmp *= 5;
        int preShot = (int) tmp;
        // With size 100, preShot 20 and offset 3, this scans samples 77..97. The last one below
        // components[2] becomes the result; if none is below, index itself is returned.
        for (int i = size - preShot - offset; i < index+1; i++) {
            if (buffer.get(i) < threshold) {
                resetIndex = i;
            }
        }

        return resetIndex;
    }
}
