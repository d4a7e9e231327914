/*
 * Base activity that other screens extend to get the chosen light or dark theme, a coloured status
 * bar, a one-time image loader setup and the shared context kept in DataController. While in the
 * foreground it is the group listener for SocialManager. Each incoming message that should notify
 * is copied out of the shared MessageBundle and shown as a popup that drops in from above the
 * content. The popup leaves after six seconds or on a swipe, and a tap opens the related group
 * conversation. onPause cancels the timer and dismisses the popup, and onResume registers the
 * listener again.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.groups.GroupMessagesActivity;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.VoiceManager;
import com.velrazo.croberts.mantis.analysis.goal.Message;
import com.velrazo.croberts.mantis.analysis.goal.MessageBundle;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

public class MantisBaseActivity extends AppCompatActivity implements SocialManager.GroupSessionListener {

    /**
     * Popup attached to the content root, or null when none is shown; setPopupVisible resets it on
     * removal.
     */
    private LinearLayout popupView;
    private String logTag = "MantisActivity";
    /**
     * Runs the six-second dismissal; onPause and each new popup cancel everything queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Private copy of the messages shown in the popup, read by the tap handler to choose where to
     * navigate.
     */
    private MessageBundle pendingMessages;
    private GestureDetector gestureDetector;

    @Override
    public Group getActiveGroup() {
        // Reports no active group to SocialManager from this class.
        return null;
    }

    // true slides the popup out before removing it, false removes it at once
    private void setPopupVisible(boolean visible) {
        if (popupView == null) {
            return;
        }

        if (visible) {
            // Animating back to translation 0 returns the view to its negative top margin above
            // the content, and the end action then removes it.
            popupView.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setPopupVisible(false);
                }
            });
        }
        else {
            // Detaches the view, forgets it and empties the copy, so a later tap finds no
            // messages.
            ViewGroup parent = (ViewGroup)popupView.getParent();
            parent.removeView(popupView);
            popupView = null;
            pendingMessages.clear();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme style is applied before super.onCreate so that views and the action bar are
        // built with it.
        if (ShooterSettings.getInstance().isLightTheme()) {
            getTheme().applyStyle(R.style.LightTheme, true);
        }
        else {
            getTheme().applyStyle(R.style.DarkTheme, true);
        }

        // Status bar colouring needs API 21; the first flag lets the window draw the bar
        // background, and the translucent flag would otherwise override the colour.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.mantisGray));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops receiving messages while hidden and cancels the pending timeout before sliding any
        // popup out, so the timer cannot fire after the pause.
        SocialManager.getInstance().setGroupListener(null);
        AppConfig.isForeground = false;
        handler.removeCallbacksAndMessages(null);
        setPopupVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared context at the visible activity; onDestroy hands it back to the
        // application context only if no other activity has taken it since.
        DataController.getInstance().context = this;
        SocialManager.getInstance().setGroupListener(this);
        AppConfig.isForeground = true;
        SocialManager.getInstance().refresh(false);
        Logger.log(Logger.getSimpleClassName(this), "onResume");
        VoiceManager.getInstance().initialize(this);
    }

    @Override
    protected void onDestroy() {
        if (DataController.getInstance().context == this) {
            DataController.getInstance().context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // A subclass calling setContentView also gets the popup's gesture detector and an
        // initialised image loader.
        super.setContentView(layoutResID);
        DataController.getInstance().context = this;
        gestureDetector = new GestureDetector(this, new GestureListener());
        initImageLoader();
    }

    public void initImageLoader() {
        // The loader is a process-wide singleton, so only the first call configures it, with EXIF
        // orientation, memory and disk caching and power-of-two downsampling as the default
        // display options.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.considerExifParams(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
            DisplayImageOptions displayImageOptions = builder.build();

            ImageLoaderConfiguration.Builder builder2 = new ImageLoaderConfiguration.Builder(this);
            builder2.writeDebugLogs();
            builder2.defaultDisplayImageOptions(displayImageOptions);
            
            imageLoader.init(builder2.build());
        }
    }

    @Override
    public void onMessageReceived(Message message) {
        final MessageBundle bundle = MessageBundle.getInstance();

        // The shared bundle decides whether a popup is due; when it is not, no UI is created for
        // the message.
        if (!bundle.shouldNotify()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Removes any popup still showing before building the new one, so at most one
                // exists; this also empties the previous copy.
                setPopupVisible(false);
                // The copy is taken before the shared bundle is cleared, so the popup keeps its
                // messages while new ones collect in the shared bundle.
                pendingMessages = new MessageBundle(bundle);
                bundle.clear();
                handler.removeCallbacksAndMessages(null);

                String senders = pendingMessages.senderNames().trim();
                String summary = pendingMessages.buildSummary(MantisBaseActivity.this).trim();

                // Nothing is shown when both texts are empty; pendingMessages stays set, but no
                // view is added.
                if (senders.isEmpty() && summary.isEmpty()) {
                    return;
                }

                Logger.logDebug(logTag, "Displaying!");

                ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
                // Inflating with the content root as parent attaches the popup and returns that
                // root, from which the popup view itself is found.
                ContentFrameLayout frame = (ContentFrameLayout)LayoutInflater.from(MantisBaseActivity.this).inflate(R.layout.view_message_popup, parent);
                popupView = (LinearLayout)frame.findViewById(R.id.message_view_popup);

                ImageView profilePicture = (ImageView)popupView.findViewById(R.id.profile_picture);
                TextView userName = (TextView)popupView.findViewById(R.id.user_name);
                TextView text = (TextView)popupView.findViewById(R.id.text);
                TextView dateCreated = (TextView)popupView.findViewById(R.id.date_created);

                profilePicture.setImageDrawable(ContextCompat.getDrawable(MantisBaseActivity.this, R.drawable.logo_small));
                userName.setText(senders);
                text.setText(summary);
                if (pendingMessages.size() > 0)
                    dateCreated.setText(Utilities.monthDayFormat.format(pendingMessages.get(0).getTimeStamp()));

                if (Build.VERSION.SDK_INT >= 21) {
                    popupView.setElevation(12);
                }

                // The popup is 320 by 70 dp with a -72 dp top margin, so it starts just above the
                // content; the 95 dp slide leaves its top edge 23 dp below the content's top.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utilities.dpToPxInt(320.0F), Utilities.dpToPxInt(70.0F));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.setMargins(0, Utilities.dpToPxInt(-72.0F), 0, 0);
                popupView.setLayoutParams(params);

                popupView.animate().translationY(Utilities.dpToPxInt(95.0F));

                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Every touch goes to the gesture detector and is consumed, so nothing
                        // under the popup receives it.
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });

                // Slides the popup out after 6000 ms unless a newer message or onPause cancels it
                // first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPopupVisible(true);
                    }
                }, 6000);
            }
        });
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Uses the index from indexOfMessage and falls back to indexOfSession when it returns
            // -1; any negative result opens nothing.
            if (pendingMessages != null) {
                int index = pendingMessages.indexOfMessage();
                if (index == -1) {
                    index = pendingMessages.indexOfSession();
                }

                if (index >= 0) {

                    Message message = pendingMessages.get(index);
                    Logger.logDebug(logTag, "Take them to message "+message.getMessageId());

                    Intent intent = new Intent(MantisBaseActivity.this, GroupMessagesActivity.class);
                    intent.putExtra("group_id", message.getGroupPk());

                    // When the message carries sessions, the first one is written to preferences
                    // as JSON and its pk is passed along for the opened screen.
                    if (message.getSessions().size() > 0) {
                        Prefs.putString("session_obj", message.getSessions().get(0).toJson().toString());
                        intent.putExtra("session_id", message.getSessions().get(0).pk);
                    }
                    startActivity(intent);

                } else {
                    Logger.logDebug(logTag, "We could not find a message :(");
                }
            }

            // The popup is removed at once on every tap, whether or not navigation happened.
            setPopupVisible(false);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll on the popup in any direction slides it away.
            setPopupVisible(true);
            return true;
        }
    }
}
