/*
 * Shows one group's message thread, lets the user post, edit and remove messages, and loads older
 * messages as the list is scrolled to its top. The Group found in onCreate from saved state or the
 * intent is the single data source: the adapter reads counts and messages from it directly, and
 * every change is made on the Group first and then reported to the adapter by position. Incoming
 * messages arrive through onMessageReceived, which sendMessage also calls so a new message appears
 * before the server answers. A long press puts a message into an edit state that bindMessage
 * renders with cancel, update and remove controls. Messages carrying sessions are shown either as
 * a collapsed row or expanded with a horizontal strip of session cards.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.Message;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.customviews.SpiderView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity for a single group's chat; it finishes itself in onCreate when the group id cannot be
 * resolved, and the other callbacks use messageRepository without further checks.
 */
@SuppressWarnings("CanBeFinal")
public class GroupMessagesActivity extends MantisBaseActivity {

    /**
     * Tag passed to Logger for every debug line this activity writes.
     */
    private String logTag = "GroupMessagesActivity";

    /**
     * Built in onCreate and fed raw touches by the list's item touch listener; only its long-press
     * callback is overridden.
     */
    private GestureDetector gestureDetector;

    // INTENT DATA
    private Group messageRepository;
    /**
     * Session id from the launching intent; a positive value makes onResume open the session
     * review screen once, after which it is reset to 0.
     */
    private int sessionId;

    // UI ELEMENTS
    private RecyclerView messagesList;
    /**
     * Text box for a new message; sendMessage cleans its content and clears it after posting.
     */
    private EditText inputMessage;
    /**
     * Its label switches between send and announce through updateSubmitLabel.
     */
    private TextView submitButton;

    /**
     * Created with the activity instance so listeners and holders can refer to it; it keeps no
     * list of its own and reads messageRepository on every call.
     */
    private MessageAdapter adapter = new MessageAdapter();

    /**
     * loadingView covers the list until the first fetch returns, fetchLoading shows while older
     * messages are requested remotely, and noMessages appears when a successful fetch leaves the
     * group empty.
     */
    private View loadingView, fetchLoading, noMessages;

    /**
     * When true, the next sent message is flagged as an announcement; it comes from the intent or
     * saved state and is reset to false after each send.
     */
    private boolean announce = false;

    /********************************************************************************************
     ******************************************* LIFECYCLE ************************************
     *********************************************************************************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_group_messages);
        int groupId;
        // Saved state takes precedence over the intent, so a recreated activity keeps its group
        // and announce flag; a missing id falls back to 0.
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getInt("group_id", 0);
            announce = savedInstanceState.getBoolean("announce");
        } else {
             // Get from the Intent
            Intent intent = getIntent();
            groupId = intent.getIntExtra("group_id", 0);
            // The current field value, 0 at creation, is the default when the extra is absent.
            sessionId = intent.getIntExtra("session_id", sessionId);
            announce = intent.getBooleanExtra("announce", false);
        }

        // The group is looked up in the shared SocialManager; nothing else in this activity loads
        // it.
        messageRepository = SocialManager.getInstance().findGroup(groupId);
        // Returning right after finish() matters: every later line in onCreate dereferences
        // messageRepository.
        if (messageRepository == null) {
            Logger.logDebug(logTag, "Group not found!");
            finish();
            return;
        }

        // Detects long presses on messages.
        gestureDetector = new GestureDetector(this, new LongPressListener());

        TextView name = (TextView) findViewById(R.id.group_name);
        name.setText(messageRepository.getName());

        // Opens the member screen for this group, passing the group's primary key under groupId
        // with simple set to false.
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupMessagesActivity.this, GroupMemberActivity.class);
                intent.putExtra("simple", false);
                intent.putExtra("groupId", messageRepository.getGroupPk());
                startActivity(intent);
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the thread is marked read on both the back button
                // and the system back key.
                onBackPressed();
            }
        });

        messagesList = (RecyclerView) findViewById(R.id.messages);
        messagesList.setAdapter(adapter);

        // Feed touches to the long-press detector.
        messagesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // Returning false means the list never claims the gesture; the detector only
                // observes, so scrolling and taps keep working.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Top of the list: load older messages.
                if (isLastChildAtTop()) {
                    fetchMessages(true, false);
                }
            }
        });

        // Position 0 (the newest message) sits at the bottom.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Because of this, notifyItemInserted(0) in onMessageReceived places a new message at the
        // bottom, and the top end is where older messages are loaded.
        linearLayoutManager.setReverseLayout(true);
        messagesList.setLayoutManager(linearLayoutManager);

        inputMessage = (EditText) findViewById(R.id.input_message);
        submitButton = (TextView) findViewById(R.id.button_submit);

        loadingView = findViewById(R.id.loading);
        fetchLoading = findViewById(R.id.fetch_loading);
        noMessages = findViewById(R.id.no_messages);


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // Sets the initial button label from the announce flag read above.
        updateSubmitLabel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resetting sessionId before starting the review makes this a one-time redirect: when the
        // user comes back, onResume runs again and falls through to loading messages. The return
        // skips the fetch for this pass.
        if (sessionId > 0 && messageRepository != null) {
            // A session was passed in: review it first.
            sessionId = 0;
            startActivity(new Intent(this, ReviewSessionActivity.class));
            return;
        }


        // Show the loading view until the first messages arrive.
        if (messageRepository.getMessageCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // Opening the thread counts as reading it, so the unread counter is cleared on every
        // resume before fetching with queryRemotely false.
        messageRepository.clearUnreadCount();
        fetchMessages(false, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen directly, without the markAllRead that
        // onBackPressed does.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Marks the whole thread read before leaving; the in-screen back arrow also comes through
        // here.
        messageRepository.markAllRead();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the group's primary key is saved; onCreate resolves it again through SocialManager
        // after recreation.
        savedInstanceState.putBoolean("announce", announce);
        Group group = messageRepository;
        if (group != null) {
            savedInstanceState.putInt("group_id", group.getGroupPk());
        }
    }

    @Override
    public void onMessageReceived(final Message message) {
        // Only messages for the displayed group are shown here; anything else, including null,
        // goes to the base activity's handling.
        if (message != null && message.getGroupPk() == messageRepository.getGroupPk()) {
            // The user is looking at this group, so a new message should not add to its unread
            // count.
            messageRepository.clearUnreadCount();
            // This may be called off the UI thread; the Group and the adapter notify are changed
            // together on the UI thread so the adapter's count matches what it was told.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // addMessage reports the outcome: -2 leaves the list untouched, -1 means a new
                    // entry at position 0, and any other value is the position of an entry that
                    // changed in place.
                    int index = messageRepository.addMessage(message);
                    if (index == -2) return;
                    // Any shown message means the empty-state label must go.
                    noMessages.setVisibility(View.GONE);
                    if (index == -1) {
                        // Insert at the top of the list.
                        adapter.notifyItemInserted(0);
                        // Keeps the newest message, drawn at the bottom, in view.
                        messagesList.scrollToPosition(0);
                    } else {
                        adapter.notifyItemChanged(index);
                    }
                }
            });
        } else {
            super.onMessageReceived(message);
        }
    }

    @Override
    public Group getActiveGroup() {
        return messageRepository;
    }

    /********************************************************************************************
     ******************************************* PRIVATE METHODS ******************************
     *********************************************************************************************/

    private void sendMessage() {
        // Validate user input.
        String val = inputMessage.getText().toString().trim().trim();

        // Collapses blank-line runs to at most one blank line. One replaceAll pass is not enough:
        // four newlines become three (the first three are replaced by two, the fourth stays), so
        // the loop repeats until no triple remains, leaving two.
        while (val.contains("\n\n\n")) {
            val = val.replaceAll("\n\n\n", "\n\n");
        }


        // Checked after trimming, so whitespace-only input is rejected with a toast.
        if (val.isEmpty()) {
            Utilities.showToast(getString(R.string.please_enter_message));
            return;
        }

        // Guests may read but cannot post; their text stays in the box.
        if (Account.current().isGuest()) {
            Utilities.showToast(getString(R.string.please_signin));
        } else {

            // The message is built locally and shown at once, without waiting for the server's
            // copy.
            final Message message = new Message();
            message.setMessageId(-1);
            message.setGroupPk(messageRepository.getGroupPk());
            message.setText(val);
            message.setAnnouncement(announce);
            // send() reports back through this listener; on failure the row shown below is taken
            // out again, on success nothing changes on screen.
            message.send(new Message.ActionListener() {
                @Override
                public void onError(final String error) {
                    Logger.logDebug(logTag, "Error: " + error);
                    // Posted, since with no network send() fails before the message is added below.
                    messagesList.post(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showToast(error);
                            // Found by identity: unsent messages all have id -1 and equal one another.
                            for (int index = 0; index < messageRepository.getMessageCount(); index++) {
                                if (messageRepository.getMessage(index) == message) {
                                    messageRepository.removeMessageAt(index);
                                    adapter.notifyItemRemoved(index);
                                    // Stops at the first match, since only one row holds this
                                    // object.
                                    break;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    Logger.logDebug(logTag, "Sent!");
                }
            });

            // The announce flag applies to one message, so it is turned off as soon as that
            // message is sent.
            announce = false;
            updateSubmitLabel();

            // Reuses the receive path to insert the message at position 0 and scroll to it; its
            // group id matches the shown group, so it is not passed on to the base class.
            onMessageReceived(message);
            // Cleared last, after the text was copied into the message.
            inputMessage.setText("");
        }
    }

    /**
     * Chooses the button label from announce; called at creation and after each send.
     */
    private void updateSubmitLabel(){
        if (announce) {
            submitButton.setText(R.string.announce);
        } else {
            submitButton.setText(R.string.send);
        }
    }

    // At the moment this fetches messages.
    private void fetchMessages(boolean queryRemotely, boolean continueFetch) {
        // The top spinner appears only for remote fetches the Group still allows; local reloads
        // from onResume show nothing here.
        if (queryRemotely && messageRepository.canFetchMore()) fetchLoading.setVisibility(View.VISIBLE);
        // Both callbacks switch to the UI thread, hide the spinner, and re-enable fetching on the
        // Group only after a 500 ms delay.
        messageRepository.fetchMessages(queryRemotely, continueFetch, new Group.ActionCallback() {
            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchLoading.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageRepository.setCanFetch(true);
                            }
                        }, 500);

                        // An error also ends the first-load state, so the full-screen loader does
                        // not stay up; the error text is shown as a toast.
                        loadingView.setVisibility(View.GONE);
                        Utilities.showToast(error);
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchLoading.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageRepository.setCanFetch(true);
                            }
                        }, 500);

                        // The empty label follows the Group's total after the fetch, not what this
                        // fetch returned.
                        if (messageRepository.getMessageCount() == 0) {
                            noMessages.setVisibility(View.VISIBLE);
                        } else {
                            noMessages.setVisibility(View.GONE);
                        }

                        loadingView.setVisibility(View.GONE);
                        // The callback reports no positions, so the whole list is redrawn.
                        adapter.notifyDataSetChanged();
                        // Repeats remote fetches with continueFetch true while the Group reports
                        // more messages and fewer than 20 rows are loaded; if each fetch added 8,
                        // the count would go 8, 16, 24 and stop there.
                        if (messageRepository.hasMoreMessages() && adapter.getItemCount() < 20) {
                            // Keep fetching until the list holds enough messages.
                            fetchMessages(true, true);
                        }
                    }
                });
            }
        });
    }

    // determines whether we hit the top of the list.
    private boolean isLastChildAtTop() {
        // No children, as with an empty or not yet laid out list, counts as being at the top, so
        // an empty list still asks for older messages.
        if(messagesList.getChildCount() - 1 < 0){
            return true;
        }
        int lastItemPosition = messagesList.getChildCount() - 1;
        // Otherwise the child with the highest index decides: the list is at the top when that
        // view's top edge sits exactly at 0 pixels.
        return messagesList.getChildAt(lastItemPosition).getTop() == 0;
    }

    /********************************************************************************************
     ******************************************* LIST ADAPTER AND VIEW HOLDER*****************
     *********************************************************************************************/


    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Counts straight from the Group, so every change to it must be followed by a matching
            // notify call.
            return messageRepository.getMessageCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1, the collapsed row, is used for messages that carry sessions while their
            // visible flag is set; everything else, including a session message after its
            // collapsed row is tapped, is type 0.
            Message message = messageRepository.getMessage(position);
            if (message.getSessions().size() > 0 && message.isVisible()) {
                return 1;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast matches onCreateViewHolder, which builds a MessageViewHolder for type 0 and
            // a CollapsedViewHolder for any other type.
            if (getItemViewType(position) == 0) {
                MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                messageViewHolder.bindMessage(messageRepository.getMessage(position));
            } else {
                CollapsedViewHolder messageViewHolder = (CollapsedViewHolder) holder;
                messageViewHolder.bindCollapsed(messageRepository.getMessage(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message, parent, false);
                return new MessageViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_message_collapse, parent, false);
                return new CollapsedViewHolder(view);
            }


        }

        /**
         * Full row for one message: normal display views, the in-row edit controls, and one
         * session adapter kept for the holder's lifetime and rebound to each message's sessions.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {
            private ImageView profilePicture;
            private TextView username;
            private TextView dateCreated;
            private TextView messageText;
            private RecyclerView sessionsList;
            private View adminTag;

            // todo: separate and move into separate class.
            private View editMode;
            private EditText editText;
            private TextView cancelButton;
            private TextView updateButton;
            private TextView removeButton;

            private SessionAdapter sessionAdapter = new SessionAdapter();

            public MessageViewHolder(View itemView) {
                super(itemView);

                profilePicture = (ImageView) itemView.findViewById(R.id.profile_picture);
                username = (TextView) itemView.findViewById(R.id.username);
                dateCreated = (TextView) itemView.findViewById(R.id.date_created);
                messageText = (TextView) itemView.findViewById(R.id.text);
                editText = (EditText) itemView.findViewById(R.id.edit_text);
                editMode = itemView.findViewById(R.id.edit_mode);
                cancelButton = (TextView) itemView.findViewById(R.id.button_cancel);
                removeButton = (TextView) itemView.findViewById(R.id.button_remove);
                updateButton = (TextView) itemView.findViewById(R.id.button_update);

                sessionsList = (RecyclerView) itemView.findViewById(R.id.sessions);
                // Session cards scroll sideways inside the row.
                sessionsList.setLayoutManager(new LinearLayoutManager(GroupMessagesActivity.this, RecyclerView.HORIZONTAL, false));
                sessionsList.setAdapter(sessionAdapter);

                adminTag = itemView.findViewById(R.id.admin_tag);
            }

            public void bindMessage(final Message message) {
                // The admin tag comes from this group's member list, found by the author's key; an
                // author not found there gets no tag.
                com.velrazo.croberts.mantis.analysis.goal.User m = messageRepository.findMember(message.getUser().getPk());
                if (m != null && m.isAdmin()) {
                    adminTag.setVisibility(View.VISIBLE);
                } else {
                    adminTag.setVisibility(View.GONE);
                }

                // The holder's adapter is given this message's session list, so a recycled holder
                // shows the new message's cards after the notify.
                sessionAdapter.sessions = message.getSessions();
                sessionAdapter.notifyDataSetChanged();

                // Plain messages show their summary text; session messages show a sessions summary
                // above the card strip.
                if (message.getSessions().size() == 0) {
                    messageText.setText(message.getSummary());
                    sessionsList.setVisibility(View.GONE);
                } else {
                    messageText.setText(message.getSessionsSummary(GroupMessagesActivity.this));
                    sessionsList.setVisibility(View.VISIBLE);
                }
                // Listeners are set again on every bind because holders are recycled; each closure
                // captures the message now shown.
                profilePicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupMessagesActivity.this, ViewUserActivity.class);
                        intent.putExtra("user", message.getUser());
                        // The profile screen looks the group up by the message's own group id.
                        intent.putExtra("group_id", message.getGroupPk());
                        startActivity(intent);
                    }
                });
                // Users without a picture get the app's small logo.
                if (message.getUser().hasProfilePic()) {
                    ImageLoader.getInstance().displayImage(message.getUser().getProfilePicUrl(), profilePicture);
                } else {
                    profilePicture.setImageDrawable(ContextCompat.getDrawable(GroupMessagesActivity.this, R.drawable.logo_small));
                }

                username.setText(message.getUser().getUsername());


                // Plain messages show date and time, session messages month and day only; a
                // message without a timestamp gets an empty date.
                if (message.getTimeStamp() != null) {
                    // format in simple English the date that it was created
                    if (message.getSessions().size() == 0) {
                        dateCreated.setText(Utilities.shortDateTimeFormat.format(message.getTimeStamp()));
                    } else {
                        dateCreated.setText(Utilities.monthDayFormat.format(message.getTimeStamp()));
                    }
                } else {
                    dateCreated.setText("");
                }

                // The background sets announcements apart from ordinary messages.
                if (message.isAnnouncement()) {
                    itemView.setBackground(ContextCompat.getDrawable(GroupMessagesActivity.this, R.drawable.border_announcement));
                } else {
                    itemView.setBackground(ContextCompat.getDrawable(GroupMessagesActivity.this, R.drawable.border_message));
                }

                // Edit controls are shown for a message highlighted by a long press. Only the
                // author gets the editable field and the update button. Others see the text with
                // cancel, and remove if the edited flag is set.
                if (message.isHighlighted()) {
                    editMode.setVisibility(View.VISIBLE);
                    if (message.isSentByMe()) {
                        editText.setText(message.getSummary());
                        messageText.setVisibility(View.GONE);
                        editText.setVisibility(View.VISIBLE);
                        updateButton.setVisibility(View.VISIBLE);
                    } else {
                        messageText.setVisibility(View.VISIBLE);
                        editText.setVisibility(View.GONE);
                        updateButton.setVisibility(View.GONE);
                    }

                    // LongPressListener sets the edited flag to whether the user is a group admin,
                    // so in practice only admins see remove.
                    if (message.isEdited()) {
                        removeButton.setVisibility(View.VISIBLE);
                    } else {
                        removeButton.setVisibility(View.GONE);
                    }
                } else {
                    editMode.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                }

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        message.setHighlighted(false);
                        // The position is looked up now rather than taken at bind time, because
                        // rows may have moved since; a negative result means the message is no
                        // longer in the group and nothing is refreshed.
                        int index = messageRepository.lookupMessageIndex(message);
                        if (index >= 0) {
                            adapter.notifyItemChanged(index);
                        }

                        // Hides the keyboard the edit field may have opened.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
                    }
                });

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remove the message from the list.
                        message.setHighlighted(false);
                        // The row is removed from the Group and the list before the server is
                        // asked to delete; the delete outcome is only logged and the list is not
                        // changed again.
                        int index = messageRepository.lookupMessageIndex(message);
                        if (index >= 0) {
                            messageRepository.removeMessageAt(index);
                            adapter.notifyItemRemoved(index);
                        }

                        message.delete(new Message.ActionListener() {
                            @Override
                            public void onError(String error) {
                                Logger.logDebug(logTag, "Error: " + error);
                            }

                            @Override
                            public void onSuccess() {
                                Logger.logDebug(logTag, "Message deleted!");
                            }
                        });
                    }
                });

                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same cleanup as sendMessage: trim, then collapse runs of newlines until
                        // no more than two stand together; empty text is rejected with a toast and
                        // the edit stays open.
                        String str = editText.getText().toString();
                        str = str.trim();
                        while (str.contains("\n\n\n")) {
                            str = str.replaceAll("\n\n\n", "\n\n");
                        }
                        if (str.isEmpty()) {
                            Utilities.showToast(getString(R.string.please_enter_message));
                            return;
                        }
                        // The edit is applied locally, stamped with the current time, and shown
                        // before message.update() is sent; the update result is only logged.
                        message.setText(str);
                        message.setTimeUpdated(Calendar.getInstance().getTime());
                        message.setHighlighted(false);
                        int index = messageRepository.lookupMessageIndex(message);
                        if (index >= 0) {
                            adapter.notifyItemChanged(index);
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);

                        message.update(new Message.ActionListener() {
                            @Override
                            public void onError(String error) {
                                Logger.logDebug(logTag, "Error: " + error);
                            }

                            @Override
                            public void onSuccess() {
                                Logger.logDebug(logTag, "Message Updated!");
                            }
                        });
                    }
                });
            }
        }

        /**
         * Compact row for a session message: avatar, author with sessions summary, date and a
         * drop-down arrow.
         */
        public class CollapsedViewHolder extends RecyclerView.ViewHolder {
            private ImageView profilePicture;
            private TextView username;
            private TextView dateCreated;
            private ImageView dropDown;

            public CollapsedViewHolder(View itemView) {
                super(itemView);

                profilePicture = (ImageView) itemView.findViewById(R.id.profile_picture);
                username = (TextView) itemView.findViewById(R.id.username);
                dateCreated = (TextView) itemView.findViewById(R.id.date_created);
                dropDown = (ImageView) itemView.findViewById(R.id.drop_down);
                // The arrow icon is tinted gray by multiplying its colors.
                dropDown.setColorFilter(ContextCompat.getColor(GroupMessagesActivity.this, R.color.gray), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            public void bindCollapsed(final Message message) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the visible flag makes getItemViewType return 0 for this
                        // message, so the change notify recreates the row as a full
                        // MessageViewHolder with its session cards; a collapsed row at position 3
                        // becomes an expanded row at position 3.
                        message.setVisible(false);
                        int index = messageRepository.indexOfMessage(message);
                        if(index != -1){
                            adapter.notifyItemChanged(index);
                        }
                    }
                });

                if (message.getUser().hasProfilePic()) {
                    ImageLoader.getInstance().displayImage(message.getUser().getProfilePicUrl(), profilePicture);
                } else {
                    profilePicture.setImageDrawable(ContextCompat.getDrawable(GroupMessagesActivity.this, R.drawable.logo_small));
                }

                // Author name and sessions summary share one line, joined by " : ".
                username.setText(message.getUser().getUsername() + " : " + message.getSessionsSummary(GroupMessagesActivity.this));


                // Collapsed rows exist only for messages whose sessions were non-empty in
                // getItemViewType, so the month-day branch is the one normally taken.
                if (message.getTimeStamp() != null) {
                    // format in simple English the date that it was created
                    if (message.getSessions().size() == 0) {
                        dateCreated.setText(Utilities.shortDateTimeFormat.format(message.getTimeStamp()));
                    } else {
                        dateCreated.setText(Utilities.monthDayFormat.format(message.getTimeStamp()));
                    }
                } else {
                    dateCreated.setText("");
                }
            }
        }
    }



    /**
     * Adapter for the horizontal session cards inside one message row; each MessageViewHolder owns
     * one and swaps in a message's sessions on bind.
     */
    public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder>{
        /**
         * Starts empty, so a holder that has not been bound yet shows no cards.
         */
        private ArrayList<Session> sessions = new ArrayList<>();


        @Override
        public int getItemCount() {
            return sessions.size();
        }

        @Override
        public void onBindViewHolder(SessionViewHolder holder, int position) {
            holder.bindSession(sessions.get(position));
        }

        @Override
        public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_session, parent, false);
            return new SessionViewHolder(view);
        }

        public class SessionViewHolder extends RecyclerView.ViewHolder {
            private TextView scoreText;
            private SpiderView spiderView;
            private TextView timeText;
            public SessionViewHolder(View itemView) {
                super(itemView);
                scoreText = (TextView) itemView.findViewById(R.id.session_score);
                spiderView = (SpiderView) itemView.findViewById(R.id.spiderView);
                timeText = (TextView) itemView.findViewById(R.id.session_time);
            }
            public void bindSession(final Session session) {
                // The pattern keeps one decimal and drops a zero integer part: 7.36 shows as 7.4
                // and 0.5 as .5.
                DecimalFormat df = new DecimalFormat("#.0");
                scoreText.setText(df.format(session.averageScore));
                spiderView.setSession(session);
                timeText.setText(Utilities.timeFormat.format(session.timeStamp));
            }
        }
    }

    /******************************************************************************************
     ******************************************* CLASSES *************************************
     ******************************************************************************************/

    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Maps the press point to the row under it and then to that row's adapter position.
            View view = messagesList.findChildViewUnder(e.getX(), e.getY());
            int p = messagesList.getChildAdapterPosition(view);
            // Nothing happens when getMessage returns null for that position.
            Message m = messageRepository.getMessage(p);
            if (m != null) {
                Account user =  Account.current();
                // Only plain messages without sessions can be highlighted, and only by a group
                // admin or the author, compared by user key.
                if (m.getSessions().size() == 0 && (messageRepository.isAdmin() || m.getUser().getPk() == user.getUserPk())) {
                    // Records whether the highlighter is an admin; bindMessage shows the remove
                    // button from this flag.
                    m.setEdited(messageRepository.isAdmin());

                    // I want to be able to edit messages.
                    m.setHighlighted(true);
                    // Rebinding the row makes bindMessage show the edit controls.
                    adapter.notifyItemChanged(p);
                }
            }

            super.onLongPress(e);
        }
    }
}
