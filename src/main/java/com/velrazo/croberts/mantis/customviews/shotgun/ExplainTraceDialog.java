/*
 * Shows an explanation of the shot trace and records in preferences when the user dismisses it.
 * isTraceEnabled reads the SHOTGUN_EXPLAIN_TRACE flag, which stays true until Done is pressed.
 */
package com.velrazo.croberts.mantis.customviews.shotgun;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class ExplainTraceDialog {
  
  public static interface ExplainTraceListener {
    void onExplainTraceDone();
  }
  
  private AlertDialog dialog;
  private String tag = "ShotgunExplainTrace";
  private ExplainTraceListener listener;
  
  public ExplainTraceDialog(ExplainTraceListener listener) {
    this.listener = listener;
  }
  
  private void onDonePressed() {
    Logger.logDebug(tag, "DONE PRESSED");
    // Clears the flag before dismissing, so isTraceEnabled returns false from then on.
    Prefs.putBoolean("SHOTGUN_EXPLAIN_TRACE", false);
    dialog.dismiss();
    if (listener != null) listener.onExplainTraceDone();
  }
  
  public static boolean isTraceEnabled() {
    // Defaults to true, so the explanation counts as enabled until Done has been pressed once.
    return Prefs.getBoolean("SHOTGUN_EXPLAIN_TRACE", true);
  }
  
  public void show(Activity activity) {
  
    // If the activity is finishing, the dialog is skipped and the flag stays set.
    if (activity.isFinishing()) {
      Logger.logDebug(tag, "IS FINISHING");
      return;
    }
  
    Logger.logDebug(tag, "SHOWING");
  
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = activity.getLayoutInflater().inflate(R.layout.view_shotgun_explain_trace, null);
    dialog = builder.setView(view).show();
  
    view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onDonePressed();
      }
    });
    
  }
  
}
