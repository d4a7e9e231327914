/*
 * Shows at most three of a group's pending join requests, each with accept and reject buttons. The
 * adapter reads group.getPendingRequests() directly each time, and refreshView hides the whole
 * fragment view when that list is empty. Accepting calls group.addUser and rejecting calls
 * group.removeMember; on success the user is taken out of the pending list on the main thread and
 * the view refreshed, which moves the next request into the three visible rows. setGroup only
 * stores the group, and the display is brought up to date on resume and after each handled
 * request.
 */
package com.velrazo.croberts.mantis.fragments.groups;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class MemberRequestsFragment extends Fragment {

    private String tag = "MemberRequestsFragment";
    /**
     * Null until setGroup; while null the adapter reports no items and refreshView does nothing.
     */
    private Group group;
    private RequestAdapter requestAdapter = new RequestAdapter();

    /**
     * Needs both a view and a group; without either it logs and returns, leaving visibility and
     * list unchanged.
     */
    private void refreshView() {
        View rootView = getView();
        if (rootView == null || group == null) {
            Logger.logDebug(tag, "NOT READY!");
            return;
        }

        // The check uses the full list size, not the capped count: with 5 pending the view is
        // shown, the log says 5 requests, and the list shows 3 rows.
        if (group.getPendingRequests().size() == 0) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            Logger.logDebug(tag, group.getPendingRequests().size() + " requests to handle");
        }

        // Makes the adapter re-read the pending list, which may have shrunk after a request was
        // handled.
        requestAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes every time onResume runs, so a group set after the view was created is still shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View tv = inflater.inflate(R.layout.fragment_member_requests, viewGroup, false);

        RecyclerView requestsList = tv.findViewById(R.id.requests_list);
        requestsList.setAdapter(requestAdapter);
        // One span, so requests are stacked in a single column.
        requestsList.setLayoutManager(new GridLayoutManager(getContext(), 1));

        return tv;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.RequestHolder> {

        @Override
        public void onBindViewHolder(RequestHolder holder, int position) {
            // Only reached when getItemCount returned more than zero, which means group is
            // non-null here and position is below 3.
            holder.bind(group.getPendingRequests().get(position));
        }

        @Override
        public int getItemCount() {
            if (group == null) {
                return 0;
            }

            int size = group.getPendingRequests().size();
            // Caps the rows: 5 pending gives 3, 2 pending gives 2, 0 gives 0.
            if (size > 3) {
                return 3;
            }

            return size;
        }

        @Override
        public RequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow_request, parent, false);
            RequestHolder holder = new RequestHolder(view);

            return holder;
        }

        /**
         * A pending request to join the group, which can be accepted or rejected.
         */
        public class RequestHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private ImageView acceptButton, rejectButton;

            /**
             * Child views are looked up once per holder and reused across binds.
             */
            RequestHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.name);
                acceptButton = itemView.findViewById(R.id.button_accept);
                rejectButton = itemView.findViewById(R.id.button_reject);
            }

            /**
             * user is final so the click callbacks capture the request shown at bind time; a
             * rebind replaces both listeners with ones for the new user.
             */
            public void bind(final User user) {
                nameText.setText(user.getUsername());

                // MULTIPLY tints the icon with the color while keeping its shape.
                rejectButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.MULTIPLY);
                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result is handled in the callback; a failure leaves the request in
                        // the list.
                        group.removeMember(user, true, new Group.ActionCallback() {
                            @Override
                            public void onSuccess() {
                                // The user's removal and the refresh are posted to the main thread,
                                // where the list view reads the same list. The data is updated even
                                // when the fragment has no view, which refreshView then skips.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        group.getPendingRequests().remove(user);
                                        refreshView();
                                    }
                                });
                            }

                            @Override
                            public void onError(String message) {
                                // Failure logs the message and shows it as a toast; the row stays,
                                // so the user can try again.
                                Logger.logDebug(tag, "Error: " + message);
                                Utilities.showToast(message);
                            }
                        });
                    }
                });

                // Accept is tinted dark green to set it apart from the gray reject button.
                acceptButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.darkgreen), PorterDuff.Mode.MULTIPLY);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.addUser(user, new Group.ActionCallback() {
                            @Override
                            public void onSuccess() {
                                // Same main-thread update as rejection, so an accepted request
                                // also leaves the list and the next one moves up.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        group.getPendingRequests().remove(user);
                                        refreshView();
                                    }
                                });
                            }

                            @Override
                            public void onError(String message) {
                                Logger.logDebug(tag, "Error: " + message);
                                Utilities.showToast(message);
                            }
                        });
                    }
                });
            }
        }
    }
}
