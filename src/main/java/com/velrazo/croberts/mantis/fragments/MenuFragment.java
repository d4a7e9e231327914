/*
 * Shows a bottom bar of four tab cells, Train, History, Groups and Settings, laid out in one row
 * of a four-column grid. Tapping a cell stores its index in selectedTab, calls the matching
 * TabListener method, and rebinds every cell so only the selected one is drawn red. The selected
 * index is saved under "selected" and read back when the view is recreated. A guest tapping Groups
 * is sent to SignupActivity, and the selection stays as it was.
 */
package com.velrazo.croberts.mantis.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

public class MenuFragment extends Fragment {

    // MEMBERS
    private TabListener listener;
    /**
     * Created in onCreateView, so setSelectedTab and the click handler can only run once the view
     * exists.
     */
    private TabAdapter tabAdapter;

    private RecyclerView tabList;
    /**
     * Index from 0 to 3 of the highlighted cell, starting at 0, which is Train.
     */
    private int selectedTab = 0;


    // LIFECYCLE METHODS
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // preserve the state of the view
        outState.putInt("selected", selectedTab);
    }


    // GETTERS & SETTERS

    public void setSelectedTab(int selectedTab) {
        // Moves only the highlight and calls no listener method; tabAdapter must already exist, so
        // call this after onCreateView.
        this.selectedTab = selectedTab;
        tabAdapter.notifyDataSetChanged();
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }


    // PUBLIC METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_menu, container, false);

        if(savedInstanceState != null) {
            // Restored before the adapter is built, so the first bind already highlights the saved
            // tab.
            selectedTab = savedInstanceState.getInt("selected", 0);
        }

        // build the tab list
        tabList = (RecyclerView) mView.findViewById(R.id.tabs);
        tabAdapter = new TabAdapter();
        // Four spans for the four items that getItemCount reports, which keeps every tab in a
        // single row.
        tabList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        tabList.setAdapter(tabAdapter);

        // return the view
        return mView;
    }



    // ADAPTER

    //
    // This class manages the view holders
    //
    public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> implements View.OnClickListener {
        public class TabViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            private ImageView icon;

            public TabViewHolder(View itemView) {
                super(itemView);
                this.icon = itemView.findViewById(R.id.tab_icon);
                this.label = itemView.findViewById(R.id.tab_text);
            }

            public void bind(int position) {

                // setup the layout for certain tabs
                Context mContext = getContext();
                // getContext is null once the fragment is detached; the holder then keeps whatever
                // it showed before.
                if(mContext == null) return;

                switch (position) {
                    case 0:
                        this.icon.setImageResource(R.drawable.train);
                        // Only the Train label is upper-cased; the other labels appear as their
                        // string resources give them.
                        this.label.setText(mContext.getText(R.string.train).toString().toUpperCase());
                        break;
                    case 1:
                        this.icon.setImageResource(R.drawable.history);
                        this.label.setText(mContext.getText(R.string.history));
                        break;
                    case 2:
                        this.icon.setImageResource(R.drawable.groups_tab);
                        this.label.setText(mContext.getText(R.string.groups));
                        break;
                    case 3:
                        this.icon.setImageResource(R.drawable.settings);
                        this.label.setText(mContext.getText(R.string.settings));
                        break;
                    default:
                        break;
                }

                // selected tab is highlighted
                if(selectedTab == position) {
                    // The selected cell gets red text and a MULTIPLY filter that tints the icon
                    // red; the else branch resets both, because recycled holders keep their
                    // earlier colours.
                    this.label.setTextColor(getResources().getColor(R.color.mantisRed));
                    this.icon.setColorFilter(ContextCompat.getColor(mContext, R.color.mantisRed),
                            PorterDuff.Mode.MULTIPLY);

                }
                else {
                    this.label.setTextColor(getResources().getColor(R.color.white));
                    this.icon.setColorFilter(null);
                }
            }
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_bottom,
                    parent, false);
            mView.setOnClickListener(this);
            // Each cell takes a quarter of the parent's measured width, so a 1080-pixel parent
            // gives 270-pixel cells.
            mView.getLayoutParams().width = parent.getMeasuredWidth() / 4;
            return new TabViewHolder(mView);
        }

        @Override
        public int getItemCount() {
            return 4;
        }

        @Override
        public void onClick(View view) {
            // Maps the tapped view back to its index; a view with no layout position gives -1,
            // which reaches the default branch and only rebinds.
            int tabIndex = tabList.getChildLayoutPosition(view);

            switch (tabIndex) {
                case 0:
                    selectedTab = tabIndex;
                    if(listener != null) listener.onTrainSelected();
                    break;
                case 1:
                    selectedTab = tabIndex;
                    if(listener != null) listener.onHistorySelected();
                    break;

                case 2:
                    // A guest account opens SignupActivity instead, leaving selectedTab and the
                    // highlight unchanged.
                    if(Account.current().isGuest()) {
                        Intent mIntent = new Intent(getActivity(), SignupActivity.class);
                        startActivity(mIntent);
                    }
                    else {
                        selectedTab = tabIndex;
                        if(listener != null) listener.onGroupsSelected();
                    }
                    break;
                case 3:
                    selectedTab = tabIndex;
                    if(listener != null) listener.onExit();
                    break;
                default:
                    break;
            }

            // Rebinds all four cells, so tapping History while Train is selected clears Train's
            // red and applies it to History.
            tabAdapter.notifyDataSetChanged();
        }
    }


    // === INTERFACES ===

    public interface TabListener {
        void onTrainSelected();
        void onHistorySelected();
        void onGroupsSelected();
        /**
         * Called by the fourth cell, the one labelled settings.
         */
        void onExit();
    }

}
