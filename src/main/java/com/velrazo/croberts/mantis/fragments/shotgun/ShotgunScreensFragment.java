/*
 * Builds a training screen that pairs a tab bar with a horizontal strip of shotgun shot sets, both
 * drawn by RecyclerViews from state held by the ShotgunController singleton. showScreen fills
 * screenNames, and onActivityCreated reads it to size the tab grid and add one FragmentTabHost tab
 * per name, so the list must be filled before that callback runs. The fragment listens to the
 * controller between onResume and onPause; those callbacks redraw the set strip, scroll to the
 * selected set and pass a user's selection on to the visible tab's fragment. A new shot from
 * DataController switches to the first tab and pushes the shot into the heat and trace fragments.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.LiveTraceFragment;
import com.velrazo.croberts.mantis.fragments.ShotTraceFragment;
import com.velrazo.croberts.mantis.fragments.calibration.TrainingScreensFragment;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSet;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

/**
 * Hosts the training tabs and a horizontal strip of shot sets. Tab index, tab-strip position and
 * screenNames index all refer to the same screen, because tabs are added in screenNames order.
 */
public class ShotgunScreensFragment extends TrainingScreensFragment implements ShotgunController.ShotgunListener {

    /**
     * Index into screenNames of the highlighted tab; TabHolder compares each bound position with
     * it to pick the cellGray or mantisGray background.
     */
    private int selectedTab = 0;

    /**
     * Created in onCreateView and hosts the child fragments; its tab tags ("heat", "list",
     * "compare", "live", "velocity") are how other methods find those fragments through
     * findFragmentByTag.
     */
    private FragmentTabHost tabHost;

    /**
     * Gets a GridLayoutManager in onActivityCreated with one column per screen, so four screen
     * names give a single row of four tab cells.
     */
    private RecyclerView tabsView;

    /**
     * Reads screenNames on every bind, so the tab strip shows the list as it is at the time of
     * binding.
     */
    private TabAdapter tabsAdapter = new TabAdapter();

    /**
     * Horizontal strip of shot sets; onShotSelected scrolls it to the controller's selected set
     * index.
     */
    private RecyclerView shellsView;

    /**
     * Holds no copy of the sets; it reads the controller's history on every count and bind, so it
     * must be notified after the history changes.
     */
    private ShotSetAdapter shellsAdapter = new ShotSetAdapter();

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so controller callbacks reach this fragment only
        // while it is resumed.
        ShotgunController.getInstance().addListener(this);
        // Makes this fragment the receiver of new shots, which arrive in onShot.
        DataController.getInstance().shotListener = this;
    }

    @Override
    public void showScreen(int index) {
        // A new list on each call keeps repeated calls from adding duplicate names. The list
        // depends only on the velocity setting and on whether there is a session; index does not
        // change it. With velocity breakdown on and no session the order is TRACE, LIST,
        // COMPARISON, VELOCITY_BREAKDOWN, LIVETRACE, indexes 0 to 4; with neither, only the first
        // three.
        screenNames = new ArrayList<>();
        screenNames.add("TRACE");
        screenNames.add("LIST");
        screenNames.add("COMPARISON");
        if(ShotgunSettings.getInstance().isVelocityBreakDown())
            screenNames.add("VELOCITY_BREAKDOWN");
        if(hasNoSession())
            screenNames.add("LIVETRACE");
    }

    @Override
    public void onShot(Shot shot) {
        // Tab 0 is the "heat" tab, because TRACE is always the first name in screenNames.
        selectTab(0);
        // The lookup is null until the heat tab's fragment has been created. The shot is cast to
        // ShotgunShot and passed with byUser false, marking the selection as not coming from a
        // tap.
        Fragment heatFragment = getChildFragmentManager().findFragmentByTag("heat");
        if(heatFragment != null && heatFragment instanceof ShotgunHeatFragment)
            ((ShotgunHeatFragment)heatFragment).onShotSelected((ShotgunShot) shot, false);
        // Every ShotTraceFragment among the child fragments gets the shot, whichever tab is
        // showing.
        for(Fragment fragment : getChildFragmentManager().getFragments())
            if(fragment instanceof ShotTraceFragment)
                ((ShotTraceFragment)fragment).showShot(shot, true);
    }

    protected void selectTab(int tab) {
        selectedTab = tab;
        tabHost.setCurrentTab(tab);
        // Rebinds every tab cell so only the new index gets the selected background. The tab must
        // be a valid index into screenNames.
        tabsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDataChanged() {
        // Rebinding every set cell recomputes the hit or miss border and which cell carries the
        // selected border.
        shellsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // tabsView and tabHost are assigned in onCreateView; these checks skip the setup when they
        // are absent.
        if(tabsView != null)
            tabsView.setLayoutManager(new GridLayoutManager(requireContext(), screenNames.size()));
        Logger.logDebug(TAG, "Settings " + screenNames.size() + " pages");
        if(tabHost != null) {
            // Tabs are added in screenNames order, which keeps tab index and screenNames index
            // equal for selectTab and TabAdapter. A name matching none of the five branches adds
            // no tab.
            for(String drill : screenNames) {
                if(drill.equals("TRACE"))
                    tabHost.addTab(tabHost.newTabSpec("heat").setIndicator(getString(R.string.trace)), ShotgunHeatFragment.class, null);
                else if(drill.equals("LIST"))
                    tabHost.addTab(tabHost.newTabSpec("list").setIndicator(getString(R.string.score)), ShotgunListFragment.class, null);
                else if(drill.equals("COMPARISON"))
                    tabHost.addTab(tabHost.newTabSpec("compare").setIndicator(getString(R.string.compare)), AggregateFragment.class, null);
                else if(drill.equals("LIVETRACE"))
                    tabHost.addTab(tabHost.newTabSpec("live").setIndicator(getString(R.string.live)), LiveTraceFragment.class, null);
                else if(drill.equals("VELOCITY_BREAKDOWN"))
                    tabHost.addTab(tabHost.newTabSpec("velocity").setIndicator(getString(R.string.velocity)), VelocityBreakdownFragment.class, null);

            }
        }
    }

    @Override
    public void onSetSelected(ShotgunSet set) {

    }

    @Override
    public void onShotSelected(ShotgunShot shot, boolean byUser) {
        // The strip is redrawn first so the selected border moves before the scroll.
        onDataChanged();
        Integer setIndex = ShotgunController.getInstance().getSelectedSetIndex();
        // A null index means no set is selected, so the strip keeps its position.
        if(setIndex != null) {
            Logger.logDebug(TAG, "SCROLL TO " + setIndex);
            shellsView.scrollToPosition(setIndex);
        } else
            Logger.logDebug(TAG, "SCROLL TO NULL");
        // Sync tab fragments
        if(!byUser)
            return;
        // Only the fragment of the current tab is told about the selection; fragments on other
        // tabs are not called here.
        String tag = tabHost.getCurrentTabTag();
        Fragment currentTabFragment = getChildFragmentManager().findFragmentByTag(tag);
        if(currentTabFragment != null && currentTabFragment instanceof BaseShotgunFragment) {
            // A null shot is passed on as a session reset instead of a selection.
            if(shot == null)
                ((BaseShotgunFragment)currentTabFragment).onSessionReset();
            else
                ((BaseShotgunFragment)currentTabFragment).onShotSelected(shot, byUser);
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // The live trace starts active when it attaches; the tab change listener in onCreateView
        // later turns it on or off as its tab is shown or left.
        if(fragment instanceof LiveTraceFragment) {
            Logger.logDebug(TAG, "Attaching the live trace!");
            ((LiveTraceFragment)fragment).active = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the Fragment framework adds the returned view
        // to the container itself.
        View v = inflater.inflate(R.layout.fragment_shotgun_screens, container, false);
        shellsView = (RecyclerView) v.findViewById(R.id.shells);
        shellsView.setAdapter(shellsAdapter);
        // Horizontal and not reversed, so set 0 sits at the left end of the strip.
        shellsView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));

        tabsView = (RecyclerView) v.findViewById(R.id.tabs);
        tabsView.setAdapter(tabsAdapter);
        tabHost = (FragmentTabHost) v.findViewById(R.id.tab_host);
        // setup must run before any addTab call in onActivityCreated; android.R.id.tabcontent is
        // the container the tab fragments are placed in.
        tabHost.setup(requireContext(), getChildFragmentManager(), android.R.id.tabcontent);



        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tab) {
                // The lookup is null when there is no LIVETRACE tab or its fragment has not been
                // created yet.
                Fragment fragment = getChildFragmentManager().findFragmentByTag("live");
                if(fragment == null)
                    return;
                // The live trace stays active only while its own tab is the current one; switching
                // to any other tag turns it off.
                boolean bool = tab.equals("live");
                ((LiveTraceFragment)fragment).active = bool;
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the addListener call in onResume.
        ShotgunController.getInstance().removeListener(this);
    }

    public class ShotSetAdapter extends RecyclerView.Adapter<ShotSetAdapter.ShotSetHolder> {

        @Override
        public int getItemCount() {
            return ShotgunController.getInstance().history.getSets().size();
        }

        @Override
        public void onBindViewHolder(@NonNull ShotSetHolder holder, int position) {
            // Position maps straight to the set index in the controller's history, so strip
            // position 2 shows the third set.
            holder.bindShots(ShotgunController.getInstance().history.getSets().get(position));
        }

        @NonNull
        @Override
        public ShotSetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_shotgun_set, parent, false);
            return new ShotSetHolder(v);
        }

        public class ShotSetHolder extends RecyclerView.ViewHolder {

            private TextView label1;
            private TextView label2;

            private TextView position1;
            private TextView position2;

            private RelativeLayout shot1Layout;
            private RelativeLayout shot2Layout;

            public ShotSetHolder(View itemView) {
                super(itemView);

                shot1Layout = itemView.findViewById(R.id.shot1);
                shot2Layout = itemView.findViewById(R.id.shot2);

                label1 = itemView.findViewById(R.id.label_shot_1);
                label2 = itemView.findViewById(R.id.label_shot_2);

                position1 = itemView.findViewById(R.id.label_position_1);
                position2 = itemView.findViewById(R.id.label_position_2);

            }

            /**
             * Expects a set with at least one shot; shot 0 fills the top cell and shot 1, if
             * present, the bottom cell.
             */
            public void bindShots(ShotgunSet set) {

                // Bind top shot
                ShotgunShot shot1 = set.getShots().get(0);
                ShotgunShot shot2 = null;
                if(set.getShots().size() > 1)
                    shot2 = set.getShots().get(1);

                Drawable background1;
                // Only hit == 1 counts as a hit; any other value uses the miss borders. A shot
                // gets the selected variant when it equals the controller's selected shot.
                if(shot1.hit == 1) {
                    if(shot1.equals(ShotgunController.getInstance().getSelectedShot()))
                        background1 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_hit_border_selected);
                    else
                        background1 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_hit_border);
                } else {
                    if(shot1.equals(ShotgunController.getInstance().getSelectedShot()))
                        background1 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_miss_border_selected);
                    else
                        background1 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_miss_border);
                }
                shot1Layout.setBackground(background1);
                // Concatenating with an empty string turns the shot number into text.
                label1.setText("" + shot1.number);
                position1.setText(shot1.getPositionLabel());

                // Bind bottom shot
                if(shot2 == null) {
                    // GONE removes the bottom cell's space for a one-shot set; VISIBLE is set
                    // again below because a holder recycled from a one-shot set would stay hidden.
                    shot2Layout.setVisibility(View.GONE);
                } else {
                    Drawable background2;
                    if(shot2.hit == 1) {
                        if(shot2.equals(ShotgunController.getInstance().getSelectedShot()))
                            background2 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_hit_border_selected);
                        else
                            background2 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_hit_border);
                    } else {
                        if(shot2.equals(ShotgunController.getInstance().getSelectedShot()))
                            background2 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_miss_border_selected);
                        else
                            background2 = ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.shotgun_miss_border);
                    }
                    shot2Layout.setBackground(background2);
                    label2.setText("" + shot2.number);
                    position2.setText(shot2.getPositionLabel());
                    shot2Layout.setVisibility(View.VISIBLE);
                }

                // The shot is fetched from the set when the tap happens, and selecting it goes
                // through the controller instead of changing the cell directly.
                shot1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShotgunController.getInstance().setSelectedShot(set.getShots().get(0));
                    }
                });

                // Set even when the set has a single shot; the hidden bottom cell receives no taps
                // while it is GONE.
                shot2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShotgunController.getInstance().setSelectedShot(set.getShots().get(1));
                    }
                });
            }
        }
    }

    public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabHolder> {

        @Override
        public int getItemCount() {
            // One tab cell per screen name, matching the tabs added to tabHost.
            return screenNames.size();
        }


        @Override
        public void onBindViewHolder(@NonNull TabHolder holder, int position) {
            holder.bindTab(screenNames.get(position), position);
        }

        @NonNull
        @Override
        public TabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_training_tab, parent, false);
            return new TabHolder(v);
        }

        public class TabHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;
            private TextView titleView;

            public TabHolder(View itemView) {
                super(itemView);

                imageView = (ImageView) itemView.findViewById(R.id.image_tab);
                titleView = (TextView) itemView.findViewById(R.id.label_title);
            }


            public void bindTab(String drill, int index) {

                // The listener is replaced on every bind so it carries this cell's current index;
                // selectTab then switches the tab host and rebinds all cells.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedTab = index;
                        selectTab(index);
                    }
                });

                // A name outside the five cases keeps whatever icon and title the recycled holder
                // last showed.
                switch(drill) {
                    case "COMPARISON":
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.compare_24_white));
                        titleView.setText(R.string.compare);
                        break;
                    case "LIVETRACE":
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.live_24_white));
                        titleView.setText(R.string.live);
                        break;
                    case "LIST":
                        titleView.setText(R.string.score);
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_24_white));
                        break;
                    case "TRACE":
                        titleView.setText(R.string.trace);
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.heat_24_white));
                        break;
                    case "VELOCITY_BREAKDOWN":
                        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.chart_24_white));
                        titleView.setText(R.string.velocity);
                        break;
                }

                // With selectedTab 1 and the default list, only the LIST cell gets cellGray and
                // the rest get mantisGray.
                if(index == selectedTab)
                    itemView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                else
                    itemView.setBackgroundColor(getResources().getColor(R.color.mantisGray));
            }
        }
    }
}
