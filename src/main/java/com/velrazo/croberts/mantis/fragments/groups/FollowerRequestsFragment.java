/*
 * Shows up to three pending follow requests from the SocialManager singleton, each with accept and
 * reject buttons, and hides its whole root view when none are pending. The fragment listens to
 * SocialManager only while resumed; onResume reads the current list, and change events are posted
 * to the UI thread. The adapter keeps no copy and reads the manager's list on every count and
 * bind, so that list must change on the main thread and be followed by notifyDataSetChanged.
 * Accept or reject calls the matching User action, and on success the user is removed from the
 * shared list and the view is redrawn.
 */
package com.velrazo.croberts.mantis.fragments.groups;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class FollowerRequestsFragment extends Fragment implements SocialManager.SocialListener
{
    private String tag = "FollowerRequestsFragment";
    /**
     * Created together with the fragment rather than the view, so the same adapter is attached
     * again each time onCreateView runs.
     */
    private RequestsAdapter requestsAdapter = new RequestsAdapter();

    /**
     * The requests argument only decides visibility and the logged count; the adapter reads the
     * manager's list itself.
     */
    private void updateRequests(final ArrayList<User> requests)
    {
        final View view = getView();
        if (view == null)
        {
            // Before onCreateView or after the view is gone there is no root to show or hide, so
            // the adapter is not notified either.
            return;
        }

        // Show/hide the whole view
        if (requests.size() == 0)
        {
            view.setVisibility(View.GONE);
            Logger.logDebug(tag, "No follow requests to handle");
        }
        else
        {
            view.setVisibility(View.VISIBLE);
            Logger.logDebug(tag, "" + requests.size() + " requests to handle");
        }

        // Update list
        requestsAdapter.notifyDataSetChanged();
    }

    // Lifecycle
    public void onResume()
    {
        super.onResume();

        // Registering before reading the current list means changes made after the read still
        // reach onFollowRequestsChanged.
        SocialManager.getInstance().addListener(this);
        updateRequests(SocialManager.getInstance().getFollowRequests());
    }

    @Override
    public void onFollowingChanged(ArrayList<User> following)
    {

    }

    @Override
    public void onFollowersChanged(final ArrayList<User> followers)
    {

    }

    @Override
    public void onFollowRequestsChanged(final ArrayList<User> requests)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // Posted to the UI thread because updateRequests changes view visibility and notifies the
        // adapter; a detached fragment drops the event.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateRequests(requests);
            }
        });
    }

    @Override
    public void onRefresh()
    {

    }

    @Override
    public void onGroupUpdated(Group group)
    {

    }

    @Override
    public void onGroupsChanged(ArrayList<Group> groups)
    {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_follower_requests, container, false);

        // Show requests in a list
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.requests_list);
        // The RecyclerView is given the existing adapter; it draws rows straight from
        // SocialManager's list.
        recyclerView.setAdapter(requestsAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SocialManager.getInstance().removeListener(this);
    }

    // Views
    public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.RequestViewHolder>
    {
        @NonNull
        @Override
        public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View userItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow_request, parent, false);
            return new RequestViewHolder(userItem);
        }

        @Override
        public void onBindViewHolder(@NonNull RequestsAdapter.RequestViewHolder holder, int position)
        {
            // The position indexes the live manager list, which getItemCount caps at three and
            // never reports longer than that list was at count time.
            User user = SocialManager.getInstance().getFollowRequests().get(position);
            holder.bind(user);
        }

        // Shows at most three requests
        @Override
        public int getItemCount()
        {
            int allSubmissions = SocialManager.getInstance().getFollowRequests().size();
            // Caps the count at three: 5 requests give 3 rows, 2 give 2 and 0 give 0.
            return allSubmissions > 3 ? 3 : allSubmissions;
        }

        public class RequestViewHolder extends RecyclerView.ViewHolder
        {
            private TextView nameView;
            private ImageView rejectButton;
            private ImageView acceptButton;

            /**
             * Child views are looked up once per holder; bind runs on every reuse and replaces the
             * click listeners for the current user.
             */
            RequestViewHolder(@NonNull View itemView)
            {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.name);
                acceptButton = (ImageView) itemView.findViewById(R.id.button_accept);
                rejectButton = (ImageView) itemView.findViewById(R.id.button_reject);
            }

            public void bind(final User user)
            {
                nameView.setText(user.getUsername());

                // MULTIPLY tinting recolors the icons; getContext() is the fragment's context, so
                // binding needs the fragment to be attached.
                rejectButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.MULTIPLY);
                rejectButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Rejecting calls dropFollower, and the result comes back through the
                        // callback, possibly off the main thread.
                        user.dropFollower(new User.ActionCallback()
                        {
                            @Override
                            public void onError(String error)
                            {
                                // On failure the request stays in the list and the error is both
                                // logged and shown as a toast.
                                Logger.logDebug(tag, "Error: " + error);

                                Utilities.showToast(error);
                            }

                            @Override
                            public void onSuccess()
                            {
                                // Remove request, on the main thread, since the list view reads
                                // the same list
                                new Handler(Looper.getMainLooper()).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        SocialManager.getInstance().getFollowRequests().remove(user);
                                    }
                                });

                                // Update view
                                Activity activity = getActivity();
                                if (activity == null)
                                {
                                    return;
                                }

                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // updateRequests redraws from the manager's list and
                                        // notifies the adapter, so the removed user's row
                                        // disappears once the removal has run.
                                        updateRequests(SocialManager.getInstance().getFollowRequests());
                                    }
                                });
                            }
                        });
                    }
                });

                acceptButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.darkgreen), PorterDuff.Mode.MULTIPLY);
                acceptButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Accepting calls acceptFollower and follows the same error and success
                        // flow as rejecting.
                        user.acceptFollower(new User.ActionCallback()
                        {
                            @Override
                            public void onError(String error)
                            {
                                Logger.logDebug(tag, "Error: " + error);

                                Utilities.showToast(error);
                            }

                            @Override
                            public void onSuccess()
                            {
                                // Remove request, on the main thread, since the list view reads
                                // the same list
                                new Handler(Looper.getMainLooper()).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        SocialManager.getInstance().getFollowRequests().remove(user);
                                    }
                                });

                                // Update view
                                Activity activity = getActivity();
                                if (activity == null)
                                {
                                    return;
                                }

                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        updateRequests(SocialManager.getInstance().getFollowRequests());
                                        // This calls notifyDataSetChanged again after
                                        // updateRequests; it is the only update when the root view
                                        // is already gone.
                                        requestsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }
}
