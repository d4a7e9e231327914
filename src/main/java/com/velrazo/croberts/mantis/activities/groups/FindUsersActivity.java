/*
 * Searches people by name and, for each row, either adds the person to a group or follows them.
 * The mode is fixed in onCreate: a groupId from the launching intent, or from the saved bundle
 * after recreation, is looked up in SocialManager. A found group puts every row into add mode, and
 * otherwise rows offer follow. As in group search, text of two or more characters or the keyboard
 * search action replaces the shared users list that UsersAdapter reads, and shorter text empties
 * it. After a successful add or follow, the search box and the list are both cleared.
 */
package com.velrazo.croberts.mantis.activities.groups;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class FindUsersActivity extends MantisBaseActivity {

    private EditText searchInput;
    private UsersAdapter resultsAdapter;
    private View noResultsView;
    private String tag = "FindUsersActivity";
    /**
     * Shared by the search callback, the adapter and the row actions. The adapter reads it on each
     * count and bind, so changes appear only after notifyDataSetChanged.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Null means follow mode, and non-null means rows add users to this group. It is assigned only
     * in onCreate and is saved across recreation by its pk.
     */
    private Group targetGroup;

    private void searchUsers() {
        String query = searchInput.getText().toString();
        // One-character queries are ignored: "j" sends nothing, while "jo" calls
        // User.searchPeople.
        if (query.length() > 1) {
            User.searchPeople(query, new User.UserListCallback() {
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
                public void onSuccess(final ArrayList<User> results) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field now refers to the results list itself, so the clear calls
                            // in the row actions empty that same list.
                            users = results;
                            Logger.logDebug(tag, "We found " + results.size() + " users");
                            if (users.size() == 0) {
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
     * Binds users to item_user_find rows. Each row's label and tap action depend on whether
     * targetGroup was resolved.
     */
    public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {

        public class UserViewHolder extends RecyclerView.ViewHolder {

            private ImageView pictureView;
            private TextView nameView;
            private TextView actionView;
            private TextView descriptionView;

            UserViewHolder(final View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.name);
                actionView = (TextView) view.findViewById(R.id.text_action);
                pictureView = (ImageView) view.findViewById(R.id.user_picture);
                descriptionView = (TextView) view.findViewById(R.id.description);
            }

            public void bind(final User user, final int position) {

                // The label follows the mode: the add string when a group was resolved in
                // onCreate, the follow string otherwise.
                if (targetGroup != null) {
                    actionView.setText(getString(R.string.add));
                } else {
                    actionView.setText(getString(R.string.follow));
                }

                // Users with a profile picture have it loaded from its URL by ImageLoader, and the
                // rest get the small logo. Setting one or the other on every bind keeps a recycled
                // row from showing the previous user's picture.
                if (user.hasProfilePic()) {
                    ImageLoader.getInstance().displayImage(user.getProfilePicUrl(), pictureView);
                } else {
                    pictureView.setImageDrawable(ContextCompat.getDrawable(FindUsersActivity.this, R.drawable.logo_small));
                }

                // Line breaks become bullets so the description reads on one line, e.g.
                // "Runner\nCoach" shows as "Runner  •  Coach". An empty description hides the
                // view. A null description would throw on length(), so a string is expected here.
                if (user.getDescription().length() > 0) {
                    descriptionView.setText(user.getDescription().replace("\n", "  •  "));
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }

                nameView.setText(user.getUsername());
                // Reset to full opacity because a recycled row may still be dimmed from an earlier
                // tap.
                itemView.setAlpha(1.0f);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dimmed while the request is pending. Each error path restores opacity
                        // and shows the message.
                        itemView.setAlpha(0.4f);
                        // targetGroup is read at tap time; since only onCreate assigns it, the
                        // mode matches the label set in bind.
                        if (targetGroup != null) {
                            targetGroup.addMember(user, new Group.ActionCallback() {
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
                                public void onSuccess() {
                                    Logger.logDebug(tag, user.getUsername() + " was invited to group");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Setting empty text fires afterTextChanged with
                                            // length 0, which clears the list again and hides the
                                            // no-results view.
                                            searchInput.setText("");
                                            users.clear();
                                            resultsAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        } else {
                            user.follow(new User.FollowCallback() {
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
                                public void onSuccess(final boolean result) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            users.remove(user);
                                            // A true result is only logged. False shows the
                                            // pending_following toast, because the other user has
                                            // to accept first.
                                            if (result) {
                                                Logger.logDebug(tag, "You are not following: " + user.getUsername());
                                            } else {
                                                Logger.logDebug(tag, user.getUsername() + " needs to first accept.");
                                                Utilities.showToast(getString(R.string.pending_following));
                                            }
                                            // The same reset as after adding to a group: empty
                                            // search box, empty list, adapter refreshed.
                                            searchInput.setText("");
                                            users.clear();
                                            resultsAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            holder.bind(users.get(position), position);
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_find, parent, false);
            return new UserViewHolder(view);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_find_users);

        // entry shown in the list before any search
        User placeholder = new User();
        placeholder.setPk(205);
        placeholder.setUsername("sampleuser");
        // The entry stays until the first edit of the search box, which either empties the list or
        // replaces it with search results.
        users.add(placeholder);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (savedInstanceState == null) {
            // activity is starting fresh -- no saved bundle
            int groupId = getIntent().getIntExtra("groupId", 0);
            // The extra defaults to 0 when the launcher passes none. Whatever
            // SocialManager.findGroup returns for the id decides the mode.
            targetGroup = SocialManager.getInstance().findGroup(groupId);
        } else {
            // bundle exists -- this activity was recreated
            int groupId = savedInstanceState.getInt("groupId");
            // getInt returns 0 when the bundle has no "groupId", which is the case when
            // targetGroup was null at save time.
            targetGroup = SocialManager.getInstance().findGroup(groupId);
        }

        searchInput = (EditText) findViewById(R.id.text_users);
        noResultsView = findViewById(R.id.no_results);

        RecyclerView resultsList = (RecyclerView) findViewById(R.id.find_users_list);
        resultsAdapter = new UsersAdapter();
        resultsList.setLayoutManager(new GridLayoutManager(this, 1));
        resultsList.setAdapter(resultsAdapter);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every action id, so the editor treats each action as handled.
                // Only IME_ACTION_SEARCH searches.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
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
                // Two or more characters search. Fewer characters clear the list, the placeholder
                // entry included, and hide the no-results view.
                if (s.length() > 1) {
                    searchUsers();
                } else {
                    noResultsView.setVisibility(View.GONE);
                    users.clear();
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a resolved group is saved. It is stored both as a Parcelable under "group" and as
        // its pk under "groupId", and onCreate restores it from the pk.
        if (targetGroup != null) {
            savedInstanceState.putParcelable("group", targetGroup);
            savedInstanceState.putInt("groupId", targetGroup.getGroupPk());
        }
    }

}
