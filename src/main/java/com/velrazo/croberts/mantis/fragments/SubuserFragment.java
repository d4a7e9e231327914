/*
 * Lists subusers from SubuserManager in a one-column list, optionally headed by a "show all users"
 * row. Each onResume reloads the manager and rebuilds rows, which the adapter reads by position.
 * Tapping a row stores it as selectedSubuser, tells the listener, and rebinds every row so the
 * selected one is red and the rest gray; a null selection marks the all row. The remove button
 * only reports a request to the listener.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.session.subuser.Subuser;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class SubuserFragment extends Fragment {
    // Members

    // Our list and it's adapters
    private SubuserAdapter adapter = new SubuserAdapter();

    /**
     * Adapter data: with showAllRow set, index 0 is the all row and subuser i sits at index i + 1.
     */
    private ArrayList<Row> rows = new ArrayList<>();

    private boolean allowRemove = true;
    /**
     * Read only inside reloadRows, so a change shows on the next reload, at the latest the next
     * onResume.
     */
    private boolean showAllRow = false;

    /**
     * Null means the all row is selected; rows are matched to it by name, not by object.
     */
    private Subuser selectedSubuser;

    private SubuserListener listener;


    // Lifecycle
    @Override
    public void onResume()
    {
        super.onResume();
        this.reloadRows();
    }

    // Getters / setters
    public void setShowAllRow(boolean show) {
        this.showAllRow = show;
    }

    public void setListener(SubuserListener listener)
    {
        this.listener = listener;
    }

    public void setAllowRemove(boolean allow) { this.allowRemove = allow; }

    /**
     * Does not rebind; the click handlers follow it with notifyDataSetChanged, while an outside
     * call shows on the next bind.
     */
    public void setSelectedSubuser(Subuser subuser) {
        this.selectedSubuser = subuser;
    }

    // Public
    public void reloadRows() {
        // Reload the subusers, then rebuild the rows
        SubuserManager.getInstance().loadSubusers();

        // Cleared first so repeated reloads do not pile up duplicate rows.
        rows.clear();

        if(this.showAllRow) {
            Row row = new Row();
            row.allRow = true;
            rows.add(row);
        }

        for(Subuser sub : SubuserManager.getInstance().subusers) {
            Row row = new Row();
            row.subuser = sub;
            rows.add(row);
        }

        // Rows changed in place, so the list has to be told to rebind from the new contents.
        this.adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subuser, container, false);
        RecyclerView mView = root.findViewById(R.id.list_subusers);
        mView.setLayoutManager(
                new GridLayoutManager(this.getContext(), 1));
        mView.setAdapter(this.adapter);
        return root;
    }

    private class SubuserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() { return SubuserFragment.this.rows.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subuser, parent, false);
            return new SubuserViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((SubuserViewHolder) holder).bind(SubuserFragment.this.rows.get(position));
        }

        public class SubuserViewHolder extends RecyclerView.ViewHolder {
            private TextView labelName;
            private TextView removeButton;



            public SubuserViewHolder(View itemView) {
                super(itemView);
                this.labelName = itemView.findViewById(R.id.label_name);
                this.removeButton = itemView.findViewById(R.id.button_remove);
            }

            public void bind(final SubuserFragment.Row row) {
                // Hidden by default because holders are recycled; only a removable subuser row
                // turns it back on below.
                this.removeButton.setVisibility(View.GONE);
                this.removeButton.setVisibility(View.GONE);
                boolean selected = false;
                if(row.allRow) {
                    if(SubuserFragment.this.selectedSubuser == null) {
                        selected = true;
                    }
                    this.labelName.setText(R.string.show_all_users);
                    this.labelName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SubuserFragment.this.setSelectedSubuser(null);
                            if(SubuserFragment.this.listener != null) SubuserFragment.this.listener.onSubuserSelected(null);
                            SubuserAdapter.this.notifyDataSetChanged();
                        }
                    });

                } else {
                    final Subuser subuser = row.subuser;
                    // The subuser that is the account itself never gets a remove button, whatever
                    // allowRemove says.
                    if(!subuser.isAccount() && SubuserFragment.this.allowRemove) {
                        this.removeButton.setVisibility(View.VISIBLE);
                    }
                    // Comparing by name keeps the highlight after reloadRows swaps in new Subuser
                    // objects with the same name.
                    if(SubuserFragment.this.selectedSubuser != null && SubuserFragment.this.selectedSubuser.name.equals(subuser.name)) {
                        selected = true;
                    }
                    // Display name followed by the session count, so a subuser with 3 sessions
                    // reads "Name [3]".
                    this.labelName.setText(subuser.getDisplayName() + " [" + subuser.sessionCount + "]");
                    this.labelName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SubuserFragment.this.setSelectedSubuser(subuser);
                            if(SubuserFragment.this.listener != null) SubuserFragment.this.listener.onSubuserSelected(subuser);
                            SubuserAdapter.this.notifyDataSetChanged();

                        }
                    });

                    // Remove button
                    this.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes nothing itself; the listener decides, and the list changes
                            // only after a later reloadRows.
                            if(SubuserFragment.this.listener != null) SubuserFragment.this.listener.onSubuserRemoveRequested(subuser);
                        }
                    });
                }

                // Set in both branches because a recycled holder would otherwise keep the colour
                // of its previous row.
                if(selected){
                    this.itemView.setBackgroundColor(SubuserFragment.this.getResources().getColor(R.color.mantisRed));
                } else {
                    this.itemView.setBackgroundColor(SubuserFragment.this.getResources().getColor(R.color.cellGray));
                }
            }
        }
    }

    // INTERFACE wrapper
    public interface SubuserListener {
        void onSubuserSelected(Subuser subuser);
        void onSubuserRemoveRequested(Subuser subuser);
    }

    /**
     * Either the all row, with subuser left null, or a subuser row, with allRow false.
     */
    private class Row {
        private Subuser subuser;
        private boolean allRow = false;
    }
}
