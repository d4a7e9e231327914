/*
 * Searches groups by name as the user types and lets them join one by tapping its row. Text of two
 * or more characters, or the keyboard's search action, calls searchGroups. Its result replaces the
 * shared groups list, which GroupsAdapter reads for its count and its rows. Shorter text empties
 * that list. Tapping a row sends a join request and dims the row until the reply, then clears the
 * results and the search box. It opens GroupMemberActivity when SocialManager holds that group
 * with messaging enabled.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class FindGroupsActivity extends MantisBaseActivity {

    private EditText searchInput;
    private GroupsAdapter resultsAdapter;
    private View noResultsView;
    /**
     * Read by the adapter on every count and bind, so replacing or clearing it shows on screen
     * after the next notifyDataSetChanged.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    private String tag = "FindGroupsActivity";

    private void searchGroups() {
        String query = searchInput.getText().toString();
        // Queries of zero or one character are not sent: typing "a" does nothing here, while "ab"
        // calls Group.searchGroups.
        if (query.length() > 1) {
            Group.searchGroups(query, new Group.GroupListCallback() {
                @Override
                public void onError(final String message) {
                    Logger.logDebug(tag, message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showToast(message);
                        }
                    });
                }

                @Override
                public void onSuccess(final ArrayList<Group> results) {
                    Logger.logDebug(tag, "We found " + results.size() + " users");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Swapping the field reference is enough, because the adapter reads
                            // groups directly. The no-results view is shown only for an empty
                            // result, and is hidden otherwise.
                            groups = results;
                            if (groups.size() == 0) {
                                noResultsView.setVisibility(View.VISIBLE);
                            } else {
                                noResultsView.setVisibility(View.GONE);
                            }
                            resultsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the current groups field, one item_group_find row per group, with the join action on
     * the whole row.
     */
    public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

        public class GroupViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;

            GroupViewHolder(final View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.name);
                TextView actionView = (TextView) view.findViewById(R.id.text_action);
            }

            /**
             * Rows are recycled, so alpha is reset to fully opaque here in case this view was
             * dimmed by a tap on an earlier group.
             */
            public void bind(final Group group, final int position) {
                nameView.setText(group.getName());
                Logger.logDebug(tag, group.getName() + " " + group.getGroupPk());
                itemView.setAlpha(1.0f);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The KPI is recorded on the tap, before the join reply arrives, so failed
                        // join attempts are counted too.
                        Analytics.recordKpi("JOINED_GROUP");
                        // Dimmed to 0.4 while the join request is in flight; the error path
                        // restores full opacity and shows the message.
                        itemView.setAlpha(0.4f);
                        group.joinGroup(new Group.JoinCallback() {
                            @Override
                            public void onError(final String message) {
                                Logger.logDebug(tag, "Error: " + message);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemView.setAlpha(1.0f);
                                        Utilities.showToast(message);
                                    }
                                });
                            }

                            @Override
                            public void onResult(final boolean joined) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // joined true shows the joined_group string; false shows
                                        // pending_join. The list and search box are reset in both
                                        // cases.
                                        if (joined) {
                                            Utilities.showToast(getString(R.string.joined_group));
                                        } else {
                                            Utilities.showToast(getString(R.string.pending_join));
                                        }
                                        groups.clear();
                                        resultsAdapter.notifyDataSetChanged();
                                        // Setting empty text also fires afterTextChanged with
                                        // length 0, which empties the list again and hides the
                                        // no-results view.
                                        searchInput.setText("");
                                        // Navigation does not use the tapped search result. The
                                        // group is looked up by pk in SocialManager, and the
                                        // member screen opens only when that lookup finds it and
                                        // its messaging is enabled.
                                        Group existingGroup = SocialManager.getInstance().findGroup(group.getGroupPk());
                                        if (existingGroup != null && existingGroup.isMessagingEnabled()) {
                                            // GroupMemberActivity receives "simple" set to true
                                            // and the group's pk under "groupId".
                                            Intent intent = new Intent(FindGroupsActivity.this, GroupMemberActivity.class);
                                            intent.putExtra("simple", true);
                                            intent.putExtra("groupId", existingGroup.getGroupPk());
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            holder.bind(groups.get(position), position);
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_find, parent, false);
            return new GroupViewHolder(view);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_find_groups);
        setupPlaceholder();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchInput = (EditText) findViewById(R.id.text_users);
        noResultsView = findViewById(R.id.no_results);

        RecyclerView resultsList = (RecyclerView) findViewById(R.id.find_users_list);
        resultsAdapter = new GroupsAdapter();
        resultsList.setLayoutManager(new GridLayoutManager(this, 1));
        resultsList.setAdapter(resultsAdapter);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every action id, so the editor treats each action as handled.
                // Only IME_ACTION_SEARCH starts a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchGroups();
                }
                return true;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that leaves two or more characters sends a new search. Dropping below
                // two characters clears the results and hides the no-results view instead of
                // showing it.
                if (s.length() > 1) {
                    searchGroups();
                } else {
                    noResultsView.setVisibility(View.GONE);
                    groups.clear();
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });
        searchInput.requestFocus();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupPlaceholder() {
    }
}
