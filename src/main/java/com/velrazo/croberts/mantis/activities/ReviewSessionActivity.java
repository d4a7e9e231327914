/*
 * Shows a recorded session for review. It hosts an archery, shotgun or pistol/rifle screens
 * fragment chosen by gun type, plus an EditTargetFragment that appears while a shot's target is
 * open. The session id comes from saved state or the intent. Id 0 rebuilds the session from the
 * JSON stored in Prefs under "session_obj"; any other id uses Session.findById. If shots are
 * incomplete, they are fetched first: success attaches the screens fragment, and an error toasts
 * and closes the screen. While resumed, the activity is registered in SessionEvents: onShot hides
 * the action bar and shows the target, and onShotsFinished reverses that.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrazo.croberts.mantis.fragments.EditTargetFragment;
import com.velrazo.croberts.mantis.fragments.PistolRifleScreensFragment;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryScreensFragment;
import com.velrazo.croberts.mantis.fragments.calibration.TrainingScreensFragment;
import com.velrazo.croberts.mantis.fragments.shotgun.ShotgunScreensFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.SessionEvents;
import com.velrazo.croberts.mantis.session.SessionStore;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Target;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcherySession;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ThemeColors;

import org.json.JSONObject;

public class ReviewSessionActivity extends MantisBaseActivity implements SessionEvents.ShotListener {
    /* Views */
    private TrainingScreensFragment screensFragment;
    /**
     * Covers the screen until attachScreensFragment runs, or until a fetch error closes the
     * screen.
     */
    private View overlayView;
    private EditTargetFragment targetFragment;
    protected ImageView notesButton;
    public Session session;

    /* State info */
    private String logTag = "ReviewSessionActivity";
    /**
     * Set from "is_groups" in the intent or saved state. When true, the username becomes the
     * title, and the flag is copied into the archery controller's modified field and the shotgun
     * controller's needsRefresh field.
     */
    private boolean isGroups = false;
    /**
     * True when the session id is 0. On save it decides whether the session goes to Prefs as JSON
     * or into the bundle as an id.
     */
    private boolean isLocalSession;

    /**
     * For id 0, the gun_type read with optInt (0 if absent) picks the Session subclass through
     * forGunType, and fromJson then fills it. Any exception while building is logged and null is
     * returned. A missing prefs entry also gives null, and onCreate closes the screen on null.
     */
    private Session loadSession(int sessionId) {
        Session session = null;

        if (sessionId == 0) {
            Logger.logDebug(logTag, "Groups session.  Load from local storage");
            JSONObject savedSession = Prefs.getJsonObject("session_obj");

            if (savedSession != null) {
                try {
                    int gunType = savedSession.optInt("gun_type");
                    session = Session.forGunType(gunType);
                    session.gunType = gunType;
                    session.fromJson(savedSession);
                } catch (Exception e) {
                    Logger.logError(logTag, e + "", e);
                }
            }
        } else {
            session = Session.findById(sessionId);
        }

        return session;
    }

    /**
     * Needs both the button and the session, so onCreate calls this after finding the button. A
     * click opens notes only when the session's userPk equals the current account's; otherwise the
     * button is hidden.
     */
    private void setupNotesButton() {
        if (notesButton == null) {
            Logger.logDebug(logTag, "Notes is null");
            return;
        }

        if (session == null) {
            notesButton.setVisibility(View.GONE);
            return;
        }

        // Notes are only available on the current user's own sessions
        if (Account.current().getUserPk() == session.userPk) {
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNotes();
                }
            });
        } else {
            notesButton.setVisibility(View.GONE);
        }
    }

    private void attachScreensFragment() {
        // Reuses a fragment already in screens_container, as happens after recreation, and
        // otherwise builds one for the gun type.
        screensFragment = (TrainingScreensFragment) getSupportFragmentManager().findFragmentById(R.id.screens_container);

        if (screensFragment == null) {
            // Archery target types are checked first, then gunType 3 for shotgun; every other type
            // gets the pistol/rifle screens. The archery and shotgun singletons receive the
            // session before their fragment is created, and the casts rely on the loaded session
            // being of the matching subclass.
            if (ArcheryController.isTargetType(session.gunType)) {
                Logger.logDebug(logTag, "Attach archery");
                ArcheryController.getInstance().setSession((ArcherySession) session);
                ArcheryController.getInstance().modified = isGroups;
                screensFragment = new ArcheryScreensFragment();
            } else if (session.gunType == 3) {
                Logger.logDebug(logTag, "Attach shotgun");
                ShotgunController.getInstance().setSession((ShotgunSession) session);
                ShotgunController.getInstance().needsRefresh = isGroups;
                screensFragment = new ShotgunScreensFragment();
            } else {
                Logger.logDebug(logTag, "Attach pistol");
                screensFragment = new PistolRifleScreensFragment();
            }

            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.screens_container, screensFragment);
            // commitAllowingStateLoss lets the add go through even after state has been saved,
            // which can happen when this runs from the fetch callback.
            fragmentTransaction.commitAllowingStateLoss();
        }

        screensFragment.setSession(session);
        // The session's drillId selects which screen opens first.
        screensFragment.showScreen(session.drillId);
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void onShot(SessionStore store, Target target) {
        // Hides the action bar so the target gets the full screen. The width passed to
        // updateColumns comes from the screens fragment's view, so that fragment must already be
        // attached.
        getSupportActionBar().hide();

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(targetFragment);
        fragmentTransaction.commit();

        targetFragment.loadTarget(target, store);
        targetFragment.updateColumns(screensFragment.getView().getWidth());
    }

    protected void openNotes() {
        Intent intent = new Intent(this, NotesActivity.class);
        intent.putExtra("session", session.sessionId);
        startActivity(intent);
    }

    /**
     * Also called once from onCreate, so the target fragment starts hidden, the action bar starts
     * shown, and editing starts off.
     */
    @Override
    public void onShotsFinished() {
        getSupportActionBar().show();
        targetFragment.editing = false;
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(targetFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_review_session);

        String username = null;
        int sessionId;
        // Saved state wins over the intent. A prefs-backed session saved no "session" key, so
        // getInt returns 0 and the session reloads from "session_obj".
        if (savedInstanceState != null) {
            sessionId = savedInstanceState.getInt("session");
            isGroups = savedInstanceState.getBoolean("is_groups");
            username = savedInstanceState.getString("username");
        } else {
            isGroups = getIntent().getBooleanExtra("is_groups", false);
            sessionId = getIntent().getIntExtra("session", 0);
            username = getIntent().getStringExtra("username");
        }

        if (isGroups) {
            setTitle(username);
        }

        isLocalSession = sessionId == 0;
        session = loadSession(sessionId);

        if (session != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } else {
            finish();
            return;
        }

        overlayView = findViewById(R.id.overlay);
        // Taken from the layout by id, so it must exist before the first onShot or onShotsFinished
        // call.
        targetFragment = (EditTargetFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_placement);

        onShotsFinished();

        // While the fetch runs, the overlay stays visible and screensFragment stays null until
        // onSuccess attaches it.
        if (session.hasIncompleteShots()) {
            Logger.logDebug(logTag, "Getting shots from server...");

            session.fetchShots(new Account.SyncCallback() {
                @Override
                public void onError(final String message) {
                    Logger.logDebug(logTag, "We failed to complete sync: " + message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayView.setVisibility(View.GONE);
                            Toast.makeText(ReviewSessionActivity.this, message, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    Logger.logDebug(logTag, "Back from server!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attachScreensFragment();
                        }
                    });
                }
            });
        } else {
            Logger.logDebug(logTag, "Shots already available on the device");
            attachScreensFragment();
        }

        // Logged as soon as the session loads, whether or not its shots are still being fetched.
        Analytics.logSession(session);

        notesButton = (ImageView) findViewById(R.id.notesBtn);

        // Under the light theme, the notes icon is tinted black.
        if (ShooterSettings.getInstance().isLightTheme()) {
            ThemeColors.tintImage(notesButton, Color.BLACK);
        }

        setupNotesButton();

        // After recreation, the reused fragment is refreshed with the freshly loaded session
        // object. This is skipped while a fetch is still pending, because screensFragment is then
        // still null.
        if (savedInstanceState != null && screensFragment != null) {
            screensFragment.updateScreens(session);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so shot events reach this screen only while it is in the
        // foreground.
        SessionEvents.getInstance().shotListeners.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionEvents.getInstance().shotListeners.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (session != null) {
            // A session loaded by id saves only its id. A session loaded from prefs has its full
            // JSON written back to prefs and no "session" key is written, so the restored screen
            // reads id 0 and reloads from "session_obj".
            outState.putBoolean("is_groups", isGroups);
            if (isGroups) {
                // In groups mode, the title holds the username that onCreate set, so saving it
                // restores the same title.
                outState.putString("username", getTitle() == null ? null : getTitle().toString());
            }
            if (isLocalSession) {
                Prefs.putString("session_obj", session.toJson().toString());
            } else {
                outState.putInt("session", session.sessionId);
            }
        }
    }
}
