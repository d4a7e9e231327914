/*
 * Shows every sport type as a row in a single-column list and turns a tap on a row into the start
 * of a drill. `loadResults` rebuilds `drillItems` from `SportType.getAll()` and refreshes the
 * adapter. `DrillAdapter` draws one `DrillViewHolder` per entry. Each row's button calls
 * `startDrill`, which writes the chosen sport into the shared `ShotgunSettings` singleton before
 * it notifies the `listener` inherited from `BaseListFragment`. The adapter and the entry list are
 * fields of the fragment, so both the inner classes and `loadResults` work on the same list.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.fragments.calibration.BaseListFragment;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.model.shotgun.SportType;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ShotgunDrillsFragment extends BaseListFragment {

    private String logTag = "ShotgunDrillsFragment";

    private DrillAdapter drillAdapter = new DrillAdapter();
    /**
     * Backing list for `DrillAdapter`. It holds one `DrillEntry` per sport, in the order
     * `SportType.getAll()` returns them.
     */
    protected ArrayList<DrillEntry> drillItems = new ArrayList<>();

    /**
     * The settings are written before the listener is called, so whatever reacts to the selection
     * already sees the new sport with the gun position reset to 0. With no listener, the settings
     * still change but nothing starts.
     */
    private void startDrill(SportType sport) {
        ShotgunSettings.getInstance().setSport(sport.getSportCode());
        ShotgunSettings.getInstance().setShotgunPosition(0);
        if (listener != null) {
            Logger.logDebug(logTag, "READY!");
            // Every sport reports the same drill, index 0. The chosen sport reaches the listener
            // only through `ShotgunSettings`.
            listener.onResultSelected(Drill.fromIndex(0));
        } else Logger.logDebug(logTag, "NULL LISTENER");
    }

    @Override
    protected void loadResults() {

        // Clearing first keeps repeated loads from appending a second copy of every sport.
        drillItems.clear();

        ArrayList<SportType> sports = SportType.getAll();
        Logger.logDebug(logTag, "Sports: " + sports.size());
        for (int i = 0; i < sports.size(); i++) {
            SportType sport = sports.get(i);
            DrillEntry entry = new DrillEntry();
            entry.drill = sport;
            drillItems.add(entry);
        }

        // A full refresh is needed because the whole list was replaced.
        drillAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drill_list, container, false);

        resultsList = root.findViewById(R.id.drills_list);
        // A grid with span count 1 lays the rows out as a plain vertical list.
        resultsList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        resultsList.setAdapter(drillAdapter);

        return root;
    }

    public class DrillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return drillItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            DrillEntry entry = drillItems.get(position);
            // The cast holds because `onCreateViewHolder` only ever creates `DrillViewHolder`.
            DrillViewHolder drillHolder = (DrillViewHolder) vh;
            drillHolder.bind(entry.drill);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            int layoutId = R.layout.item_drill;

            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

            return new DrillViewHolder(v);
        }

        public class DrillViewHolder extends RecyclerView.ViewHolder {

            public TextView drillName;

            private View divider;
            private View historyButton;
            private View drillButton;

            public DrillViewHolder(View itemView) {
                super(itemView);

                historyButton = itemView.findViewById(R.id.button_history);
                drillName = itemView.findViewById(R.id.drill_name);
                divider = itemView.findViewById(R.id.divider);
                drillButton = itemView.findViewById(R.id.drill_button);

            }

            public void bind(final SportType sport) {
                // The history button is hidden on every bind, so recycled rows never show it.
                historyButton.setVisibility(View.GONE);
                // The click listener is replaced on each bind, so a recycled row starts the sport
                // it currently shows, not the one it was first created for.
                drillButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDrill(sport);
                    }
                });

                drillName.setText(getString(sport.getNameResId()));
                divider.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Wrapper that pairs one list row with the sport it starts.
     */
    public class DrillEntry {
        public SportType drill;

    }

}
