/*
 * Builds and shows an alert dialog from the view_alert layout, then hands back the inflated title,
 * text, image and two buttons so the caller can adjust them further. show and showWithResources
 * both funnel into create, the latter turning resource ids into strings first, with 0 meaning no
 * image or no button. Each button dismisses the dialog before running its optional action. If the
 * window can't take the dialog, an empty holder with null fields comes back.
 */
package com.velrazo.croberts.mantis.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;

/**
 * Holder for the views of one shown dialog; its fields are null when create could not show it.
 */
public class AlertDialogView {

  public TextView title;
  public TextView text;
  public TextView okayButton;
  public TextView cancelButton;
  public ImageView image;

  public static AlertDialogView show(LayoutInflater inflater, Context context, String title, String text, String cancelText, String okayText, Runnable cancelAction, Runnable okayAction) {
    // Passes 0 as the image resource, so the image view is hidden.
    return create(inflater, context, title, 0, text, cancelText, okayText, cancelAction, okayAction);
  }

  public static AlertDialogView showWithResources(LayoutInflater inflater, Context context, int titleRes, int imageRes, int textRes, int cancelTextRes, int okayTextRes, Runnable cancelAction, Runnable okayAction) {
    // A button text id of 0 becomes null, which hides that button in create; title and text ids
    // are always resolved, so they must be real resources.
    return create(inflater, context, context.getString(titleRes), imageRes, context.getString(textRes), cancelTextRes == 0 ? null : context.getString(cancelTextRes), okayTextRes == 0 ? null : context.getString(okayTextRes), cancelAction, okayAction);
  }

  public static AlertDialogView create(LayoutInflater inflater, Context context, String titlePrefix, int imageRes, String textPrefix, String cancelText, String okayText, Runnable cancelAction, Runnable okayAction) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    View view = inflater.inflate(R.layout.view_alert, null);
    view.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());
    final AlertDialog dialog;
    // show() raises BadTokenException when the window token is no longer valid, such as after the
    // owning activity has gone; nothing is shown then.
    try {
      dialog = builder.setView(view).show();
    } catch (WindowManager.BadTokenException e) {
      // Callers must expect every field of this holder to be null.
      return new AlertDialogView();
    }

    AlertDialogView view2 = new AlertDialogView();
    view2.title = (TextView) view.findViewById(R.id.title);
    view2.text = (TextView) view.findViewById(R.id.text);
    view2.okayButton = (TextView) view.findViewById(R.id.button_okay);
    view2.cancelButton = (TextView) view.findViewById(R.id.button_cancel);
    view2.image = (ImageView) view.findViewById(R.id.image_view);

    if (imageRes != 0) {
      view2.image.setImageResource(imageRes);
    } else {
      view2.image.setVisibility(View.GONE);
    }

    view2.title.setText(titlePrefix);
    view2.text.setText(textPrefix);

    // A null label hides the button, but its click listener below is still attached.
    if (cancelText == null) {
      view2.cancelButton.setVisibility(View.GONE);
    } else {
      view2.cancelButton.setText(cancelText);
    }
    if (okayText == null) {
      view2.okayButton.setVisibility(View.GONE);
    } else {
      view2.okayButton.setText(okayText);
    }

    view2.okayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Dismiss comes first, so the action runs with the dialog already closed.
        dialog.dismiss();
        if (okayAction != null) okayAction.run();
      }
    });
    view2.cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
        if (cancelAction != null) cancelAction.run();
      }
    });

    return view2;
  }

  /**
   * Works only on a holder from a dialog that was shown; otherwise title and text are null.
   */
  public void centerText() {
    title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
  }
}
