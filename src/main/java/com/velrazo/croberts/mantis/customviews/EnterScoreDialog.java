/*
 * Shows a dialog with one text field and a done button, and hands a numeric score to a
 * ScoreEnteredListener. show inflates the layout, opens the dialog and wires the field and button.
 * The button calls submitScore, which parses the text and either shows a toast and keeps the
 * dialog open, or dismisses it and notifies the listener. The dialog and field are both set in
 * show, so show must run before any submit.
 */
package com.velrazo.croberts.mantis.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class EnterScoreDialog{

    private android.app.AlertDialog dialog;
    private String tag = "EnterScoreView";
    private EditText scoreInput;
    private ScoreEnteredListener listener;

    public interface ScoreEnteredListener {
        void onScoreEntered(double score);
    }

    public EnterScoreDialog(ScoreEnteredListener listener) {
        this.listener = listener;
    }

    /**
     * Any exception from reading or parsing leaves score null. Empty or non-numeric text such as
     * "abc" therefore shows a toast and leaves the dialog open, while "12.5" yields 12.5.
     */
    private void submitScore() {
        Double score = null;
        try {
            String scoreString = scoreInput.getText().toString();
            score = Double.valueOf(scoreString);
        } catch (Exception e) {
            Logger.logDebug(tag, "Score is not numeric");
        }

        if (score == null) {
            Utilities.showToast("Score is not numeric");
            return;
        }
        Logger.logDebug(tag, "DONE PRESSED");
        // Dismissed before the listener runs, so a listener that opens another dialog sees this
        // one gone.
        dialog.dismiss();

        if (listener != null) {
            listener.onScoreEntered(score);
        }
    }

    public void show(Activity activity) {
        // A finishing activity gets no dialog, and dialog and scoreInput stay unset.
        if (activity.isFinishing()) {
            Logger.logDebug(tag, "IS FINISHING");
            return;
        }
        Logger.logDebug(tag, "SHOWING");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_enter_score, null);
        dialog = builder.setView(dialogView).show();

        // scoreInput and dialog exist only after show has run, and submitScore depends on both.
        scoreInput = (EditText) dialogView.findViewById(R.id.input_score);
        // The watcher only logs each edit; validation happens only on submit.
        scoreInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();

                Logger.logDebug(tag, s);
            }
        });
        dialogView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitScore();
            }
        });
    }


}
