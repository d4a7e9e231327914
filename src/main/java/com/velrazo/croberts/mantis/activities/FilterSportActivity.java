/*
 * Lists the sports for the session filter, led by an All entry, and highlights the one currently
 * selected. onResume reads the current sport code from SessionFilter.createDefault() into the
 * adapter and rebuilds the list. Tapping a row writes that sport's code, or null for All, back to
 * the same shared filter and finishes. The app then returns to the screen that opened this one.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.session.SessionFilter;
import com.velrazo.croberts.mantis.model.shotgun.SportType;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class FilterSportActivity extends MantisBaseActivity {
    private RecyclerView sportList;
    private SportAdapter sportAdapter = new SportAdapter();
    /**
     * Rows in display order: index 0 is always the All item, followed by one item per SportType.
     */
    private ArrayList<SportItem> sportItems = new ArrayList<>();

    /**
     * A null sport clears the sport filter. Either way the screen closes at once, so
     * FilterActivity's onResume picks up the change.
     */
    private void selectSport(SportType sport) {
        if (sport == null) {
            Logger.logDebug("FilterSportActivity", "SETTING TO ALL");
            SessionFilter.createDefault().setSport(null);
        } else {
            Logger.logDebug("FilterSportActivity", "SETTING TO: " + sport.getSportCode());
            SessionFilter.createDefault().setSport(sport.getSportCode());
        }
        finish();
    }

    /**
     * Rebuilds the list from scratch on each call, so repeated onResume calls add no duplicate
     * rows. Example: three sport types give four rows, with All first.
     */
    protected void loadSports() {
        sportItems.clear();
        ArrayList<SportType> types = SportType.getAll();
        Logger.logDebug("FilterSportActivity", "Sports: " + types.size());

        SportItem allItem = new SportItem();
        allItem.isAll = true;
        sportItems.add(allItem);

        for (int i = 0; i < types.size(); i++) {
            SportType type = types.get(i);
            SportItem item = new SportItem();
            item.sport = type;
            this.sportItems.add(item);
        }
        sportAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_filter_sport);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.sportList = (RecyclerView) findViewById(R.id.drills_list);
        this.sportList.setLayoutManager(new GridLayoutManager(this, 1));
        this.sportList.setAdapter(sportAdapter);
        this.setTitle(R.string.select_sport);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before loadSports, so the rebind from its notifyDataSetChanged uses the current
        // selection.
        this.sportAdapter.selectedSportId = SessionFilter.createDefault().getSport();
        loadSports();
    }

    /**
     * The All item has isAll true and a null sport; a sport item has a sport and isAll false.
     */
    public class SportItem {
        public SportType sport;
        public boolean isAll = false;
    }

    public class SportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Sport code to highlight, or null when no sport is selected.
         */
        private Integer selectedSportId;

        @Override
        public int getItemCount() {
            return sportItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SportItem item = sportItems.get(position);
            SportViewHolder h = (SportViewHolder) holder;
            h.bind(item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the drill row layout; bind hides its history button.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drill, parent, false);
            return new SportViewHolder(v);
        }

        public class SportViewHolder extends RecyclerView.ViewHolder {
            private View historyButton;
            public TextView nameView;
            private View divider;
            private View drillButton;

            public SportViewHolder(View itemView) {
                super(itemView);
                historyButton = itemView.findViewById(R.id.button_history);
                nameView = (TextView) itemView.findViewById(R.id.drill_name);
                divider = itemView.findViewById(R.id.divider);
                drillButton = itemView.findViewById(R.id.drill_button);
            }

            public void bind(final SportItem item) {
                final SportType sport = item.sport;
                historyButton.setVisibility(View.GONE);
                // For the All item sport is null, so a tap selects all sports.
                drillButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectSport(sport);
                    }
                });
                // With no sport selected, only the All row is highlighted; otherwise the
                // highlighted row is the one whose code equals the selected code. Example:
                // selected code 3 highlights the sport whose getSportCode() is 3, and All stays
                // plain.
                boolean isSport = false;
                if (SportAdapter.this.selectedSportId == null)
                    isSport = item.isAll;
                else {
                    if (item.sport != null && item.sport.getSportCode() == SportAdapter.this.selectedSportId.intValue())
                        isSport = true;
                }
                if (isSport) {
                    nameView.setTextColor(getResources().getColor(R.color.mantisRed));
                } else {
                    nameView.setTextColor(getResources().getColor(R.color.whiteSlight));
                }
                if (item.isAll) {
                    nameView.setText(R.string.all);
                } else {
                    // Reached only for sport items, where sport is set.
                    nameView.setText(getString(sport.getNameResId()));
                }
                divider.setVisibility(View.VISIBLE);
            }
        }
    }
}
