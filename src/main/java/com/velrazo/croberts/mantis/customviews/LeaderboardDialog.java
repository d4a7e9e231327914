/*
 * Shows a popup that collects a name and a subtitle and uploads a session to the leaderboard
 * through LeaderboardUploader. show inflates the layout and wires two buttons: submit starts an
 * upload, and cancel closes the popup at once. A successful upload and cancel both go through
 * finish. An upload error only shows a toast and leaves the popup open, so the user can try again.
 * The caller may replace the session field any time before submit is tapped, because it is read
 * only when the upload starts.
 */
package com.velrazo.croberts.mantis.customviews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.LeaderboardUploader;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class LeaderboardDialog {
    private String tag;

    private EditText nameInput;
    private EditText subtitleInput;
    private LeaderboardListener listener;

    /**
     * Set by show; finish dismisses it, so finish must not run before show.
     */
    public androidx.appcompat.app.AlertDialog dialog;
    // The session put on the leaderboard: the live one unless the screen shows another.
    public Session session = DataController.getInstance().session;

    public LeaderboardDialog(LeaderboardListener listener) {
        tag = "LeaderboardView";
        this.listener = listener;
    }

    /**
     * Both a successful upload and cancel end here. The dialog is dismissed and the listener is
     * notified, and a null listener is allowed.
     */
    private void finish() {
        Logger.logDebug(tag, "DONE PRESSED");
        dialog.dismiss();

        if (listener != null) {
            listener.onFinished();
        }
    }

    public void show(Activity activity) {
        // Returning here leaves dialog and both inputs unset.
        if (activity.isFinishing()) {
            Logger.logDebug(tag, "IS FINISHING");
            return;
        }
        Logger.logDebug(tag, "SHOWING");
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_leaderboard_popup, null);
        builder.setView(dialogView);
        dialog = builder.show();

        nameInput = (EditText) dialogView.findViewById(R.id.input_name);
        subtitleInput = (EditText) dialogView.findViewById(R.id.input_subtitle);

        dialogView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new uploader is made on each tap and the fields are read at that moment, so
                // each tap starts its own upload with the current text.
                LeaderboardUploader uploader = new LeaderboardUploader();
                uploader.name = nameInput.getText().toString();
                uploader.organization = subtitleInput.getText().toString();
                uploader.session = session;
                uploader.upload(new LeaderboardUploader.Callback() {
                    @Override
                    public void onSuccess() {
                        finish();
                    }

                    @Override
                    public void onError(final String message) {
                        // The toast goes through runOnUiThread, so it is shown on the UI thread
                        // whatever thread calls onError; the dialog stays open for a retry.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showToast(message);
                            }
                        });
                    }
                });
            }
        });

        dialogView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    public interface LeaderboardListener {
        void onFinished();
    }

}
