/*
 * Shows a one-time explanation dialog for the drills screen; pressing done stores a preference so
 * that shouldExplain returns false afterwards.
 */
package com.velrazo.croberts.mantis.customviews.shotgun;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class DrillsExplainDialog {
    
    /**
     * Assigned in showDialog and dismissed from the done click, so dismissal depends on showDialog
     * having run first.
     */
    private AlertDialog dialog;
    private String tag = "ShotgunExplainDrills";
    private DrillsExplainListener listener;

    public DrillsExplainDialog(DrillsExplainListener listener) {
        this.listener = listener;
    }

    /**
     * Storing false makes shouldExplain() return false from then on. The dialog is dismissed,
     * and the listener is optional.
     */
    private void onDoneClicked() {
        Logger.logDebug(tag, "DONE PRESSED");
        Prefs.putBoolean("SHOTGUN_EXPLAIN_DRILLS", false);
        dialog.dismiss();
        if (listener != null) {
            listener.onDone();
        }
    }
    
    /**
     * Returns true until the done button is pressed; callers use it to decide whether to call
     * showDialog.
     */
    public static boolean shouldExplain() {
        return Prefs.getBoolean("SHOTGUN_EXPLAIN_DRILLS", true);
    }

    public void showDialog(Activity activity) {
        // A finishing activity gets no dialog, and the preference stays true so the explanation is
        // offered again later.
        if (activity.isFinishing()) {
            Logger.logDebug(tag, "IS FINISHING");
            return;
        }

        Logger.logDebug(tag, "SHOWING");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The inflated layout must hold button_done, which is looked up and wired without a null
        // check.
        View dialogView = inflater.inflate(R.layout.view_shotgun_explain_drills, null);
        dialog = builder.setView(dialogView).show();

        dialogView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });
    }

    /**
     * Notified after the preference is written and the dialog is dismissed.
     */
    public interface DrillsExplainListener {
        void onDone();
    }
}
