package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.PageIndexAdapter;
import com.velrazo.croberts.mantis.fragments.calibration.TrainingScreensFragment;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages a ViewPager through the screens named in screenNames, whose order is the page order.
 * showScreen rebuilds that list, and the page indicator follows the pager.
 */
public class PistolRifleScreensFragment extends TrainingScreensFragment {
    // MEMBERS
    private RecyclerView pageControl;
    private ViewPager pager;

    private PageIndexAdapter pageIndicatorAdapter = new PageIndexAdapter();
    private ScreensPagerAdapter pagerAdapter;

    // Key of the screen set that is currently loaded
    private String currentTabKey = "";

    private LiveTraceFragment liveTraceFragment;

    // PRIVATE METHODS

    /*
     * This marks the live views as active
     */
    private void activateViews() {
        // Sets the active flag on every live trace and stability fragment currently held.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof LiveTraceFragment) {
                ((LiveTraceFragment) fragment).active = true;
            } else if (fragment instanceof ShotStabilityFragment) {
                Logger.logDebug(TAG, "is_the_active_view: true");
                ((ShotStabilityFragment) fragment).active = true;
            }
        }
    }

    private void refreshTraceFragments() {
        // Refresh the trigger and trace fragments
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ShotTriggerFragment) {
                ((ShotTriggerFragment) f).onRefresh();
            }
            if (f instanceof ShotTraceFragment) {
                ((ShotTraceFragment) f).showHelpDelayed();
            }
        }
    }

    private void refreshTriggerFragments() {
        // Refresh the spider and trigger fragments
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ShotSpiderFragment) {
                ((ShotSpiderFragment) f).refreshView();
            }
            if (f instanceof ShotTriggerFragment) {
                ((ShotTriggerFragment) f).showHelpDelayed();
            }
        }
    }

    // Marks every live trace and stability fragment currently held as inactive
    private void deactivateViews() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof LiveTraceFragment) {
                ((LiveTraceFragment) fragment).active = false;
            } else if (fragment instanceof ShotStabilityFragment) {
                Logger.logDebug(TAG, "is_the_active_view: false");
                ((ShotStabilityFragment) fragment).active = false;
            }
        }
    }

    /*
     * This returns the correct drill based on the current settings
     */
    private Drill resolveDrill() {
        // With a drill set, the drill is looked up by its id. Otherwise the DataController drill
        // is used. Either result may be null: that case is logged to Analytics and still returned,
        // so callers must check it.
        if (this.hasSession()) {
            Drill d = Drill.findById(this.session.drillId);
            if (d == null) {
                // We have a problem here
                Bundle b = new Bundle();
                b.putInt("drill_id", this.session.drillId);
                Analytics.logEvent("SSF_SESSION_DRILL_IS_NULL", b);
            }
            return d;
        } else {
            Drill d = DataController.getInstance().drill;
            if (d == null) {
                // Another problem
                Analytics.logEvent("SSF_DC_DRILL_IS_NULL");
            }
            return d;
        }
    }

    //
    // This selects and highlights the tab based on the screen key
    private void selectTab(String newScreenKey) {
        // Only "BASE" moves the pager, to page 1, which is "SPIDER" in the base list. Other keys
        // select nothing.
        if (newScreenKey.equals("BASE")) {
            // only select the tab if the pager exists
            if (pager == null) {
                // With no pager yet, nothing is selected and finish() is called instead.
                getActivity().finish();
                return;
            }

            pager.setCurrentItem(1);
            this.pageIndicatorAdapter.setSelectedIndex(1);
        }
    }

    // DATA
    //
    // This builds an array of the tabs required, then switches to the appropriate tab
    @Override
    public void showScreen(int screenByte) {
        // screenNames is rebuilt from scratch on every call. The base list is DRILL, SPIDER,
        // TRIGGER, TRACE, then the optional PLACEMENT_LIST and LIVETRACE pages, giving four to six
        // pages.
        screenNames = new ArrayList<>();

        String newScreenKey;
        // screenByte must map to a known drill, because d is used below without a null check.
        Drill d = Drill.findById(screenByte);

        if (d.isHoldAnalysis()) {
            this.screenNames.add("HEATMAP");
            newScreenKey = "HOLD";
        } else if (d.isHolster()) {
            this.screenNames.add("HOLSTER");
            newScreenKey = "HOLSTER";
        } else if (d.isRecoilMeter()) {
            this.screenNames.add("RECOIL");
            // The live trace page is only offered when no drill is set.
            if (this.hasNoSession()) {
                this.screenNames.add("LIVETRACE");
            }
            newScreenKey = "RECOIL";
        } else {
            newScreenKey = "BASE";
            screenNames.add("DRILL");
            screenNames.add("SPIDER");
            screenNames.add("TRIGGER");
            screenNames.add("TRACE");
            if (AppConfig.isPlacementListEnabled()) {
                screenNames.add("PLACEMENT_LIST");
            }
            if (this.hasNoSession()) {
                screenNames.add("LIVETRACE");
            }
        }

        if (this.isAdded()) {
            // Make sure that this fragment is loading and if it has already given a different screen
            // set - unload the old fragments.

            // This is because viewpager will prevent OnCreate from being called again
            if (!currentTabKey.equals("") && !currentTabKey.equals(newScreenKey)) {
                // unload the fragment
                Logger.logDebug(TAG, "Unload fragments.  ViewPager is holding on to them");
                // Every fragment returned here is removed in one transaction, not only those from
                // the old screen set.
                List<Fragment> fragments = this.getChildFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0) {
                    FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
                    for (Fragment fragment : fragments) {
                        Logger.logDebug(TAG, "Removing fragment...");
                        transaction.remove(fragment);
                    }
                    transaction.commitNow();
                }
            }

            if (pager != null && pager.getAdapter() != null) {
                pagerAdapter.notifyDataSetChanged();
                pageIndicatorAdapter.setCount(screenNames.size());
                pageIndicatorAdapter.notifyDataSetChanged();
                ((GridLayoutManager) pageControl.getLayoutManager()).setSpanCount(screenNames.size());
            }

            this.selectTab(newScreenKey);
        }

        // The key is recorded even when isAdded() is false, so the selectTab calls in onActivityCreated and
        // onCreateView apply it later. The next different key triggers the unload above.
        currentTabKey = newScreenKey;
    }

    /**
     * Shows a new shot on the trace page.
     */
    @Override
    public void onShot(Shot s) {
        // Acts only when a TRACE page exists. setPage(3) relies on TRACE being fourth, which holds
        // for the base list.
        if (this.screenNames.indexOf("TRACE") >= 0) {
            this.setPage(3);
            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof ShotTraceFragment) {
                    ShotTraceFragment tf = (ShotTraceFragment) f;
                    tf.showShot(s, true);
                }
            }
        }
    }

    /* Programmatically move to the appropriate index
    * */
    protected void setPage(int index) {
        // pager must already exist, because it is assigned in onCreateView.
        pager.setCurrentItem(index);
    }


    // LIFECYCLE CONTROL
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One indicator column per page. For example, four pages give four columns.
        // GridLayoutManager rejects a span count below 1, so screenNames must not be empty.
        this.pageIndicatorAdapter.setCount(screenNames.size());
        this.pageControl.setLayoutManager(new GridLayoutManager(getContext(), screenNames.size()));
        this.pageControl.setAdapter(pageIndicatorAdapter);

        // hide the page control
        final Drill selectedDrill = this.resolveDrill();
        // Holster drills have a single page, so the indicator is hidden.
        if (selectedDrill != null && selectedDrill.isHolster()) {
            // hide for holster drills
            this.pageControl.setVisibility(View.GONE);
        }

        this.pager.setAdapter(pagerAdapter);

        // Keep the page control in sync with the pager
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // notify the page control of the change
                PistolRifleScreensFragment.this.pageIndicatorAdapter.setSelectedIndex(i);

                // Live views are only switched for non-holster drills with no drill set. In the
                // other cases only the indicator follows the page.
                if (selectedDrill == null || selectedDrill.isHolster() || PistolRifleScreensFragment.this.hasSession()) {
                    return;
                }

                String type = PistolRifleScreensFragment.this.screenNames.get(i);
                // deactivate all the views

                PistolRifleScreensFragment.this.deactivateViews();

                switch (type) {
                    case "TRACE":
                        PistolRifleScreensFragment.this.refreshTraceFragments();
                        break;
                    case "TRIGGER":
                        PistolRifleScreensFragment.this.refreshTriggerFragments();
                        break;
                    case "LIVETRACE":
                        PistolRifleScreensFragment.this.activateViews();
                        break;
                    default:
                        break;
                }
            }
        });

        // Reapplies the current key now that the adapter is attached.
        this.selectTab(currentTabKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shot_screens, container, false);

        this.pager = v.findViewById(R.id.pager);
        this.pageControl = v.findViewById(R.id.pageControl);

        this.pagerAdapter = new ScreensPagerAdapter(this.getChildFragmentManager());
        this.selectTab(currentTabKey);

        return v;
    }

    private class ScreensPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        @Override
        public int getCount() {
            return screenNames.size();
        }

        @Override
        public Fragment getItem(int i) {
            String fragmentType = screenNames.get(i);
            // An unknown name leaves fragment null.
            ProblemFragment fragment = null;
            switch (fragmentType) {

                case "DRILL":
                    fragment = new DrillFragment();
                    break;
                case "TRACE":
                    fragment = new ShotTraceFragment();
                    break;
                case "TRIGGER":
                    fragment = new ShotTriggerFragment();
                    break;
                case "SPIDER":
                    fragment = new ShotSpiderFragment();
                    break;
                case "RECOIL":
                    fragment = new RecoilMeterFragment();
                    break;
                case "LIVETRACE":
                    // Kept in the field; each call replaces the previous instance.
                    liveTraceFragment = new LiveTraceFragment();
                    return liveTraceFragment;
                case "HOLSTER":
                    Logger.logDebug(TAG, "Getting HolsterDrawFragment");
                    fragment = new HolsterDrawFragment();
                    break;
                case "PLACEMENT_LIST":
                    fragment = new TargetListFragment();
                    break;
                case "HEATMAP":
                    fragment = new LiveHeatMapFragment();
                    break;
                default:

                    break;
            }

            // LIVETRACE returns before this point. That page only exists when no drill is set, so
            // it never needs the drill.
            if (PistolRifleScreensFragment.this.hasSession()) {
                fragment.setSession(session);
            }
            return fragment;
        }

        private ScreensPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

}
