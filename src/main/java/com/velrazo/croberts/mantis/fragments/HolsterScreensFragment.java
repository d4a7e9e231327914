/*
 * Shows two swipeable pages, a holster list and a trace view, with a row of page dots that follow
 * the pager. Setup is split across the lifecycle: onCreate fills the page names, onCreateView
 * builds the pager and its adapter, and onActivityCreated attaches the adapters and the page
 * listener, which relies on the names and views already existing. While resumed it is the
 * DataController's single shot listener; a RecoilShot moves the pager to the trace page and passes
 * the shot to every TraceFragment child for removal.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapters.PageIndexAdapter;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;
import java.util.List;

public class HolsterScreensFragment extends Fragment implements DataController.ShotListener {
    private ViewPager pager;
    private RecyclerView pageIndicator;
    /**
     * Page order comes from this list, and getItem turns each name into a fragment.
     */
    private ArrayList<String> pageClasses = new ArrayList<>();
    private ScreensPagerAdapter pagerAdapter;
    private PageIndexAdapter pageIndicatorAdapter = new PageIndexAdapter();

    private class ScreensPagerAdapter extends FragmentPagerAdapter {
        private ScreensPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return pageClasses.size();
        }

        @Override
        public Fragment getItem(int position) {
            String name = pageClasses.get(position);
            switch (name) {
                // The second name maps to TraceFragment.
                case "HolsterListFragment":
                    return new HolsterListFragment();
                case "HolsterTraceFragment":
                    return new TraceFragment();
            }
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The DataController holds one listener, so the screen resumed most recently receives the
        // shots.
        DataController.getInstance().shotListener = this;
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    @Override
    public void onShot(Shot shot) {
        if (shot != null && shot instanceof RecoilShot) {
            RecoilShot rs = (RecoilShot) shot;
            // Page 1 is the trace page, given the order set in onCreate.
            pager.setCurrentItem(1);
            // Only fragments the pager has already created are in this list, so a trace page that
            // has not been created gets no removeShot call.
            List<Fragment> list = getChildFragmentManager().getFragments();
            for (Fragment f : list) {
                if (f instanceof TraceFragment) {
                    TraceFragment t = (TraceFragment)f;
                    t.removeShot(rs);
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One grid column per page keeps every dot on a single row.
        pageIndicatorAdapter.setCount(pageClasses.size());
        pageIndicator.setLayoutManager(new GridLayoutManager(getContext(), pageClasses.size()));
        pageIndicator.setAdapter(pageIndicatorAdapter);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The dot row follows the pager's selected page, whether it was swiped or set by
                // onShot.
                pageIndicatorAdapter.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageClasses.add("HolsterListFragment");
        pageClasses.add("HolsterTraceFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_screens, container, false);
        pager = (ViewPager)view.findViewById(R.id.pager);
        pageIndicator = (RecyclerView)view.findViewById(R.id.pageControl);

        // The child fragment manager keeps the pages nested inside this fragment, which is also
        // where onShot looks for them.
        pagerAdapter = new ScreensPagerAdapter(getChildFragmentManager());


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared only if it is still this fragment, so one registered by another
        // screen in the meantime stays in place.
        if (DataController.getInstance().shotListener == this) {
            DataController.getInstance().shotListener = null;
        }
    }
}
