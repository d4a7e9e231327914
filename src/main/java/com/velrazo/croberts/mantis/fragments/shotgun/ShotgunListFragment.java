/*
 * Shows a shotgun session's shot history as a list grouped by set, with hit/miss buttons for the
 * selected set and station and letter pickers for the selected shot. onShotSelected is the main
 * refresh: it recomputes the score, rebuilds the flat rows list that SetAdapter reads, points
 * HitAdapter at the selected set, fills the picker choices for the session type and notifies all
 * four adapters. Edits from the hit buttons and pickers change the shot, call updateInDatabase,
 * clear the session pk and call the controller's notifyChanged. The ShotgunController singleton
 * holds the history, the selection and the needsRefresh flag that every part here reads.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class ShotgunListFragment extends BaseShotgunFragment implements View.OnClickListener {
    private TextView scoreLabel;
    private TextView setLabel;
    private RecyclerView shotsList;
    private SetAdapter shotAdapter = new SetAdapter();
    private HitAdapter hitAdapter = new HitAdapter();
    private StationAdapter stationAdapter = new StationAdapter();
    /**
     * The letter picker reuses StationAdapter; onCreateView sets its valueType to "LETTER" so its
     * clicks write positionLetter instead of position.
     */
    private StationAdapter letterAdapter = new StationAdapter();

    /**
     * Backs SetAdapter and is rebuilt in onShotSelected: one ShotRow per shot, then a divider row
     * after each set, so an index here is not a shot index.
     */
    private ArrayList<ShotRow> rows = new ArrayList<>();

    /**
     * Reads shot 0 of every set, so each set must hold at least one shot. A set counts as one
     * shot, or two when it has a second shot and its first is not isOutcomeThird. An
     * isOutcomeThird set scores one point if either shot hit; otherwise each hit scores. Only hit
     * == 1 counts, so 0 and -1 both score nothing. Example: a normal set with hits (1,0) adds 1/2,
     * an isOutcomeThird set with (0,1) adds 1/1, and the label reads "2/3".
     */
    private void updateScore() {
        int hits = 0;
        int shotCount = 0;
        for (ShotgunSet set : ShotgunController.getInstance().history.getSets()) {
            ShotgunShot first = set.getShots().get(0);
            ShotgunShot optional = null;
            if (set.getShots().size() == 2) {
                optional = set.getShots().get(1);
            }

            shotCount++;
            if (first.isOutcomeThird()) {
                //a single point if either shot hit
                if (first.hit == 1 || (optional != null && optional.hit == 1)) {
                    hits++;
                }
            } else {
                //regular shot or optional shot = count both
                if (first.hit == 1) {
                    hits++;
                }

                if (optional != null) {
                    shotCount++;
                    if (optional.hit == 1) {
                        hits++;
                    }
                }
            }
        }

        scoreLabel.setText(hits + "/" + shotCount);
    }

    /**
     * Does nothing while needsRefresh is set. With no selected set it shows a single okay dialog.
     * Otherwise the message uses the set's shot count as a plural quantity, and the Runnable
     * passed as the last argument calls reloadShots.
     */
    private void confirmDelete() {
        if (ShotgunController.getInstance().needsRefresh) return;

        ShotgunSet set = ShotgunController.getInstance().getSelectedSet();
        if (set == null) {
            AlertDialogView.show(getLayoutInflater(), getContext(), getString(R.string.select_before_delete), null, getString(R.string.okay), null, null, null);
        } else {
            int shots = set.getShots().size();
            String msg = getContext().getResources().getQuantityString(R.plurals.delete_shotgun_set, shots, shots);

            AlertDialogView.show(getLayoutInflater(),
                    getContext(),
                    msg,
                    null,
                    getString(R.string.NO),
                    getString(R.string.YES),
                    null,
                    new Runnable() {
                        public void run() {
                            ShotgunController.getInstance().reloadShots();
                        }
                    });
        }
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onRefresh() {

    }

    private void showListHelp() {
        AlertDialogView.show(getLayoutInflater(),
                getContext(),
                getString(R.string.shotgun_explain_list),
                null,
                getString(R.string.okay),
                null,
                null,
                null);
    }

    /**
     * Redraws from the controller's current selection, which may be null; the score and adapters
     * are still refreshed then.
     */
    @Override
    public void onResume() {
        super.onResume();

        ShotgunShot shot = ShotgunController.getInstance().getSelectedShot();
        onShotSelected(shot, false);
    }

    /**
     * Called from StationAdapter clicks. Type "NUMBER" parses value with Integer.valueOf into
     * position, which throws NumberFormatException on non-numeric text; any other type stores
     * value as positionLetter. Nothing happens when no shot is selected.
     */
    public void applyStationValue(String value, String type) {
        ShotgunShot shot = ShotgunController.getInstance().getSelectedShot();
        if (shot == null) return;

        if (type.equals("NUMBER")) {
            shot.position = Integer.valueOf(value);
        } else {
            shot.positionLetter = value;
        }

        // The shot is saved first, then the session pk is cleared and the controller is notified
        // of the change.
        shot.updateInDatabase();

        ShotgunController.getInstance().getSession().clearPk();
        ShotgunController.getInstance().notifyChanged();
    }

    @Override
    public void onShotSelected(ShotgunShot shot, boolean isLatest) {
        updateScore();

        //scroll the shot list to the selected shot
        int position = 0;
        for (ShotgunSet s : ShotgunController.getInstance().history.getSets()) {
            if (s.containsShot(shot)) {
                break;
            }
            // The +1 covers the divider row after each set. Example: with sets of 2, 1 and 2 shots
            // and the shot in the third set, position = (2+1) + (1+1) = 5, the third set's first
            // row.
            position += s.getShots().size() + 1;
        }
        shotsList.scrollToPosition(position);

        Integer selectedSetIndex = ShotgunController.getInstance().getSelectedSetIndex();
        // Without a selected set, the rows, set label and picker values keep their earlier
        // contents; only the score, scroll and highlights below are refreshed.
        if (selectedSetIndex != null) {
            setLabel.setText("Set #" + (selectedSetIndex + 1));

            // Built from scratch each time so rows match history. Each shot row holds its set's
            // shot list and its own index within that list.
            rows.clear();
            for (int set = 0; set < ShotgunController.getInstance().history.getSets().size(); set++) {
                ShotgunSet currentSet = ShotgunController.getInstance().history.getSets().get(set);
                for (int i = 0; i < currentSet.getShots().size(); i++) {
                    ShotRow row = new ShotRow();
                    row.shotIndex = i;
                    row.shots = currentSet.getShots();
                    row.setIndex = set;
                    rows.add(row);
                }

                ShotRow divider = new ShotRow();
                divider.divider = true;
                rows.add(divider);
            }

            // selectedSetIndex must be a valid index into history.getSets().
            ShotgunSet selectedSet = ShotgunController.getInstance().history.getSets().get(selectedSetIndex);

            shotAdapter.selectedSetIndex = selectedSetIndex;
            hitAdapter.currentSet = selectedSet;

            // Skeet offers stations 1 to 8, with letters H/L for a one-shot set or D/R for a
            // two-shot set; other sessions offer stations 1 to 5 and letters L/C/R. New lists
            // replace the old ones on each call.
            if (ShotgunController.getInstance().getSession().isSkeet()) {
                ArrayList<String> stations = new ArrayList<>();
                ArrayList<String> letters = new ArrayList<>();

                if (selectedSet.getShots().size() == 1) {
                    letters.add("H");
                    letters.add("L");
                } else {
                    letters.add("D");
                    letters.add("R");
                }

                for (int i = 1; i <= 8; i++) {
                    stations.add("" + i);
                }

                stationAdapter.values = stations;
                letterAdapter.values = letters;
            } else {
                ArrayList<String> stations = new ArrayList<>();
                ArrayList<String> letters = new ArrayList<>();

                letters.add("L");
                letters.add("C");
                letters.add("R");

                for (int i = 1; i <= 5; i++) {
                    stations.add("" + i);
                }

                stationAdapter.values = stations;
                letterAdapter.values = letters;
            }
        }

        // Re-reads the selection rather than using the parameter. A position of 0 or less, or an
        // empty positionLetter, clears that highlight. positionLetter must be non-null. With no
        // selected shot the earlier highlights stay.
        shot = ShotgunController.getInstance().getSelectedShot();
        if (shot != null) {
            if (shot.position > 0) {
                stationAdapter.selectedValue = "" + shot.position;
            } else {
                stationAdapter.selectedValue = "";
            }

            if (!shot.positionLetter.isEmpty()) {
                letterAdapter.selectedValue = shot.positionLetter;
            } else {
                letterAdapter.selectedValue = "";
            }
        }

        // All four adapters are refreshed even when no set or shot is selected.
        shotAdapter.notifyDataSetChanged();
        hitAdapter.notifyDataSetChanged();
        stationAdapter.notifyDataSetChanged();
        letterAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shotgun_list, container, false);

        // Must be set before the letter list binds, so its clicks reach applyStationValue with
        // type "LETTER"; stationAdapter keeps its default "NUMBER".
        letterAdapter.valueType = "LETTER";

        scoreLabel = (TextView) v.findViewById(R.id.label_score);
        setLabel = (TextView) v.findViewById(R.id.label_set);
        shotsList = (RecyclerView) v.findViewById(R.id.list_shots);
        RecyclerView stationsList = (RecyclerView) v.findViewById(R.id.list_stations);
        RecyclerView letters = (RecyclerView) v.findViewById(R.id.list_station_letters);
        RecyclerView hits = (RecyclerView) v.findViewById(R.id.list_hits);

        // Both buttons go to onClick, which dispatches on the view id.
        v.findViewById(R.id.button_help).setOnClickListener(this);
        v.findViewById(R.id.button_delete).setOnClickListener(this);

        // The shot and hit lists use a one-column grid, so they scroll vertically; the two pickers
        // below scroll horizontally.
        hits.setAdapter(hitAdapter);
        hits.setLayoutManager(new GridLayoutManager(getContext(), 1));

        shotsList.setAdapter(shotAdapter);
        shotsList.setLayoutManager(new GridLayoutManager(getContext(), 1));

        letters.setAdapter(letterAdapter);
        letters.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        stationsList.setAdapter(stationAdapter);
        stationsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_delete) {
            confirmDelete();
        } else if (id == R.id.button_help) {
            showListHelp();
        }
    }

    /**
     * Renders rows: divider rows get view type 1 and the divider layout, shot rows get type 2.
     * selectedSetIndex picks which set's rows get the gray background, and onSessionReset sets it
     * to null.
     */
    public class SetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Integer selectedSetIndex;

        public class SetViewHolder extends RecyclerView.ViewHolder {
            private TextView scoreLabel;
            private TextView setLabel;
            private TextView shotLabel;
            private TextView stationLabel;
            private TextView splitLabel;

            public SetViewHolder(View itemView) {
                super(itemView);

                shotLabel = (TextView) itemView.findViewById(R.id.label_shot);
                setLabel = (TextView) itemView.findViewById(R.id.label_set);
                stationLabel = (TextView) itemView.findViewById(R.id.label_station);
                splitLabel = (TextView) itemView.findViewById(R.id.label_split);
                scoreLabel = (TextView) itemView.findViewById(R.id.label_score);
            }

            /**
             * Shows the set's first shot when shotIndex is 0 and its second otherwise. Tapping the
             * row makes that shot the controller's selection.
             */
            public void bindRow(final ShotRow row) {
                if (row.setIndex == selectedSetIndex) {
                    itemView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }

                final ShotgunShot first = row.shots.get(0);
                ShotgunShot optional = null;

                if (row.shots.size() > 1) {
                    optional = row.shots.get(1);
                }

                ShotgunShot shot = row.shotIndex == 0 ? first : optional;
                final ShotgunShot selected = shot;

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShotgunController.getInstance().setSelectedShot(selected);
                    }
                });

                // A second shot in a set (sequence 2) hides the station and set number, so they
                // show once per set. INVISIBLE keeps their space, so the columns stay aligned.
                if (shot.sequence == 2) {
                    stationLabel.setVisibility(View.INVISIBLE);
                    setLabel.setVisibility(View.INVISIBLE);
                } else {
                    stationLabel.setVisibility(View.VISIBLE);
                    setLabel.setVisibility(View.VISIBLE);
                }

                shotLabel.setText("#" + shot.number);
                setLabel.setText("" + (row.setIndex + 1));
                stationLabel.setText(shot.getPositionLabel());
                splitLabel.setText(shot.getFormattedTotal());

                // hit 1 shows hit, 0 shows miss, and any other value, such as the -1 that markHit
                // can set, shows "--".
                if (row.shotIndex == 0) {
                    if (first.hit == 1) {
                        scoreLabel.setText(R.string.hit);
                    } else if (first.hit == 0) {
                        scoreLabel.setText(R.string.miss);
                    } else {
                        scoreLabel.setText("--");
                    }
                } else {
                    // When the first shot is isOutcomeThird and hit, the second row shows "--"
                    // whatever its own value is.
                    if (first.isOutcomeThird() && first.hit == 1) {
                        scoreLabel.setText("--");
                    } else {
                        if (optional.hit == 1) {
                            scoreLabel.setText(R.string.hit);
                        } else if (optional.hit == 0) {
                            scoreLabel.setText(R.string.miss);
                        } else {
                            scoreLabel.setText("--");
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Divider views still get a SetViewHolder, but onBindViewHolder calls bindRow only for
            // type 2, so they are never bound.
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
                return new SetViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shotgun_list_set, parent, false);
                return new SetViewHolder(v);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (rows.get(position).divider) {
                return 1;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShotRow r = rows.get(position);
            if (getItemViewType(position) == 2) {
                ((SetViewHolder) holder).bindRow(r);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Gives one hit/miss button pair per shot in currentSet: position 0 is the first shot and 1
     * the second.
     */
    public class HitAdapter extends RecyclerView.Adapter<HitAdapter.HitViewHolder> {
        private ShotgunSet currentSet;

        public class HitViewHolder extends RecyclerView.ViewHolder {
            private TextView shotLabel;
            private TextView hitView;
            private TextView missView;

            public HitViewHolder(View itemView) {
                super(itemView);

                shotLabel = (TextView) itemView.findViewById(R.id.label_shot);
                hitView = (TextView) itemView.findViewById(R.id.label_hit);
                missView = (TextView) itemView.findViewById(R.id.label_miss);
            }

            public void bindHit(ShotgunSet set, int position) {
                ArrayList<ShotgunShot> shots = set.getShots();
                ShotgunShot first = shots.get(0);
                ShotgunShot optional = null;
                boolean isItemActive = true;

                if (shots.size() > 1) {
                    optional = shots.get(1);
                    // For a two-shot set whose first shot is isOutcomeThird and hit, isItemActive
                    // is false for both positions; a one-shot set is always active.
                    isItemActive = !(first.isOutcomeThird() && first.hit == 1);
                }

                final ShotgunShot shot = position == 0 ? first : optional;
                shotLabel.setText("#" + shot.number);

                if (shot.hit == 1) {
                    hitView.setBackgroundColor(getResources().getColor(R.color.green));
                    missView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                } else {
                    hitView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                    missView.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                }

                hitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markHit(shot);
                    }
                });
                missView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markMiss(shot);
                    }
                });

                // Alpha is set back to full because holders are recycled and may still carry an
                // earlier row's dimming.
                if (isItemActive) {
                    hitView.setAlpha(1.0f);
                    missView.setAlpha(1.0f);
                }

                // These colors override the ones set above. Inactive rows get half alpha and two
                // gray buttons. Active rows show green hit or red miss, and any hit other than 1,
                // including -1, shows as miss. The click listeners stay attached in both cases.
                if (!isItemActive) {
                    hitView.setAlpha(0.5f);
                    missView.setAlpha(0.5f);
                    hitView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                    missView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                } else if (shot.hit == 1) {
                    hitView.setBackgroundColor(getResources().getColor(R.color.green));
                    missView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                } else {
                    hitView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                    missView.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                }
            }

            /**
             * Skipped while needsRefresh is set. A hit on the first shot (sequence 1) of an
             * isOutcomeThird set sets the second shot to -1, which scores nothing and displays
             * "--". That second shot is looked up in the controller's selected set, not taken from
             * shot.
             */
            private void markHit(ShotgunShot shot) {
                if (ShotgunController.getInstance().needsRefresh) return;

                shot.hit = 1;

                if (shot.isOutcomeThird() && shot.sequence == 1) {
                    Integer idx = ShotgunController.getInstance().getSelectedSetIndex();
                    if (idx != null) {
                        ShotgunSet s = ShotgunController.getInstance().history.getSets().get(idx);
                        if (s.getShots().size() == 2) {
                            ShotgunShot optional = s.getShots().get(1);
                            optional.hit = -1;
                            optional.updateInDatabase();
                        }
                    }
                }
                // The second shot is saved before this one; both saves come before clearPk and
                // notifyChanged.
                shot.updateInDatabase();
                ShotgunController.getInstance().getSession().clearPk();
                ShotgunController.getInstance().notifyChanged();
            }

            /**
             * Works like markHit, but a miss on the first shot of an isOutcomeThird set marks the
             * selected set's second shot as a hit (1).
             */
            private void markMiss(ShotgunShot shot) {
                if (ShotgunController.getInstance().needsRefresh) return;

                shot.hit = 0;
                if (shot.isOutcomeThird() && shot.sequence == 1) {
                    Integer idx = ShotgunController.getInstance().getSelectedSetIndex();
                    if (idx != null) {
                        ShotgunSet s = ShotgunController.getInstance().history.getSets().get(idx);
                        if (s.getShots().size() == 2) {
                            ShotgunShot optional = s.getShots().get(1);
                            optional.hit = 1;
                            optional.updateInDatabase();
                        }
                    }
                }
                shot.updateInDatabase();
                ShotgunController.getInstance().getSession().clearPk();
                ShotgunController.getInstance().notifyChanged();
            }
        }

        @Override
        public void onBindViewHolder(HitViewHolder holder, int position) {
            holder.bindHit(currentSet, position);
        }

        @Override
        public HitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shotgun_list_hit, parent, false);
            return new HitViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // No set selected means no buttons, which is the state onSessionReset leaves behind.
            if (currentSet == null) return 0;

            return currentSet.getShots().size();
        }
    }

    /**
     * A horizontal picker over values. selectedValue is compared by string equality, so a station
     * is highlighted only when its text, such as "3", matches exactly.
     */
    public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {
        private String valueType = "NUMBER";
        private String selectedValue = "";
        private ArrayList<String> values = new ArrayList<>();

        public class StationViewHolder extends RecyclerView.ViewHolder {
            private TextView label;

            public StationViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.label_value);
            }

            public void bindValue(final String value) {
                // While needsRefresh is set, the holder keeps whatever it showed before, including
                // its old click listener.
                if (ShotgunController.getInstance().needsRefresh) return;

                if (value.equals(selectedValue)) {
                    label.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                } else {
                    label.setBackgroundColor(getResources().getColor(R.color.cellGray));
                }
                label.setText(value);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedValue is updated before the write, so the tapped value is
                        // highlighted on the next bind even when no shot is selected and
                        // applyStationValue returns early.
                        selectedValue = value;
                        applyStationValue(value, valueType);
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            holder.bindValue(values.get(position));
        }

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shotgun_list_station, parent, false);
            return new StationViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return values.size();
        }
    }

    /**
     * Empties every adapter's data; HitAdapter shows no buttons because getItemCount returns 0 for
     * a null set. scoreLabel and setLabel are left as they were.
     */
    @Override
    public void onSessionReset() {
        rows.clear();

        stationAdapter.values = new ArrayList<>();
        letterAdapter.values = new ArrayList<>();
        hitAdapter.currentSet = null;
        shotAdapter.selectedSetIndex = null;

        shotAdapter.notifyDataSetChanged();
        hitAdapter.notifyDataSetChanged();
        stationAdapter.notifyDataSetChanged();
        letterAdapter.notifyDataSetChanged();
    }

    /**
     * Divider rows keep setIndex 0 and an empty shots list, and only their divider flag is read.
     * Shot rows hold the list returned by their set's getShots().
     */
    private class ShotRow {
        private int setIndex = 0;
        private int shotIndex = 0;
        private boolean divider = false;
        private ArrayList<ShotgunShot> shots = new ArrayList<>();
    }
}
