/*
 * Builds a group settings screen: a horizontal row of action buttons and, when the group allows
 * messaging, three Off/On lists that subscribe or unsubscribe the user from the group's message,
 * session and announcement notification topics. All wiring happens in onActivityCreated, which
 * reads the group, listener and hideButtons values stored earlier by the setters. It fills
 * ButtonAdapter with button codes that depend on admin rights, builds three Topic objects,
 * preselects each list from TopicManager, and attaches providers whose onSelected registers or
 * unregisters the matching Topic and shows an explanatory dialog. Button clicks reach the host
 * through GroupSettingsListener, with leaving going through Group.leaveGroup first.
 */
package com.velrazo.croberts.mantis.fragments.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.Topic;
import com.velrazo.croberts.mantis.analysis.goal.TopicManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppPermissions;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

/**
 * Shows the group's action buttons and three on/off notification toggles for messages, sessions
 * and announcements. setGroup must be called before onActivityCreated runs, or nothing is built.
 */
public class GroupSettingsFragment extends Fragment {

    /**
     * Log tag used by every Logger call here, including those inside the topic and dialog
     * callbacks.
     */
    private String tag = "GroupSettingsFragment";
    private Group group;
    /**
     * May stay null; every use checks for null, so without a listener the leave action still runs
     * but its result is not reported.
     */
    private GroupSettingsListener listener;
    /**
     * Created with the fragment and refilled on each onActivityCreated, so it outlives any one
     * view.
     */
    private ButtonAdapter buttonAdapter = new ButtonAdapter();
    /**
     * Each of the three adapters holds two options, position 0 for Off and position 1 for On, and
     * its selection is preset from TopicManager.
     */
    private OptionAdapter messageToggles = new OptionAdapter();
    private OptionAdapter sessionToggles = new OptionAdapter();
    private OptionAdapter announcementToggles = new OptionAdapter();

    /**
     * Built fresh in onActivityCreated. Each topic is identified by object type "GROUP", the
     * group's pk and a reason, and the three differ only in the reason.
     */
    private Topic messageSubscription;
    private Topic sessionSubscription;
    private Topic announcementSubscription;

    /**
     * Read only in onActivityCreated, so it must be set before that runs; it hides the row but the
     * buttons are still built.
     */
    private boolean hideButtons;

    /**
     * Returns silently when there is no activity or it is finishing, so dialogs requested from
     * late callbacks are dropped; otherwise it shows a dialog with a single done label.
     */
    private void showDialog(String title, String message) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialogView.show(getLayoutInflater(), getContext(), title, message, getString(R.string.done), null, null, null);
    }

    /**
     * Explains notifications and offers to open system settings. Both buttons dismiss the
     * dialog; deny does nothing else.
     */
    public void showNotificationPrompt() {
        // Used by the toggle handlers when the system reports notifications as disabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View getUserProfileView = getLayoutInflater().inflate(R.layout.view_confirm_message, null);

        builder.setView(getUserProfileView);
        // show() creates and displays the dialog in one step; the result is final so both click
        // handlers can dismiss it, and the views can still be found afterwards because the
        // inflated view is held locally.
        final AlertDialog dialog = builder.show();

        TextView messageHeading = getUserProfileView.findViewById(R.id.h1);
        TextView messageText = getUserProfileView.findViewById(R.id.paragraph);
        messageHeading.setText(R.string.notifications);
        messageText.setText(R.string.explain_notifications);

        getUserProfileView.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // ACTION_APPLICATION_SETTINGS opens the system's general application settings
                // screen rather than a page for this app alone.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                startActivity(intent);
            }
        });

        getUserProfileView.findViewById(R.id.button_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated without attaching to the parent; nothing is wired here because the adapters
        // need the group, which is only read in onActivityCreated.
        return inflater.inflate(R.layout.fragment_group_settings, viewGroup, false);
    }

    /**
     * Only stores the reference; a group set after onActivityCreated has run is not shown until it
     * runs again.
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    public void setListener(GroupSettingsListener listener) {
        this.listener = listener;
    }

    public void setHideButtons(boolean hideButtons) {
        this.hideButtons = hideButtons;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returning here leaves the button row and the toggle lists without adapters, so the
        // screen shows only the bare layout.
        if (group == null) {
            Logger.logDebug(tag, "GROUP IS STILL NULL");
            return;
        }

        // Clearing first keeps a second onActivityCreated from adding duplicates. Codes match
        // ButtonHolder.bind: 1 leave, 2 make announcement, 3 manage members, so a member gets [1]
        // and an admin [1, 2, 3].
        buttonAdapter.items.clear();
        buttonAdapter.items.add(1);

        if (group.isAdmin()) {
            buttonAdapter.items.add(2);
            buttonAdapter.items.add(3);
        }

        final View rootView = getView();
        RecyclerView optionsView = rootView.findViewById(R.id.buttons);
        optionsView.setAdapter(buttonAdapter);
        // With reverseLayout true the first item is placed at the far end; in a left-to-right
        // layout an admin row reads Manage members, Make announcement, Leave group from left to
        // right.
        optionsView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, true));

        // Checked before the messaging test so the row is hidden even when the method returns
        // early below.
        if (hideButtons) {
            optionsView.setVisibility(View.GONE);
        }

        // When messaging is disabled the whole notification section is hidden and no toggle is
        // wired up. The hideButtons check has already run, so the buttons follow it either way.
        if (!group.isMessagingEnabled()) {
            rootView.findViewById(R.id.message_settings).setVisibility(View.GONE);
            return;
        }

        // Looked up only after the messaging check, since these lists sit inside the section
        // hidden above.
        RecyclerView messagesList = rootView.findViewById(R.id.message_list);
        RecyclerView sessionsList = rootView.findViewById(R.id.session_list);
        RecyclerView announcementsList = rootView.findViewById(R.id.announcement_list);

        // The fields are reassigned on each run; the providers read them when a toggle is tapped,
        // so they always act on the latest Topic objects.
        messageSubscription = new Topic();
        messageSubscription.setObjectType("GROUP");
        messageSubscription.setObjectId(group.getGroupPk());
        messageSubscription.setReason("MESSAGE");

        sessionSubscription = new Topic();
        sessionSubscription.setObjectType("GROUP");
        sessionSubscription.setObjectId(group.getGroupPk());
        sessionSubscription.setReason("SESSION");

        announcementSubscription = new Topic();
        announcementSubscription.setObjectType("GROUP");
        announcementSubscription.setObjectId(group.getGroupPk());
        announcementSubscription.setReason("ANNOUNCEMENT");

        // hasTopic decides each preselection: 1 when already subscribed, otherwise 0. For example
        // a user subscribed only to announcements sees announcements On and sessions and messages
        // Off.
        TopicManager topicManager = TopicManager.getInstance();
        // A count of 2 matches the positions 0 and 1 that getTitle and onSelected handle.
        announcementToggles.setCount(2);
        announcementToggles.setViewType(4);
        if (topicManager.hasTopic(announcementSubscription)) {
            announcementToggles.setSelected(1);
        } else {
            announcementToggles.setSelected(0);
        }
        sessionToggles.setCount(2);
        sessionToggles.setViewType(4);
        if (topicManager.hasTopic(sessionSubscription)) {
            sessionToggles.setSelected(1);
        } else {
            sessionToggles.setSelected(0);
        }
        messageToggles.setCount(2);
        messageToggles.setViewType(4);
        if (topicManager.hasTopic(messageSubscription)) {
            messageToggles.setSelected(1);
        } else {
            messageToggles.setSelected(0);
        }

        // Position 0 is titled Off and position 1 On; no icon is supplied for either.
        messageToggles.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int position) {
                if (position == 0) {
                    return getString(R.string.off);
                }

                return getString(R.string.on);
            }

            @Override
            public Context getContext() {
                return GroupSettingsFragment.this.getContext();
            }

            @Override
            public Drawable getIcon(int position) {
                return null;
            }

            @Override
            public void onSelected(int position) {
                // The new selection is shown at once and is not rolled back if the request fails,
                // since onError only logs.
                messageToggles.setSelected(position);
                messageToggles.notifyDataSetChanged();

                // Position 1 subscribes; any other position unsubscribes.
                if (position == 1) {
                    // With system notifications off the user is offered the settings prompt
                    // instead of the explanatory dialog, but registration below goes ahead either
                    // way.
                    if (!AppPermissions.areNotificationsEnabled(getContext())) {
                        showNotificationPrompt();
                    } else {
                        showDialog(getString(R.string.message_notifications), getString(R.string.explain_message_register));
                    }

                    // The outcome is only logged; the user sees no result of the request.
                    messageSubscription.register(new Topic.TopicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug(tag, "Registered!");
                        }

                        @Override
                        public void onError(String message) {
                            Logger.logDebug(tag, "Error: " + message);
                        }
                    });
                } else {
                    showDialog(getString(R.string.message_notifications), getString(R.string.explain_message_unregister));

                    messageSubscription.unregister(new Topic.TopicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug(tag, "Unregistered!");
                        }

                        @Override
                        public void onError(String message) {
                            Logger.logDebug(tag, "Error: " + message);
                        }
                    });
                }
            }
        });

        // Same flow as the message toggle, acting on the SESSION topic with the session strings.
        sessionToggles.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int position) {
                if (position == 0) {
                    return getString(R.string.off);
                }

                return getString(R.string.on);
            }

            @Override
            public Context getContext() {
                return GroupSettingsFragment.this.getContext();
            }

            @Override
            public Drawable getIcon(int position) {
                return null;
            }

            @Override
            public void onSelected(int position) {
                sessionToggles.setSelected(position);
                sessionToggles.notifyDataSetChanged();

                if (position == 1) {
                    if (!AppPermissions.areNotificationsEnabled(getContext())) {
                        showNotificationPrompt();
                    } else {
                        showDialog(getString(R.string.session_notifications), getString(R.string.explain_session_register));
                    }

                    sessionSubscription.register(new Topic.TopicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug(tag, "Registered!");
                        }

                        @Override
                        public void onError(String message) {
                            Logger.logDebug(tag, "Error: " + message);
                        }
                    });
                } else {
                    showDialog(getString(R.string.session_notifications), getString(R.string.explain_session_unregister));

                    sessionSubscription.unregister(new Topic.TopicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug(tag, "Unregistered!");
                        }

                        @Override
                        public void onError(String message) {
                            Logger.logDebug(tag, "Error: " + message);
                        }
                    });
                }
            }
        });

        // Same flow again, for the ANNOUNCEMENT topic and announcement strings.
        announcementToggles.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int position) {
                if (position == 0) {
                    return getString(R.string.off);
                }

                return getString(R.string.on);
            }

            @Override
            public Context getContext() {
                return GroupSettingsFragment.this.getContext();
            }

            @Override
            public Drawable getIcon(int position) {
                return null;
            }

            @Override
            public void onSelected(int position) {
                announcementToggles.setSelected(position);
                announcementToggles.notifyDataSetChanged();

                if (position == 1) {
                    if (!AppPermissions.areNotificationsEnabled(getContext())) {
                        showNotificationPrompt();
                    } else {
                        showDialog(getString(R.string.announcements_notifications), getString(R.string.explain_announcement_register));
                    }

                    announcementSubscription.register(new Topic.TopicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug(tag, "Registered!");
                        }

                        @Override
                        public void onError(String message) {
                            Logger.logDebug(tag, "Error: " + message);
                        }
                    });
                } else {
                    showDialog(getString(R.string.announcements_notifications), getString(R.string.explain_announcement_unregister));

                    announcementSubscription.unregister(new Topic.TopicCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.logDebug(tag, "Unregistered!");
                        }

                        @Override
                        public void onError(String message) {
                            Logger.logDebug(tag, "Error: " + message);
                        }
                    });
                }
            }
        });

        // Two grid columns put the Off and On options side by side on one row.
        messagesList.setAdapter(messageToggles);
        messagesList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        sessionsList.setAdapter(sessionToggles);
        sessionsList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        announcementsList.setAdapter(announcementToggles);
        announcementsList.setLayoutManager(new GridLayoutManager(getContext(), 2));
    }

    /**
     * onMakeAnnouncement and onManageMembers come only from the admin buttons; onLeftGroup and
     * onError report the result of Group.leaveGroup.
     */
    public interface GroupSettingsListener {
        void onError(String error);

        void onMakeAnnouncement();

        void onManageMembers();

        void onLeftGroup();
    }

    /**
     * An inner class, so its holders read the fragment's current group and listener when clicked.
     */
    public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonHolder> {

        /**
         * Button codes, not positions: bind switches on the value, so order here only sets display
         * order.
         */
        private ArrayList<Integer> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(ButtonHolder holder, int position) {
            // Each bind sets both the text and a new click listener, so a recycled view never
            // keeps another button's action.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // bind casts this item view to TextView, so the item layout's root must be a TextView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_setting_button, parent, false);
            ButtonHolder holder = new ButtonHolder(view);

            return holder;
        }

        public class ButtonHolder extends RecyclerView.ViewHolder {

            public ButtonHolder(View itemView) {
                super(itemView);
            }

            public void bind(int button) {
                // A code other than 1, 2 or 3 changes nothing, leaving whatever text and listener
                // the recycled view had.
                if (button == 1) {
                    ((TextView) itemView).setText(R.string.leave_group);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked at click time because the group may be cleared after the
                            // button was bound.
                            if (group == null) {
                                return;
                            }

                            // On success the host hears onLeftGroup, on failure onError with the
                            // message; both are skipped when no listener is set.
                            group.leaveGroup(new Group.ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    if (listener != null) {
                                        listener.onLeftGroup();
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    if (listener != null) {
                                        listener.onError(message);
                                    }
                                }
                            });
                        }
                    });
                } else if (button == 2) {
                    ((TextView) itemView).setText(R.string.make_announcement);
                    // Makes no group call itself; the host decides what to do.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onMakeAnnouncement();
                            }
                        }
                    });
                } else if (button == 3) {
                    ((TextView) itemView).setText(R.string.manage_members);
                    // Also delegated entirely to the host.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onManageMembers();
                            }
                        }
                    });
                }
            }
        }
    }
}
