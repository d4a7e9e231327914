/*
 * Shows archery training screens: a horizontal strip of rounds taken from ArcheryController and a
 * grid of tab cells that drives a FragmentTabHost of child screens. showScreen fills screenNames,
 * onCreateView wires both lists and sets up the host, and onActivityCreated then sizes the grid
 * and adds one host tab per name, so grid positions and host indices match. The fragment listens
 * to ArcheryController only between onResume and onPause. Its callbacks refresh the strip, scroll
 * to the selected round, or switch to the trace tab and pass a new shot to the trace child. The
 * selectedTab field is shared by selectTab and the tab cells to mark the current screen.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.fragments.LiveTraceFragment;
import com.velrazo.croberts.mantis.fragments.ShotTraceFragment;
import com.velrazo.croberts.mantis.fragments.calibration.TrainingScreensFragment;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.archery.ArcheryController;

import java.util.ArrayList;

public class ArcheryScreensFragment extends TrainingScreensFragment implements ArcheryController.ArcheryListener {

    private RecyclerView shotList;
    private RecyclerView tabList;
    private FragmentTabHost tabHost;
    /**
     * Index of the highlighted tab cell and current host tab. It starts at 0, which is TRACE in
     * showScreen's order.
     */
    private int selectedTab = 0;

    /**
     * Neither adapter keeps a copy of its data. Each reads screenNames or ArcheryController when
     * it binds, so a notify call is enough to show changes.
     */
    private TabAdapter tabAdapter = new TabAdapter();
    private ShotCellAdapter shotAdapter = new ShotCellAdapter();

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so controller callbacks only reach this fragment
        // while it is resumed. shotListener is a single field, so the fragment resumed last
        // replaces any earlier one.
        ArcheryController.getInstance().addListener(this);
        DataController.getInstance().shotListener = this;
    }


    @Override
    public void showScreen(int screen) {
        // The screen argument is not used; the list is rebuilt on every call. The order here sets
        // each tab's index, so TRACE is always tab 0. LIVETRACE, when added, is always last.
        // screenNames must be filled before onActivityCreated, which builds the grid and the tabs
        // from it.
        screenNames = new ArrayList<>();
        screenNames.add("TRACE");
        screenNames.add("PITCHCANT");
        screenNames.add("TIMER");
        screenNames.add("PLACEMENT");
        // The live tab is added only when hasNoSession() is true. The tab count is therefore 4 or
        // 5.
        if (hasNoSession()) {
            screenNames.add("LIVETRACE");
        }
    }

    @Override
    public void onRoundSelected(ArcheryShotAnalyzer round, boolean playSound) {
        // The position comes from the controller, not from the round argument. A negative index
        // means nothing is selected and is skipped, so scrollToPosition never gets -1.
        int index = ArcheryController.getInstance().getSelectedIndex();
        if (index >= 0) {
            Logger.logDebug(TAG, "SCROLL TO " + index);
            shotList.scrollToPosition(index);
        }
    }

    @Override
    public void onShot(Shot shot) {
        // Brings the trace screen to the front before the shot is shown. This relies on TRACE
        // being tab 0.
        this.selectTab(0);
        getChildFragmentManager().findFragmentByTag("heat");
        // Every attached child that is a ShotTraceFragment gets the shot. A trace child that is
        // not attached yet receives nothing.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ShotTraceFragment) {
                ((ShotTraceFragment) f).showShot(shot, true);
            }
        }
    }

    public void showCannotDeleteDialog() {
        AlertDialogView.show(getLayoutInflater(),getContext(), getString(R.string.cannot_delete), getString(R.string.session_cannot_delete_shot), null, getString(R.string.okay), null, null);
    }


    public void showReportNotShotDialog(final ArcheryShotAnalyzer round) {
        // NO has no action. The Runnable passed last calls loadRound for the round that was
        // long-pressed.
        AlertDialogView.show(getLayoutInflater(),getContext(), getString(R.string.report_not_shot), null, getString(R.string.NO), getString(R.string.YES),  null, new Runnable() {
            @Override
            public void run() {
                ArcheryController.getInstance().loadRound(round);
            }
        });
    }

    /**
     * Sets the highlight index, switches the host, then rebinds every tab cell so the old
     * highlight is cleared. The tab must be a valid index into screenNames.
     */
    protected void selectTab(int tab) {
        selectedTab = tab;
        // Switches the host before rebinding, so the cells highlight the tab that is actually
        // showing.
        tabHost.setCurrentTab(tab);
        tabAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRoundCleared() {
        Activity activity = getActivity();
        // Once the fragment is detached there is no activity, and the refresh is skipped instead
        // of failing.
        if (activity == null) return;
        // The notify call is posted to the UI thread, because adapter changes must be made there
        // and the callback's thread is not fixed here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shotAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_archery_screens, container, false);
        shotList = view.findViewById(R.id.shots);
        shotList.setAdapter(shotAdapter);
        // The rounds scroll sideways in a single row, and onRoundSelected scrolls within it.
        shotList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        tabList = view.findViewById(R.id.tabs);
        tabList.setAdapter(tabAdapter);
        tabHost = view.findViewById(R.id.tab_host);
        // The host must be set up before onActivityCreated adds tabs. Child fragments are placed
        // in the tabcontent container and managed by the child fragment manager, which onShot
        // searches.
        tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ArcheryController.getInstance().removeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Both views exist only after onCreateView has run, so the checks skip layout and tab
        // setup when there is no view.
        if (tabList != null) {
            // Span count equals the number of drills, so all tabs fit in one row, e.g. 5 columns
            // when LIVETRACE is present. An empty screenNames would give a span count of 0, which
            // GridLayoutManager rejects.
            tabList.setLayoutManager(new GridLayoutManager(getContext(), screenNames.size()));
        }
        Logger.logDebug(TAG, "Settings " + screenNames.size() + " pages");
        if (tabHost != null) {
            // Tabs are added in screenNames order, so a host tab index matches the TabAdapter
            // position. A name not handled here adds no tab and shifts every later index.
            for (String name : screenNames) {
                if (name.equals("TRACE")) {
                    TabHost.TabSpec spec = tabHost.newTabSpec("trace").setIndicator("Trace");
                    tabHost.addTab(spec, ArcheryTraceStackFragment.class, null);
                } else if (name.equals("PITCHCANT")) {
                    TabHost.TabSpec spec = tabHost.newTabSpec("pitchcant").setIndicator("Pitch/Cant");
                    tabHost.addTab(spec, PitchCantFragment.class, null);
                } else if (name.equals("TIMER")) {
                    TabHost.TabSpec spec = tabHost.newTabSpec("timer").setIndicator("Timer");
                    tabHost.addTab(spec, ArcheryTimerFragment.class, null);
                } else if (name.equals("PLACEMENT")) {
                    TabHost.TabSpec spec = tabHost.newTabSpec("placement").setIndicator(getString(R.string.placement));
                    tabHost.addTab(spec, PlacementFragment.class, null);
                } else if (name.equals("LIVETRACE")) {
                    TabHost.TabSpec spec = tabHost.newTabSpec("live").setIndicator(getString(R.string.live));
                    tabHost.addTab(spec, ArcheryLiveFragment.class, null);
                }

            }
        }
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Marks a live trace child as active as soon as it is attached to this fragment, before it
        // is shown.
        if (fragment instanceof LiveTraceFragment) {
            Logger.logDebug(TAG, "Attaching the live trace!");
            ((LiveTraceFragment)fragment).active = true;
        };
    }

    /**
     * Has one cell per screenNames entry, and the adapter position is used directly as the host
     * tab index.
     */
    public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

        public class TabViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;

            public TabViewHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.image_tab);
                title = itemView.findViewById(R.id.label_title);
            };

            public void bindTab(String name, final int tab) {
                // The listener is set on every bind because holders are recycled. Each click
                // passes its own position, so a reused cell always selects the tab it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedTab = tab;
                        selectTab(tab);
                    }
                });

                // A name without a case keeps the text and icon the recycled holder last showed.
                switch (name) {
                    case "TRACE":
                        title.setText(R.string.trace);
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.trace));
                        break;
                    case "PITCHCANT":
                        title.setText(R.string.pitch_cant);
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cant));
                        break;
                    case "TIMER":
                        title.setText(R.string.timer);
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.timer));
                        break;
                    case "PLACEMENT":
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.target));
                        title.setText(R.string.placement);
                        break;
                    case "LIVETRACE":
                        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.live_24_white));
                        title.setText(R.string.live);
                        break;
                }
                // Rebinding after selectTab moves the highlight. For example, selecting tab 2
                // turns cell 2 cellGray and turns the old cell back to mantisGray.
                if (tab == selectedTab) {
                    itemView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                } else {
                    itemView.setBackgroundColor(getResources().getColor(R.color.mantisGray));
                }
            }
        }

        @Override
        public void onBindViewHolder(TabViewHolder viewHolder, int position) {
            // The position doubles as the tab index, and this stays valid only while the host tabs
            // were added in the same screenNames order.
            viewHolder.bindTab(screenNames.get(position), position);
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View contactView = inflater.inflate(R.layout.item_training_tab, parent, false);

            // Return a new holder instance
            TabViewHolder viewHolder = new TabViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return screenNames.size();
        }


    }

    /**
     * Shows one cell per round held by ArcheryController, with the round count and each round read
     * at bind time.
     */
    public class ShotCellAdapter extends RecyclerView.Adapter<ShotCellAdapter.ShotCellViewHolder> {

        public class ShotCellViewHolder extends RecyclerView.ViewHolder {
            private TextView label;
            private RelativeLayout cellLayout;
            public ShotCellViewHolder(View itemView) {
                super(itemView);

                cellLayout = itemView.findViewById(R.id.shot1);
                label = itemView.findViewById(R.id.label_shot_1);
            }

            public void bindShot(final ArcheryShotAnalyzer round, int index) {
                // The selected round gets the highlighted border by equals against the
                // controller's selection. The border only changes when the cell is rebound.
                Drawable background = round.equals(ArcheryController.getInstance().getSelectedRound()) ? ContextCompat.getDrawable(getContext(), R.drawable.border_selected_archery) : ContextCompat.getDrawable(getContext(), R.drawable.border_archery);
                cellLayout.setBackground(background);
                // The label is the 1-based number passed in from onBindViewHolder.
                label.setText(index + "");
                cellLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArcheryController.getInstance().selectRound(round);
                    }
                });
                cellLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // In an editable session a long press offers to report the round as not
                        // shot. Otherwise it only explains that the shot cannot be deleted.
                        if (ArcheryController.getInstance().getSession().isEditable()) {
                            showReportNotShotDialog(round);
                        } else {
                            showCannotDeleteDialog();
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also select the round.
                        return true;
                    }
                });
            }


        }

        @Override
        public void onBindViewHolder(ShotCellViewHolder viewHolder, int position) {
            // The position is converted to a 1-based label. For example, position 0 is shown as
            // "1".
            viewHolder.bindShot(ArcheryController.getInstance().getRoundAt(position), position + 1);
        }

        @Override
        public ShotCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View contactView = inflater.inflate(R.layout.item_archery_shot_cell, parent, false);

            // Return a new holder instance
            ShotCellViewHolder viewHolder = new ShotCellViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return ArcheryController.getInstance().getRoundCount();
        }


    }

}
