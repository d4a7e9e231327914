/*
 * Runs the archery training screen, where the user sets bow type and handedness and starts, stops,
 * resets or resumes recording. Clicks call DataController and ConnectionController, whose listener
 * callbacks then return here and go to updateButtons, which picks the one set of controls to show.
 * The fragment is registered for those callbacks only between onResume and onPause. When
 * debugRecord is on, stopping a session asks for an email address and sends a report built from
 * SessionLog. A failed send can fall back to saving the log on the device, which may first need
 * the storage-permission round trip held in pendingReport.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.NotesActivity;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.bluetooth.SessionLog;
import com.velrazo.croberts.mantis.session.ConnectionController;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppCustomizations;
import com.velrazo.croberts.mantis.util.AppPermissions;
import com.velrazo.croberts.mantis.util.ErrorReport;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

public class ArcheryTrainSettingsFragment extends Fragment implements DataController.SessionListener, View.OnClickListener, ConnectionController.ConnectionListener {
    private String TAG = "ArcheryTrainSettingsFragment";

    /**
     * Chooses which title and description updateHeader shows; it is read on every onResume.
     */
    public boolean troubleshooting = false;

    private ImageView bowImage;
    private ImageView handImage;

    private TextView bowLabel;
    private TextView handLabel;

    private View startButton;
    private View stopButton;
    private View resetButton;
    private View resumeButton;

    private View drillDescriptionView;
    private ImageView notesButton;
    /**
     * Package-private so the send callbacks can hide it through callback.fragment after a report
     * finishes.
     */
    View loadingView;

    private View startView;
    private View faderView;
    private View notesButtonView;

    private TextView titleView;
    private TextView descriptionView;

    @Override
    public void onRefresh() {

    }

    /**
     * Posted to the UI thread when a send fails: it hides the loading overlay that sendReport
     * showed, then opens the error dialog for the same report.
     */
    private class SendFailedRunnable implements Runnable {
        final SendCallback callback;
        SendFailedRunnable(SendCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.fragment.loadingView.setVisibility(View.GONE);
            ArcheryTrainSettingsFragment.this.showSendError(callback.report);
        }
    }
    /**
     * Posted to the UI thread when a send succeeds: it hides the loading overlay and shows a
     * confirmation toast.
     */
    private class SendSucceededRunnable implements Runnable {
        final SendCallback callback;
        SendSucceededRunnable(SendCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.fragment.loadingView.setVisibility(View.GONE);
            Utilities.showToast(callback.fragment.getString(R.string.your_data_sent));
        }
    }
    /**
     * Receives the outcome of ErrorReport.send. The outcome is moved onto the UI thread with
     * runOnUiThread before any views are touched. If the fragment has lost its activity by then,
     * the outcome is dropped and nothing is shown.
     */
    private class SendCallback implements ErrorReport.ReportCallback {
        final ArcheryTrainSettingsFragment fragment;
        final ErrorReport report;
        SendCallback(ArcheryTrainSettingsFragment fragment, ErrorReport report) {
            this.fragment = fragment;
            this.report = report;
        }

        public void onError(String error) {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new SendFailedRunnable(this));
        }

        @Override
        public void onSuccess() {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new SendSucceededRunnable(this));
        }
    }

    /**
     * Holds the report while the system permission prompt is open; onRequestPermissionsResult
     * clears it whether or not access was granted.
     */
    private ErrorReport pendingReport = null;

    private void requestSendPermission(ErrorReport report) {
        pendingReport = report;
        String[] perms = AppPermissions.STORAGE_PERMISSIONS;
        // Request code 1 must match the case handled in onRequestPermissionsResult.
        requestPermissions(perms, 1);
    }


    /**
     * Chooses one of two dialogs. Without write-storage permission, the dialog's action asks for
     * that permission for this report. With permission, the dialog's action saves the report's log
     * on the device through reportSendResult.
     */
    final void showSendError(final ErrorReport report) {
        if (!AppPermissions.hasWriteStoragePermission(getActivity())) {
            AlertDialogView.show(getLayoutInflater(), getContext(),
                getString(R.string.unable_to_send),
                getString(R.string.send_data_error_permission),
                getString(R.string.NO),
                getString(R.string.YES), null, new Runnable() {
                    @Override
                    public void run() {
                        requestSendPermission(report);
                    }
                });
        } else {
            AlertDialogView.show(getLayoutInflater(), getContext(),
                getString(R.string.unable_to_send),
                getString(R.string.send_data_error), null,
                getString(R.string.okay), null, new Runnable() {
                    @Override
                    public void run() {
                        reportSendResult(report);
                    }
                });
        }
    }

    /**
     * Only the title and description text depend on troubleshooting; the buttons are set
     * separately by updateButtons.
     */
    private void updateHeader() {
        if (troubleshooting) {
            titleView.setText(R.string.archery_troubleshooter);
            descriptionView.setText(R.string.explain_archery_troubleshooter);
        } else {
            titleView.setText(R.string.DRILL_NAME_0);
            descriptionView.setText(R.string.explain_archery);
        }
    }

    private void showInvalidEmailError() {
        AlertDialogView.show(getLayoutInflater(), getContext(),
            getString(R.string.invalid_email),
            getString(R.string.enter_valid_email), null,
            getString(R.string.okay), null, null);
    }

    /**
     * Asks for a reply address before sending a report, pre-filled with the last address used.
     * Both buttons close the dialog. An invalid address shows an error and sends nothing, and this
     * dialog is not reopened.
     */
    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater().inflate(R.layout.view_troubleshoot_email, null);
        final EditText emailInput = (EditText) view.findViewById(R.id.input_email);
        emailInput.setText(Prefs.getString("last_user_email", ""));
        builder.setView(view);
        // The shown dialog is kept so the button handlers below can close it.
        final DialogInterface dialog = builder.show();
        view.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailInput.getText().toString();
                if (Utilities.isValidEmail(email)) {
                    sendReport(email);
                } else {
                    showInvalidEmailError();
                }
                dialog.cancel();
            }
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * A null path from saveLogFile is treated as success; any other return value is shown to the
     * user as an error message.
     */
    private void reportSendResult(ErrorReport report) {
        String logPath = report.saveLogFile(getActivity());
        if (logPath == null) {
            Utilities.showToast("Data Saved To Device!");
        } else {
            Utilities.showToast(logPath); // error message
        }
    }

    /**
     * The address is saved before the network check, so it pre-fills the next dialog even if this
     * send never starts. With no network, the loading overlay is never shown and the send-error
     * dialog opens at once.
     */
    private void sendReport(String email) {
        ErrorReport report = new ErrorReport();
        report.replyEmail = email;
        report.buildReport(SessionLog.getInstance().getLog());
        Prefs.putString("last_user_email", email);
        if (ServerRequest.isNetworkAvailable()) {
            Logger.logDebug(TAG, "SENDING DATA");
            loadingView.setVisibility(View.VISIBLE);
            report.send(getActivity(), new SendCallback(this, report));
        } else {
            showSendError(report);
        }
    }

    /**
     * A gun type of 4 shows the recurve label and image, and any other value shows compound.
     * Handedness is shown the same way from isRightHanded.
     */
    private void updateSettingsViews() {
        if (ShooterSettings.getInstance().getGunType() == 4) {
            bowLabel.setText(R.string.recurve);
            bowImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recurve));
        } else {
            bowLabel.setText(R.string.compound);
            bowImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.compound));
        }
        if (ShooterSettings.getInstance().isRightHanded()) {
            handLabel.setText(R.string.right);
            handImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hand_right_1));
        } else {
            handLabel.setText(R.string.left);
            handImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hand_left_1));
        }
    }

    /**
     * If a course was waiting, it is resumed first, and then ArcheryController is pointed at
     * DataController's current session so both read the same shots. The buttons are then redrawn
     * as not connected.
     */
    @Override
    public void onSessionStarted() {
        if (ConnectionController.getInstance().hasPendingCourse()) {
            ConnectionController.getInstance().resumePendingCourse();
            ArcheryController.getInstance().setSession(DataController.getInstance().session);
        }
        updateButtons(false, "startPressed");
    }

    /**
     * Only request code 1 is handled. An empty result array counts as declined, and on a grant the
     * pending report is saved to the device instead of being sent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logDebug(TAG, "ACCEPTED");

                    if (pendingReport != null) {
                        reportSendResult(pendingReport);
                    }
                } else {
                    Logger.logDebug(TAG, "DECLINED");
                }
                pendingReport = null;
                return;
            }
        }
    }

    /**
     * This runs on the UI thread, so the updateButtons call finishes at once. The fader choice
     * made below is therefore the one that stays on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // These registrations are paired with the removals in onPause. Keep both in step so the
        // fragment is not left registered.
        DataController.getInstance().listeners.add(this);
        ConnectionController.getInstance().addListener(this);
        updateHeader();
        updateSettingsViews();
        updateButtons(false, "onResume");
        if (DataController.getInstance().recording || DataController.getInstance().session.getShots().size() > 0) {
            faderView.setVisibility(View.GONE);
        } else {
            faderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The connected flag from the connection callback decides whether the stop and notes controls
     * are shown.
     */
    @Override
    public void onConnectionStateChanged(boolean connected) {
        updateButtons(connected, "didDisconnect " + connected);
    }

    @Override
    public void onSessionStopped() {
        updateButtons(false, "stopPressed");
    }


    /**
     * Switches between gun types 4 and 5; any value other than 4 becomes 4.
     */
    public void toggleBow() {
        if (ShooterSettings.getInstance().getGunType() == 4) {
            ShooterSettings.getInstance().setGunType(5);
        } else {
            ShooterSettings.getInstance().setGunType(4);
        }
        updateSettingsViews();
    }

    public void toggleHand() {
        ShooterSettings.getInstance().setRightHanded(!ShooterSettings.getInstance().isRightHanded());
        updateSettingsViews();
    }

    /**
     * A non-null restored session is treated as connected when the buttons are redrawn.
     */
    @Override
    public void onSessionRestored(Session session) {
        updateButtons(session != null, "didConnect " + (session != null));
    }

    @Override
    public void onSessionReset() {
        updateButtons(false, "cleanPressed");
    }

    /**
     * In simulator mode, once a session reaches 50 shots it is stopped, cleared and started again
     * on the UI thread. Stopping comes before the reset so that recording does not run while the
     * session is cleared. If the fragment has no activity, nothing happens.
     */
    @Override
    public void onShotUpdate(Shot shot) {
        // restart the session after 50 shots in simulation mode
        if (ShooterSettings.getInstance().isSimulatorActive()) {
            if (DataController.getInstance().session.getShotCount() >= 50) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DataController.getInstance().stopRecording();
                        DataController.getInstance().reset();
                        DataController.getInstance().startRecording();
                    }
                });
            }
        }
    }

    public void openNotes() {
        Intent intent = new Intent(getActivity(), NotesActivity.class);
        startActivity(intent);
    }

    /**
     * Clears the recorded data and the connection state together.
     */
    public void resetSession() {
        DataController.getInstance().reset();
        ConnectionController.getInstance().reset();
    }

    /**
     * Any recording still active is stopped before ConnectionController is asked to reconnect.
     */
    public void resumeSession() {
        if (DataController.getInstance().recording) {
            DataController.getInstance().stopRecording();
        }
        ConnectionController.getInstance().onReconnect();
    }

    public void startSession() {
        DataController.getInstance().startRecording();
    }

    /**
     * Recording stops first. The email dialog appears only when debugRecord is on, and the
     * connection state is reset after it opens.
     */
    public void stopSession() {
        DataController.getInstance().stopRecording();
        if (AppCustomizations.debugRecord) {
            showEmailDialog();
        }
        ConnectionController.getInstance().reset();
    }

    /**
     * Mirrors the registrations made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        DataController.getInstance().listeners.remove(this);
        ConnectionController.getInstance().removeListener(this);
    }


    /**
     * Every control is hidden first, and then the first matching case decides what is shown.
     * Connected shows stop and notes. A pending course shows resume and notes. Recording shows
     * stop and notes. Any shots recorded shows reset and notes. Otherwise the start view, fader
     * and description are shown. Each view is null-checked because callbacks can arrive before
     * onCreateView has bound them.
     */
    protected void updateButtons(final boolean connected, String reason) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (stopButton != null) {
                    stopButton.setVisibility(View.GONE);
                }
                if (resetButton != null) {
                    resetButton.setVisibility(View.GONE);
                }
                if (resumeButton != null) {
                    resumeButton.setVisibility(View.GONE);
                }

                if (notesButtonView != null) {
                    notesButtonView.setVisibility(View.GONE);
                }

                if (startView != null) {
                    startView.setVisibility(View.GONE);
                }

                if (faderView != null) {
                    faderView.setVisibility(View.GONE);
                }
                if (drillDescriptionView != null) {
                    // INVISIBLE rather than GONE, so the description keeps its space in the layout
                    // while hidden.
                    drillDescriptionView.setVisibility(View.INVISIBLE);
                }

                if (connected) {
                    if (stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                    if (notesButtonView != null) {
                        notesButtonView.setVisibility(View.VISIBLE);
                    }
                } else if (ConnectionController.getInstance().hasPendingCourse()) {
                    if (resumeButton != null) {
                        resumeButton.setVisibility(View.VISIBLE);
                    }
                    if (notesButtonView != null) {
                        notesButtonView.setVisibility(View.VISIBLE);
                    }
                } else if (DataController.getInstance().recording) {
                    if (notesButtonView != null) {
                        notesButtonView.setVisibility(View.VISIBLE);
                    }
                    if (stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                } else if (DataController.getInstance().session.getShotCount() > 0) {
                    if (notesButtonView != null) {
                        notesButtonView.setVisibility(View.VISIBLE);
                    }
                    if (resetButton != null) {
                        resetButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (startView != null) {
                        startView.setVisibility(View.VISIBLE);
                    }
                    if (faderView != null) {
                        faderView.setVisibility(View.VISIBLE);
                    }
                    if (drillDescriptionView != null) {
                        drillDescriptionView.setVisibility(View.VISIBLE);
                    }
                }

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_train_settings, container, false);

        loadingView = view.findViewById(R.id.view_loading);
        bowImage = (ImageView)view.findViewById(R.id.image_bow);
        handImage = (ImageView)view.findViewById(R.id.image_hand);
        bowLabel = (TextView)view.findViewById(R.id.label_bow);
        handLabel = (TextView)view.findViewById(R.id.label_hand);
        drillDescriptionView = view.findViewById(R.id.drill_description);

        faderView = view.findViewById(R.id.fader);
        // The fader is drawn as a 75% opaque gray layer.
        faderView.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());
        faderView.setAlpha(0.75f);
        titleView = (TextView)view.findViewById(R.id.title);
        descriptionView = (TextView)view.findViewById(R.id.description);

        // Any current drill has its steps reset each time this view is built.
        if (DataController.getInstance().drill != null) {
            DataController.getInstance().drill.resetSteps();
        }

        notesButtonView = view.findViewById(R.id.view_button_notes);

        startView = view.findViewById(R.id.start_view);
        notesButton = (ImageView)view.findViewById(R.id.notesBtn);

        stopButton = view.findViewById(R.id.stopBtn);
        resetButton = view.findViewById(R.id.resetBtn);
        startButton = view.findViewById(R.id.startBtn);
        resumeButton = view.findViewById(R.id.button_resume);

        // On the light theme the notes icon is tinted opaque black.
        if (ShooterSettings.getInstance().isLightTheme()) {
            ThemeColors.tintImage(notesButton, 0xff000000);
        }
        ThemeColors.setThemedImageOrBackground(startView, R.drawable.start_gradient_light);
        ThemeColors.setThemedImageOrBackground(view.findViewById(R.id.stopBtnImage), R.drawable.stop_shadow_light);
        ThemeColors.setThemedImageOrBackground(view.findViewById(R.id.resetBtnImage), R.drawable.reset_shadow_light);

        ThemeColors.setThemedImageOrBackground(view.findViewById(R.id.startBtnImage), R.drawable.start_green_light);

        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        notesButtonView.setOnClickListener(this);
        resumeButton.setOnClickListener(this);

        view.findViewById(R.id.toggle_bow).setOnClickListener(this);
        view.findViewById(R.id.toggle_hand).setOnClickListener(this);


        return view;
    }

    /**
     * Maps each control's id to its action; the actions themselves do not redraw the buttons,
     * which are redrawn later by the listener callbacks.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stopBtn:
                stopSession();
                break;
            case R.id.button_resume:
                resumeSession();
                break;
            case R.id.startBtn:
                startSession();
                break;
            case R.id.resetBtn:
                resetSession();
                break;
            case R.id.toggle_bow:
                toggleBow();
                break;
            case R.id.toggle_hand:
                toggleHand();
                break;
            case R.id.view_button_notes:
                openNotes();
                break;
        }
    }
}
