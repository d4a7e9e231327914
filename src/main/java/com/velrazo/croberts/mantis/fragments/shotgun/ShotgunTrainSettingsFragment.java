/*
 * Runs the screen where a shotgun training session is set up and recorded. It shows the sport
 * title and description (or troubleshooter text), a handicap picker for one sport, the ammunition
 * type and the station. It shows the start, stop or reset control according to DataController's
 * recording flag and shot count. The fragment is registered as a DataController session listener
 * only between onResume and onPause, and the listener callbacks update the same controls. Buttons
 * start, stop and reset recording through DataController, or change the detection algorithm and
 * station in shared settings singletons and then refresh. With debugRecord set, stopping a session
 * offers to send the session log under a reply email; DataSendCallback brings the server result
 * back as a toast or as an error dialog.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.SessionLog;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.util.AppCustomizations;
import com.velrazo.croberts.mantis.util.AppPermissions;
import com.velrazo.croberts.mantis.util.ErrorReport;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

public class ShotgunTrainSettingsFragment extends Fragment implements DataController.SessionListener, View.OnClickListener {
    private String TAG = "ShotgunTrainSettingsFragment";
    /**
     * When true, updateTitle shows the troubleshooter title and description and does not refresh
     * the handicap row.
     */
    public boolean troubleshooterMode = false;

    private View startView;
    private View resetView;
    private View stopView;
    /**
     * Translucent overlay that stays visible until recording starts or the session has shots; the
     * start button and onResume hide it.
     */
    private View faderView;

    private View drillDescriptionView;
    private View handicapView;
    private TextView handicapDecreaseButton;
    private TextView handicapLabel;
    private TextView handicapIncreaseButton;

    private TextView titleView;
    private TextView descriptionView;

    private TextView ammoCountText;
    private TextView stationText;
    private View startButton;
    private ImageView notesButton;
    /**
     * Progress overlay shown while a report is being sent; both send callbacks hide it again on
     * the UI thread.
     */
    private View loadingView;
    private TextView sendDataText;
    private ImageView ammoImage;

    /**
     * Moves the handicap by delta and wraps it within 16..27: for example 27 + 1 = 28 becomes 16,
     * and 16 - 1 = 15 becomes 27. The label is then refreshed through updateHandicap.
     */
    private void adjustHandicap(int delta) {
        int val = ShotgunSettings.getInstance().getHandicap();
        val += delta;
        if (val > 27) val = 16;
        if (val < 16) val = 27;
        ShotgunSettings.getInstance().setHandicap(val);
        updateHandicap();
    }

    /**
     * Reached from the YES action of the permission dialog in showSendError; it asks for storage
     * permissions with request code 1.
     */
    private void retrySend(ErrorReport report) {
        requestPermissions(AppPermissions.STORAGE_PERMISSIONS, 1);
    }

    /**
     * Without write-storage permission, the dialog offers to request it through retrySend. With
     * permission, the dialog reports the failure and its action saves the report on the device
     * through showSaveResult. Reached both when no network is available and from the send error
     * callback.
     */
    final void showSendError(final ErrorReport report) {
        if (!AppPermissions.hasWriteStoragePermission(getActivity())) {
            AlertDialogView.show(getLayoutInflater(), requireContext(),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.unable_to_send),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.send_data_error_permission),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.NO),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.YES),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        retrySend(report);
                    }
                });
        } else {
            AlertDialogView.show(getLayoutInflater(), requireContext(),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.unable_to_send),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.send_data_error),
                null,
                getString(com.velrazo.croberts.mantis.shotgun.R.string.okay),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        showSaveResult(report);
                    }
                });
        }
    }

    /**
     * In normal mode the title and text come from ShotgunSession for the stored sport. An id of 0
     * or less blanks the view, because calling setText with that id would fail to resolve a
     * resource.
     */
    private void updateTitle() {
        if (troubleshooterMode) {
            titleView.setText(com.velrazo.croberts.mantis.shotgun.R.string.shotgun_troubleshooter);
            descriptionView.setText(com.velrazo.croberts.mantis.shotgun.R.string.explain_shotgun_troubleshooter);
        } else {
            int sport = ShotgunSettings.getInstance().getSport();
            int titleId = ShotgunSession.getNameResId(sport);
            int descriptionId = ShotgunSession.getExplanationResId(sport);

            if (titleId > 0) {
                titleView.setText(titleId);
            } else {
                titleView.setText("");
            }

            if (descriptionId > 0) {
                descriptionView.setText(descriptionId);
            } else {
                descriptionView.setText("");
            }
            updateHandicap();
        }
    }

    /**
     * Logs and returns when the view is not bound yet, so callers need no null check of their own.
     */
    private void hideSendData() {
        if (sendDataText == null) {
            Logger.logDebug(TAG, "sendData is null!");
            return;
        }
        sendDataText.setVisibility(View.GONE);
    }

    private void showInvalidEmail() {
        AlertDialogView.show(getLayoutInflater(), requireContext(),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.invalid_email),
                getString(com.velrazo.croberts.mantis.shotgun.R.string.enter_valid_email),
                null,
                getString(com.velrazo.croberts.mantis.shotgun.R.string.okay),
                null,
                null);
    }

    /**
     * Reached only from onSessionStopped when debugRecord is set. The field is prefilled with the
     * last email used. Send checks the address and then either sends the data or shows the
     * invalid-email alert, and the dialog is cancelled in both cases.
     */
    private void showSaveDialog() {
        Logger.logDebug(TAG, "saveData");
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        View childView = getLayoutInflater().inflate(com.velrazo.croberts.mantis.shotgun.R.layout.view_troubleshoot_email, null);
        final EditText emailField = childView.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.input_email);
        emailField.setText(Prefs.getString("last_user_email", ""));
        alertDialogBuilder.setView(childView);
        // show() returns the created dialog, which is kept so the buttons inside the custom view
        // can cancel it.
        final DialogInterface dialog = alertDialogBuilder.show();
        childView.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                if (Utilities.isValidEmail(email)) {
                    sendData(email);
                } else {
                    showInvalidEmail();
                }
                dialog.cancel();
            }
        });
        childView.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * saveLogFile returning null is taken as success; any other value is shown as the toast text.
     */
    private void showSaveResult(ErrorReport report) {
        String result = report.saveLogFile(getActivity());
        if (result == null) {
            Utilities.showToast("Data Saved To Device!");
        } else {
            Utilities.showToast(result);
        }
    }

    /**
     * The report is built and the email stored for the next prefill before the network is checked,
     * so the offline path still has a full report to offer.
     */
    private void sendData(String email) {
        ErrorReport report = new ErrorReport();
        report.replyEmail = email;

        report.buildReport(SessionLog.getInstance().getLog());
        Prefs.putString("last_user_email", email);
        if (ServerRequest.isNetworkAvailable()) {
            Logger.logDebug(TAG, "SENDING DATA");
            loadingView.setVisibility(View.VISIBLE);
            // The callback keeps this fragment and the same report, so it can hide loadingView
            // and, on error, show the dialog that offers to save the report.
            report.send(getActivity(), new DataSendCallback(this, report));
        } else {
            showSendError(report);
        }
    }

    /**
     * The row is shown only when isSportSix() is true, and the label shows the stored handicap,
     * which adjustHandicap keeps in 16..27.
     */
    private void updateHandicap() {
        if (ShotgunSettings.getInstance().isSportSix()) {
            handicapView.setVisibility(View.VISIBLE);
            handicapLabel.setText("" + ShotgunSettings.getInstance().getHandicap());
        } else {
            handicapView.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the ammunition icon and short name, the station text and the start/stop/reset
     * buttons. While recording only stop is shown; when stopped with shots only reset is shown;
     * otherwise only start. onCreateView makes the same three-way choice.
     */
    private void updateUi() {
        Drill drill = DataController.getInstance().drill;

        if (drill != null && drill.isRunning()) {
            // While a drill runs, the settings' fire type is forced to 1 before the current
            // algorithm is read.
            ShooterSettings.getInstance().setFireType(1);
        }

        DetectionAlgorithm current = DetectionAlgorithm.getCurrent();
        // An algorithm that is neither live fire nor dry fire gets no icon.
        if (current.isLiveFire()) {
            ammoImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.bullet_live));
        } else if (current.isDryFire()) {
            ammoImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), com.velrazo.croberts.mantis.shotgun.R.drawable.bullet_dry));
        } else {
            ammoImage.setImageDrawable(null);
        }
        ammoCountText.setText(current.shortName);

        int position = ShotgunSettings.getInstance().getShotgunPosition();
        // A station of 0 or below means none is set and is shown as dashes.
        if (position <= 0) {
            stationText.setText("--");
        } else {
            stationText.setText("" + position);
        }

        hideSendData();
        if (DataController.getInstance().recording) {
            startView.setVisibility(View.GONE);
            stopView.setVisibility(View.VISIBLE);
            resetView.setVisibility(View.GONE);
        } else {
            if (DataController.getInstance().session.getShotCount() > 0) {
                startView.setVisibility(View.GONE);
                stopView.setVisibility(View.GONE);
                resetView.setVisibility(View.VISIBLE);
            } else {
                startView.setVisibility(View.VISIBLE);
                stopView.setVisibility(View.GONE);
                resetView.setVisibility(View.GONE);
            }
        }
    }

    private void openNotes() {
        Intent intent = new Intent(getActivity(), NotesActivity.class);
        startActivity(intent);
    }

    /**
     * Switches to stop and notes as soon as recording starts. Unlike onSessionReset, this is not
     * posted to the UI thread, so it runs on the caller's thread.
     */
    @Override
    public void onSessionStarted() {
        if (getActivity() == null) {
            return;
        }
        startView.setVisibility(View.GONE);
        stopView.setVisibility(View.VISIBLE);
        notesButton.setVisibility(View.VISIBLE);
        resetView.setVisibility(View.GONE);

        sendDataText.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so listener callbacks arrive only while the fragment
        // is resumed.
        DataController.getInstance().listeners.add(this);
        updateTitle();
        updateUi();

        // The fader is kept only when nothing is recording and the session has no shots yet.
        if (DataController.getInstance().recording || DataController.getInstance().session.getShots().size() > 0) {
            faderView.setVisibility(View.GONE);
        } else {
            faderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
    }

    @Override
    public void onSessionStopped() {
        // The send dialog opens without ending this method, so the reset controls below are still
        // shown.
        if (AppCustomizations.debugRecord) {
            showSaveDialog();
        }
        if (!AppCustomizations.debugRecord && DataController.getInstance().session.getShots().size() == 0) {
            // Without debugRecord, a session that stopped with no shots is treated as a reset.
            // onSessionReset checks the activity itself, so this comes before the check below.
            onSessionReset();
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Each view is null-checked, so a stop callback that arrives before the views are bound
        // does no harm.
        if (resetView != null) resetView.setVisibility(View.VISIBLE);
        if (notesButton != null) notesButton.setVisibility(View.VISIBLE);
        if (stopView != null) stopView.setVisibility(View.GONE);

        hideSendData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(com.velrazo.croberts.mantis.shotgun.R.layout.fragment_shotgun_train_settings, container, false);

        loadingView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.view_loading);
        ammoImage = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.ammunition);

        handicapView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.view_handicap);
        handicapDecreaseButton = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.button_handicap_decrease);
        handicapLabel = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.label_handicap);
        handicapIncreaseButton = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.button_handicap_increase);
        handicapDecreaseButton.setOnClickListener(this);
        handicapIncreaseButton.setOnClickListener(this);

        drillDescriptionView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.drill_description);

        faderView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.fader);

        // The fader is a gray backdrop drawn at 75% opacity over the screen.
        faderView.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());
        faderView.setAlpha(0.75f);

        titleView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.title);
        descriptionView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.description);

        // An existing drill gets its stats refreshed each time the view is created.
        if (DataController.getInstance().drill != null) {
            DataController.getInstance().drill.refreshStats();
        }

        stationText = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.t_station);

        ammoCountText = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.t_ammunition);

        startView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.start_view);
        ThemeColors.setThemedImageOrBackground(startView, com.velrazo.croberts.mantis.shotgun.R.drawable.start_gradient_light);

        notesButton = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.notesBtn);
        // With the light theme the notes icon is tinted black.
        if (ShooterSettings.getInstance().isLightTheme()) {
            ThemeColors.tintImage(notesButton, Color.BLACK);
        }

        stopView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.stopBtn);
        ThemeColors.setThemedImageOrBackground(layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.stopBtnImage), com.velrazo.croberts.mantis.shotgun.R.drawable.stop_shadow_light);


        resetView = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.resetBtn);
        ThemeColors.setThemedImageOrBackground(layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.resetBtnImage), com.velrazo.croberts.mantis.shotgun.R.drawable.reset_shadow_light);

        startButton = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.startBtn);
        ThemeColors.setThemedImageOrBackground(layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.startBtnImage), com.velrazo.croberts.mantis.shotgun.R.drawable.start_green_light);

        sendDataText = layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.sendData);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fader and the drill description are hidden before recording starts.
                faderView.setVisibility(View.GONE);
                drillDescriptionView.setVisibility(View.INVISIBLE);
                DataController.getInstance().startRecording();
            }
        });

        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataController.getInstance().stopRecording();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataController.getInstance().reset();
            }
        });

        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotes();
            }
        });

        sendDataText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings text serves as the caption and is also put in front of the session
                // log in the body.
                String caption = ShooterSettings.getInstance().toString();
                String log = caption + SessionLog.getInstance().getLog();

                Utilities.emailLogs(getActivity(), caption, log, null);
            }
        });

        // Same three-way choice of start, stop or reset button as in updateUi.
        if (DataController.getInstance().recording) {
            startView.setVisibility(View.GONE);
            stopView.setVisibility(View.VISIBLE);
            resetView.setVisibility(View.GONE);
        } else {
            if (DataController.getInstance().session.getShotCount() > 0) {
                startView.setVisibility(View.GONE);
                stopView.setVisibility(View.GONE);
                resetView.setVisibility(View.VISIBLE);
            } else {
                startView.setVisibility(View.VISIBLE);
                stopView.setVisibility(View.GONE);
                resetView.setVisibility(View.GONE);
            }
        }

        // A default algorithm that is live fire switches to fire type 2. Any other default
        // algorithm restores the last one used, or fire type 1 if that fails. A non-default
        // algorithm always goes to fire type 1. The new algorithm's fireType is then saved in
        // ShooterSettings before updateUi redraws.
        layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.toggle_ammunition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetectionAlgorithm current = DetectionAlgorithm.getCurrent();

                if (current.isDefault) {
                    if (current.isLiveFire()) {
                        AlgorithmRegistry.getInstance().activateForFireType(2);
                    } else {
                        if (!AlgorithmRegistry.getInstance().restoreLastUsed()) {
                            AlgorithmRegistry.getInstance().activateForFireType(1);
                        }
                    }
                } else {
                    AlgorithmRegistry.getInstance().activateForFireType(1);
                }

                ShooterSettings.getInstance().setFireType(DetectionAlgorithm.getCurrent().fireType);
                updateUi();
            }
        });

        // Moves to the next station and wraps. Example: sport 1 at station 5 goes to 1, and sport
        // 2 at station 8 goes to 1. An unset station of 0 becomes 1.
        layout.findViewById(com.velrazo.croberts.mantis.shotgun.R.id.toggle_station).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sport = ShotgunSettings.getInstance().getSport();

                int position = ShotgunSettings.getInstance().getShotgunPosition();

                position += 1;

                // Sports 1 and 4 have five stations, the others eight
                if (sport == 4 || sport == 1) {
                    if (position > 5) position = 1;
                } else {
                    if (position > 8) position = 1;
                }

                ShotgunSettings.getInstance().setShotgunPosition(position);
                updateUi();
            }
        });

        return layout;
    }

    /**
     * Handles only the two handicap buttons; every other control has its own listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.velrazo.croberts.mantis.shotgun.R.id.button_handicap_decrease:
                adjustHandicap(-1);
                break;

            case com.velrazo.croberts.mantis.shotgun.R.id.button_handicap_increase:
                adjustHandicap(1);
                break;
        }
    }

    /**
     * Puts the screen back to its start state. The view changes are posted with runOnUiThread, so
     * they happen on the UI thread whichever thread calls this. The null checks cover views that
     * are not yet bound. onSessionStopped also calls it directly.
     */
    @Override
    public void onSessionReset() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startView != null) startView.setVisibility(View.VISIBLE);
                if (resetView != null) resetView.setVisibility(View.GONE);
                if (stopView != null) stopView.setVisibility(View.GONE);
                if (notesButton != null) notesButton.setVisibility(View.GONE);

                hideSendData();
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Acts only when the simulator is active and the session has at least 50 shots. Then, on the
     * UI thread, it stops, resets and restarts recording. Example: the update at 49 shots does
     * nothing, and the update at 50 starts a fresh session.
     */
    @Override
    public void onShotUpdate(Shot shot) {
        if (!ShooterSettings.getInstance().isSimulatorActive()) {
            return;
        }

        if (DataController.getInstance().session.getShotCount() < 50) {
            return;
        }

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

    /**
     * Carries a send result back to the fragment. Each result first checks getActivity() and drops
     * the UI update when the fragment is no longer attached.
     */
    private static class DataSendCallback implements ErrorReport.ReportCallback {
        private ShotgunTrainSettingsFragment fragment;
        private ErrorReport report;

        DataSendCallback(ShotgunTrainSettingsFragment fragment, ErrorReport report) {
            this.fragment = fragment;
            this.report = report;
        }

        @Override
        public void onError(String error) {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new ErrorRunnable(this));
        }

        @Override
        public void onSuccess() {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new SuccessRunnable(this));
        }

        /**
         * Hides the progress overlay and shows the sent-data toast.
         */
        private static class SuccessRunnable implements Runnable {
            private DataSendCallback callback;

            SuccessRunnable(DataSendCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.fragment.loadingView.setVisibility(View.GONE);
                Utilities.showToast(callback.fragment.getString(com.velrazo.croberts.mantis.shotgun.R.string.your_data_sent));
            }
        }

        /**
         * Hides the progress overlay and shows the same send-error dialog as the offline path, for
         * the same report.
         */
        private static class ErrorRunnable implements Runnable {
            private DataSendCallback callback;

            ErrorRunnable(DataSendCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.fragment.loadingView.setVisibility(View.GONE);
                callback.fragment.showSendError(callback.report);
            }
        }
    }
}
