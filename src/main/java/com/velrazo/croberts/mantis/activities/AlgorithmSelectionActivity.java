/*
 * Lists the detection algorithms available for one packet type, with the one currently in use
 * moved to the top, and opens an options screen for any of them. The packet type comes from a
 * one-shot preference written just before the options screen opens, or else from the session type.
 * On modern hardware with pistol settings, a two-tab toggle switches between types "H" and "E" and
 * reloads the list. The adapter's listener is attached on resume and detached on pause, so
 * callbacks arrive only while the screen is in front, and the list is reloaded on each resume.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.AlgorithmAdapter;
import com.velrazo.croberts.mantis.adapters.TabAdapter;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.ArrayList;

public class AlgorithmSelectionActivity extends MantisBaseActivity implements AlgorithmAdapter.AlgorithmListener {

    private AlgorithmAdapter algorithmAdapter = new AlgorithmAdapter();
    private String packetType;
    private TabAdapter toggleAdapter;
    private RecyclerView algorithmList;
    private RecyclerView packetTypeToggle;

    /**
     * Fetches the available list for the current packet type, removes the current algorithm
     * wherever it sits and reinserts it at index 0. With available [A, B, C] and current B, the
     * adapter receives [B, A, C]; if the current algorithm is not in the list, remove changes
     * nothing and it is still added at the front.
     */
    private void reloadAlgorithms() {

        AlgorithmRegistry algorithmRegistry = AlgorithmRegistry.getInstance();
        ArrayList<DetectionAlgorithm> algorithms = AlgorithmRegistry.getInstance().getAvailable(this.packetType);

        // Move the current algorithm to the top of the list
        DetectionAlgorithm current = algorithmRegistry.getCurrent(this.packetType);
        algorithms.remove(current);
        algorithms.add(0, current);

        this.algorithmAdapter.setItems(algorithms);
        this.algorithmAdapter.notifyDataSetChanged();
    }

    @Override
    public void onOptionsClicked(DetectionAlgorithm algorithm) {
        Log.i("chase", "Start algorithm options activity");
        Prefs.putString("packet_type_options_selection", this.packetType);
        Intent intent = new Intent(this, AlgorithmOptionsActivity.class);
        intent.putExtra("alg_code", algorithm.algorithmId);
        this.startActivity(intent);
    }

    @Override
    public void onAlgorithmSelected(DetectionAlgorithm algorithm) {

        if (!MantisDevice.getInstance().isModernHardware()) {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_algorithm_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Reads the saved type, defaulting to the session type, then clears the key so the saved
        // value applies only to this creation.
        this.packetType = Prefs.getString("packet_type_options_selection", DataController.getInstance().getSessionType());
        Prefs.putString("packet_type_options_selection", null);

        this.packetTypeToggle = (RecyclerView) this.findViewById(R.id.packet_type_toggle);

        // The packet-type toggle appears only for modern hardware with pistol settings. Otherwise
        // it is hidden and the type read above stays fixed.
        if (MantisDevice.getInstance().isModernHardware() && ShooterSettings.getInstance().isPistol()) {
            this.packetTypeToggle.setLayoutManager(new GridLayoutManager(this, 2));
            this.toggleAdapter = new TabAdapter();
            toggleAdapter.setCount(2);
            toggleAdapter.setListener(new TabAdapter.TabProvider() {
                @Override
                public String getTitle(int index) {
                    if (index == 1) {
                        return AlgorithmSelectionActivity.this.getString(R.string.holster_draw_analysis);
                    }
                    return AlgorithmSelectionActivity.this.getString(R.string.regular_drills);
                }

                @Override
                public Context getContext() {
                    return AlgorithmSelectionActivity.this;
                }

                @Override
                public void onSelected(int index) {
                    // Tab 1 maps to type "E" and tab 0 to "H"; the list is reloaded for the new
                    // type before the tab highlight moves.
                    if (index == 1) {
                        AlgorithmSelectionActivity.this.packetType = "E";
                    } else {
                        AlgorithmSelectionActivity.this.packetType = "H";
                    }

                    AlgorithmSelectionActivity.this.reloadAlgorithms();
                    AlgorithmSelectionActivity.this.toggleAdapter.setSelectedIndex(index);
                }

                @Override
                public Drawable getIcon(int index) {
                    return null;
                }
            });
            this.packetTypeToggle.setAdapter(this.toggleAdapter);
            // Any type other than "H" starts on tab 1, so "H" gives tab 0 and "E" gives tab 1.
            this.toggleAdapter.setSelectedIndex(!this.packetType.equals("H") ? 1 : 0);
        } else {
            this.packetTypeToggle.setVisibility(View.GONE);
        }

        this.algorithmList = (RecyclerView) findViewById(R.id.list_algorithms);
        this.algorithmList.setLayoutManager(new GridLayoutManager(this, 1));
        this.algorithmList.setAdapter(this.algorithmAdapter);

    }

    @Override
    protected void onPause() {
        // With the listener removed, taps in the list trigger no selection or options callbacks
        // while the screen is in the background.
        super.onPause();
        algorithmAdapter.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        algorithmAdapter.setListener(this);
        // Reloaded on each resume so the current algorithm, which may have changed on another
        // screen, is back at the top.
        reloadAlgorithms();
    }

}
