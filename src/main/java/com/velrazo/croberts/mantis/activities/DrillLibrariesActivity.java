/*
 * Shows drill libraries as a row of tabs above a swipeable pager with one DrillLibraryFragment per
 * library. The tab list and the pager share the libraries list and selectedIndex. A tab tap moves
 * the pager. A page change updates selectedIndex, redraws the tabs to move the highlight, and asks
 * every loaded drill fragment to refresh.
 */
package com.velrazo.croberts.mantis.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.fragments.DrillLibraryFragment;
import com.velrazo.croberts.mantis.session.DrillLibrary;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;
import java.util.List;

public class DrillLibrariesActivity extends MantisBaseActivity {
    /**
     * Created with the activity; it reads libraries only when the RecyclerView asks, which happens
     * after onCreate has filled the list.
     */
    private LibraryTabAdapter tabAdapter = new LibraryTabAdapter();
    private ArrayList<DrillLibrary> libraries;
    private ViewPager libraryPager;
    private LibraryPagerAdapter pagerAdapter;
    /**
     * Index of the highlighted tab and the current page; it starts at 0, matching the pager's
     * first page.
     */
    private int selectedIndex;

    /**
     * Calls refreshIfResumed on each DrillLibraryFragment the fragment manager currently holds,
     * not only the one at position. FragmentPagerAdapter keeps neighbouring pages alive, so
     * several may be present.
     */
    private void refreshFragments(int position) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment: fragments) {
            if (fragment instanceof DrillLibraryFragment) {
                ((DrillLibraryFragment)fragment).refreshIfResumed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_drill_libraries);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView tabs = (RecyclerView) findViewById(R.id.tabs);
        libraryPager = (ViewPager) findViewById(R.id.libraries);
        libraries = DrillLibrary.getAllLibraries();
        // The span count equals the number of libraries, so all tabs sit in one row of equal
        // cells. GridLayoutManager rejects a span count below one, so this needs at least one
        // library.
        tabs.setLayoutManager(new GridLayoutManager(this, libraries.size()));
        tabs.setAdapter(tabAdapter);
        this.libraryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            // Fires both for swipes and for setCurrentItem from a tab tap, so both paths keep
            // selectedIndex and the tab highlight in step.
            @Override
            public void onPageSelected(int i) {
                selectedIndex = i;
                tabAdapter.notifyDataSetChanged();
                refreshFragments(i);
            }
        });
        pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager());
        libraryPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class LibraryTabAdapter extends RecyclerView.Adapter<LibraryTabAdapter.TabViewHolder> {
        @Override
        public int getItemCount() {
            return libraries.size();
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            holder.bind(libraries.get(position), position);
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_tab, parent, false);
            return new TabViewHolder(v);
        }

        public class TabViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            public TabViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.name);
            }

            public void bind(final DrillLibrary library, final int position) {
                nameView.setText(library.getName());
                // Each bind reapplies the highlight, because views are recycled and
                // notifyDataSetChanged rebinds every tab.
                if (selectedIndex == position)
                    nameView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                else
                    nameView.setBackgroundColor(Color.TRANSPARENT);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = libraries.indexOf(library);
                        // When the page actually changes, setCurrentItem also fires
                        // onPageSelected, which sets the same index and refreshes the fragments.
                        // Tapping the current tab only redraws the tabs.
                        libraryPager.setCurrentItem(selectedIndex);
                        tabAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private class LibraryPagerAdapter extends FragmentPagerAdapter {
        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return libraries.size();
        }

        /**
         * FragmentPagerAdapter calls getItem only when no fragment exists yet for that position
         * and reuses the stored fragment after that, so loadDrills runs once per created page.
         */
        @Override
        public Fragment getItem(int i) {
            DrillLibrary library = libraries.get(i);
            DrillLibraryFragment fragment = new DrillLibraryFragment();
            fragment.loadDrills(library);
            return fragment;
        }
    }
}
