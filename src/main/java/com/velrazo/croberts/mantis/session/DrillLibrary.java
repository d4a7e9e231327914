/*
 * Holds collections of Drill objects as libraries: one cached instance that is either restored
 * from the current user's saved preferences or filled with every drill, plus unsaved all, popular
 * and recent views built by getAllLibraries. fromJson and fetchPopularDrills both turn JSON
 * entries into drills by looking up each "drill_id" through Drill.findById and copying its
 * "popularity" onto the drill found. toggleDrill adds or removes a drill and then calls the empty
 * onChanged hook, which a subclass can override to react to edits.
 */
package com.velrazo.croberts.mantis.session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;

public class DrillLibrary {

    /**
     * Receives the drills built from the server's popular-drills reply.
     */
    public interface PopularCallback {
        void onLoaded (ArrayList<Drill> drills);
    }

    /**
     * Set by the first getInstance call; later calls reuse it without reading preferences again.
     */
    private static DrillLibrary instance;
    /**
     * True only when the library was rebuilt from saved preferences.
     */
    private boolean loaded;
    private boolean popular;
    private boolean recent;
    private String name;

    private ArrayList<Drill> drills = new ArrayList<Drill>();

    public static DrillLibrary getInstance() {

        if (instance == null) {

            // A null result means nothing is saved under the current account's key, so the library
            // starts with every drill.
            JSONObject json = loadSaved();

            if (json == null) {
                Logger.logDebug("DrillLibrary", "new library");
                instance = new DrillLibrary();
                instance.addAllDrills();
            }
            else {
                Logger.logDebug("DrillLibrary", "existing library");
                instance = DrillLibrary.fromJson(json);
                instance.loaded = true;
            }

        }

        return instance;

    }

    /**
     * Builds three fresh libraries in a fixed order (all, popular, recent). Only the first gets
     * drills here; the other two carry just their flag and start empty. None of them is the cached
     * instance.
     */
    public static ArrayList<DrillLibrary> getAllLibraries() {

        ArrayList<DrillLibrary> libraries = new ArrayList<>();

        DrillLibrary all = new DrillLibrary();
        DrillLibrary popular = new DrillLibrary();
        popular.popular = true;
        DrillLibrary recent = new DrillLibrary();
        recent.recent = true;

        for (Drill drill : Drill.getAll())
            all.drills.add(drill);

        libraries.add(all);
        libraries.add(popular);
        libraries.add(recent);

        return libraries;

    }

    /**
     * A null json or a missing "drills" array gives an empty library; entries that are not
     * objects, or whose id finds no drill, are skipped.
     */
    public static DrillLibrary fromJson(JSONObject json) {

        DrillLibrary library = new DrillLibrary();

        if (json != null) {

            library.name = json.optString("name");

            JSONArray drills = json.optJSONArray("drills");
            if (drills != null) {
                for (int i = 0; i < drills.length(); i++) {
                    JSONObject drillJson = drills.optJSONObject(i);
                    if (drillJson != null) {
                        Drill drill = Drill.findById(drillJson.optInt("drill_id"));
                        if (drill != null) {

                            // The popularity is written onto the Drill that findById returned, and
                            // it is 0 when the key is absent.
                            drill.popularity = drillJson.optInt("popularity");
                            library.drills.add(drill);

                        }
                    }
                }
            }
        }

        return library;

    }

    private static JSONObject loadSaved() {
        // The key ends with the user's pk, so each account has its own saved library.
        return Prefs.getJsonObject("DRILL_LIBRARY_" + Account.current().getUserPk());
    }

    /**
     * Posts an empty parameter object to "get-popular-drills". The callback runs only when the
     * reply has a "drills" array, and it receives an empty list if no entry qualifies.
     */
    public static void fetchPopularDrills (final PopularCallback callback) {

        JSONObject params = new JSONObject();

        ApiRequest request = new ApiRequest();
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject json) {

                JSONArray array = json.optJSONArray("drills");
                if (array != null) {

                    ArrayList<Drill> drills = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            int popularity = object.optInt("popularity");
                            // Entries with zero, negative or missing popularity are dropped before
                            // any lookup.
                            if (popularity > 0) {
                                Drill drill = Drill.findById(object.optInt("drill_id"));
                                if (drill != null) {

                                    drill.popularity = popularity;
                                    drills.add(drill);

                                }
                            }
                        }

                    }

                    if (callback != null)
                        callback.onLoaded(drills);

                }

            }
        };
        request.post("get-popular-drills", params);

    }

    private void addAllDrills() {
        for (Drill drill : Drill.getAll())
            instance.drills.add(drill);
    }

    /**
     * List.contains compares with equals, so this probe carrying only the id matches a stored
     * drill only as far as Drill.equals looks at the id.
     */
    public boolean containsDrill (int drillId) {
        Drill drill = new Drill();
        drill.id = drillId;
        return drills.contains(drill);
    }

    /**
     * Returns the live list, so callers that edit it bypass toggleDrill and onChanged.
     */
    public ArrayList<Drill> getDrills() {
        return this.drills;
    }

    public String getName() {
        return name;
    }

    public boolean isRecent() {
        return recent;
    }

    public boolean isPopular() {
        return popular;
    }

    /**
     * A drill already present by equals is removed once; otherwise it is appended at the end.
     * onChanged runs in both cases.
     */
    public void toggleDrill (Drill drill) {

        if (drills.contains(drill))
            drills.remove(drill);
        else
            drills.add(drill);

        this.onChanged();

    }

    public void onChanged() {}

}
