/*
 * Shows an explanatory dialog built from a layout. When its done button is tapped, it records a
 * preference flag, closes the dialog and calls an optional listener. show must run before any tap
 * can reach onDoneClicked, because that handler dismisses the dialog stored by show. On a
 * finishing activity, show only logs and returns.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class ArcheryExplainCompareDialog {

    private String tag = "ArcheryExplainCompare";
    private OnDoneListener listener;
    /**
     * Assigned by show and replaced on each call, so a done tap dismisses the most recently shown
     * dialog.
     */
    private AlertDialog dialog;

    public ArcheryExplainCompareDialog(OnDoneListener onDoneClicked) {
        this.listener = onDoneClicked;
    }

    private void onDoneClicked() {
        Logger.logDebug(tag, "DONE PRESSED");
        // Writes false under this key before dismissing. The listener runs only after the flag is
        // stored.
        Prefs.putBoolean("ARCHERY_EXPLAIN_COMPARE", false);
        dialog.dismiss();
        if (listener != null) listener.onDone();
    }

    public void show(Activity a) {
        if (a.isFinishing()) {
            Logger.logDebug(this.tag, "IS FINISHING");
            return;
        }

        Logger.logDebug(tag, "SHOWING");
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        View dialogLayout = a.getLayoutInflater().inflate(R.layout.view_archery_explain_compare, null);
        dialog = builder.setView(dialogLayout).show();

        View view = dialogLayout;
        // The handler is attached after the dialog is built and shown, on the inflated layout
        // root, so the dialog field is already set when a tap arrives.
        view.findViewById(R.id.button_done).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDoneClicked();
                    }
                }
        );
    }

    public interface OnDoneListener {
        void onDone();
    }
}
