/*
 * Chooses which detection algorithm is active for each session type and remembers that choice. A
 * lazily built list of all algorithms (from DetectionAlgorithm.buildAlgorithmList) and a
 * five-entry slot cache sit behind getCurrent. Each slot belongs to one preference key, picked by
 * session type and the shooter's rifle setting. getCurrent looks in the slot cache first, then at
 * the storage key saved in Prefs, then at the first available algorithm. setCurrent writes the
 * preference, the slot and the fire type together, and reset drops both caches so the next call
 * rebuilds them.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.ArrayList;

public class AlgorithmRegistry {
    private static AlgorithmRegistry instance;
    /**
     * Holds the list returned by buildAlgorithmList. It is null until getAll first runs and again
     * after reset.
     */
    private ArrayList cachedAlgorithms;
    /**
     * One resolved algorithm per slotIndex value 0..4. A null entry makes getCurrent resolve that
     * slot from Prefs again.
     */
    private DetectionAlgorithm[] cachedSlots = new DetectionAlgorithm[5];

    /**
     * Gives -1 for any other key, but slotKey only yields these five keys, so lookups fed from
     * slotKey always land in 0..4.
     */
    private int slotIndex(String key) {
        switch (key) {
            case "current_v1_pistol_alg_uid": return 0;
            case "current_v1_rifle_alg_uid": return 1;
            case "current_pistol_alg_uid": return 2;
            case "current_rifle_alg_uid": return 3;
            case "current_holster_draw_alg_uid": return 4;
            default: return -1;
        }
    }

    /**
     * "V1" picks a v1 pistol or rifle key and "E" the holster-draw key whatever the gun. Every
     * other session type, "H" included, falls to the plain pistol or rifle key. Example: with the
     * rifle setting on, "H" gives "current_rifle_alg_uid", which is slot 3. The rifle setting is
     * read at call time, so toggling it switches slots.
     */
    private String slotKey(String sessionType) {
        return sessionType.equals("V1")
            ? (ShooterSettings.getInstance().isRifle() ? "current_v1_rifle_alg_uid" : "current_v1_pistol_alg_uid")
            : sessionType.equals("E") ? "current_holster_draw_alg_uid"
            : (ShooterSettings.getInstance().isRifle() ? "current_rifle_alg_uid" : "current_pistol_alg_uid");
    }

    public static AlgorithmRegistry getInstance() {
        if (instance == null) {
            instance = new AlgorithmRegistry();
        }
        return instance;
    }

    private DetectionAlgorithm findByStorageKey(String storageKey) {
        for (DetectionAlgorithm alg : getAll()) {
            if (alg.storageKey.equals(storageKey)) {
                return alg;
            }
        }
        return null;
    }

    public void reset() {
        cachedAlgorithms = null;
        cachedSlots = new DetectionAlgorithm[5];
    }

    public DetectionAlgorithm getCurrent(String context) {
        // Archery apps and DFMX devices get a fresh drill on every call, and neither the slot
        // cache nor Prefs is read or written.
        if (AppConfig.isArcheryApp()) {
            DetectionAlgorithm alg = new ArcheryDrill();
            alg.withAlgorithmId(24);
            return alg;
        }
        if (MantisDevice.getInstance().isDfmx()) {
            if (context.equals("E")) {
                DetectionAlgorithm alg = new DfmxeDrill();
                alg.withAlgorithmId(22);
                return alg;
            } else {
                DetectionAlgorithm alg = new DfmxDrill();
                alg.withAlgorithmId(23);
                return alg;
            }
        }

        String slot = slotKey(context);
        int index = slotIndex(slot);
        DetectionAlgorithm result = cachedSlots[index];
        if (result != null) {
            return result;
        }

        // The saved key is matched against storageKey across the whole list. If nothing matches,
        // for instance after a custom algorithm drops out of the fetched list, the first available
        // algorithm is used.
        String savedStorageKey = Prefs.getString(slot, "");
        result = findByStorageKey(savedStorageKey);
        if (result == null) {
            ArrayList<DetectionAlgorithm> available = getAvailable(context);
            if (available.isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Empty - " + context + ". All - " + getAll().size());
                FirebaseCrashlytics.getInstance().log("Model - " + MantisDevice.getInstance().getModel());
                // Every caller uses the result, so the first of all algorithms stands in.
                available = getAll();
            }
            // When the full list is empty as well, get(0) throws IndexOutOfBoundsException.
            result = available.get(0);
        }
        // A fallback choice is cached but not written to Prefs, so the saved preference only
        // changes through setCurrent.
        cachedSlots[index] = result;
        return result;
    }

    /**
     * Ids are not unique: custom algorithms and the debug revolver entry all use id 2. Custom
     * entries come first in the list, so id 2 resolves to the first custom algorithm when one
     * exists.
     */
    public DetectionAlgorithm findById(int algorithmId) {
        for (DetectionAlgorithm alg : getAll()) {
            if (alg.algorithmId == algorithmId) {
                return alg;
            }
        }
        return null;
    }

    public ArrayList<DetectionAlgorithm> getAll() {
        if (cachedAlgorithms != null) {
            return cachedAlgorithms;
        }
        cachedAlgorithms = DetectionAlgorithm.buildAlgorithmList();
        return cachedAlgorithms;
    }

    public ArrayList<DetectionAlgorithm> getAvailable(String sessionType) {
        if (MantisDevice.getInstance().isDfmx()) {
            ArrayList<DetectionAlgorithm> result = new ArrayList<DetectionAlgorithm>();
            if (sessionType.equals("E")) {
                DetectionAlgorithm alg = new DfmxeDrill();
                alg.withAlgorithmId(22);
                result.add(alg);
            } else {
                DetectionAlgorithm alg = new DfmxDrill();
                alg.withAlgorithmId(23);
                result.add(alg);
            }
            return result;
        }

        ArrayList<DetectionAlgorithm> all = getAll();
        ArrayList<DetectionAlgorithm> available = new ArrayList<DetectionAlgorithm>();
        int gunType = ShooterSettings.getInstance().getGunType();
        for (DetectionAlgorithm alg : all) {
            // An algorithm is kept only when its gun type matches the shooter's and its packetType
            // equals the session type exactly.
            if (alg.gunType != gunType || !alg.packetType.equals(sessionType)) {
                continue;
            }
            // Special models see only fire type 2 (dry) algorithms.
            if (MantisDevice.getInstance().isSpecialModel() && alg.fireType != 2) {
                continue;
            }
            available.add(alg);
        }
        return available;
    }

    public DetectionAlgorithm getFirstWithValues() {
        // Always searches "H" algorithms, whatever the current session type is.
        ArrayList<DetectionAlgorithm> algorithms = getAvailable("H");
        for (DetectionAlgorithm alg : algorithms) {
            if (alg.hasCustomValues()) {
                return alg;
            }
        }
        return null;
    }

    /**
     * Selects the first default algorithm with this fire type. If none exists, the selection and
     * the fire type stay unchanged.
     */
    public void activateForFireType(int fireType) {
        String sessionType = DataController.getInstance().getSessionType();
        ArrayList<DetectionAlgorithm> available = getAvailable(sessionType);
        for (DetectionAlgorithm alg : available) {
            if (alg.isDefault && alg.fireType == fireType) {
                setCurrent(alg);
                return;
            }
        }
    }

    /**
     * Only non-default algorithms are ever stored under the "_last_used" key, so this returns
     * false until one has been chosen.
     */
    public boolean restoreLastUsed() {
        String sessionType = DataController.getInstance().getSessionType();
        String slot = slotKey(sessionType);
        String key = slot + "_last_used";
        String lastUsedKey = Prefs.getString(key, "");
        DetectionAlgorithm lastUsed = findByStorageKey(lastUsedKey);
        if (lastUsed != null) {
            setCurrent(lastUsed);
            return true;
        }
        return false;
    }

    public void setCurrent(DetectionAlgorithm alg) {
        // The slot comes from the algorithm's own packetType together with the current rifle
        // setting, not from the session type.
        String slot = slotKey(alg.packetType);
        Prefs.putString(slot, alg.storageKey);
        cachedSlots[slotIndex(slot)] = alg;

        if (!alg.isDefault) {
            String key = slot + "_last_used";
            Prefs.putString(key, alg.storageKey);
        }

        int fireType = alg.fireType;
        // Keeps the shooter's fire type in step with the chosen algorithm.
        ShooterSettings.getInstance().setFireType(fireType);
    }
}
