/*
 * Sends a report made of an email address and free-text notes through the shared ReportDataSender,
 * showing a loading view while it runs. sendReport requires an email of at least 3 characters,
 * hides the keyboard, stores the email and notes on the singleton, and then starts sending. Both
 * callbacks end the screen with RESULT_OK, and only success shows a toast. The keyboard is
 * dismissed when the email field loses focus and on every touch while any view has focus.
 */
package com.velrazo.croberts.mantis.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velrazo.croberts.mantis.customviews.PrimaryButton;
import com.velrazo.croberts.mantis.session.ReportDataSender;
import com.velrazo.croberts.mantis.shotgun.R;

public class ReportDataActivity extends MantisBaseActivity {
    private TextView emailField;
    private TextView notesField;
    public PrimaryButton submitButton;
    private View loadingView;

    /**
     * Posts to the UI thread so it can be called from sender callbacks. setResult comes before
     * finish so the caller receives RESULT_OK.
     */
    private void finishWithResult() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The token comes from the email field, but every field shares the same window, so this
        // hides the keyboard whichever field opened it.
        inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    private void sendReport() {
        // Only the length is checked: "ab" is rejected with a toast, while "a@b" passes.
        if (emailField.getText() == null || emailField.getText().length() < 3) {
            Toast.makeText(this, getString(R.string.troubleshoot_no_email_alert), Toast.LENGTH_SHORT).show();
            return;
        }

        hideKeyboard();

        loadingView.setVisibility(View.VISIBLE);
        ReportDataSender reportDataSender = ReportDataSender.getInstance();
        String email = emailField.getText().toString();
        String message = notesField.getText().toString();
        // The values are stored on the shared singleton, so they must be set before sendReport
        // reads them.
        reportDataSender.setEmail(email);
        reportDataSender.setMessage(message);
        reportDataSender.sendReport(this, new ReportDataSender.ReportCallback() {
            @Override
            public void onError(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error message is not shown; the screen closes with RESULT_OK just as
                        // it does on success.
                        finishWithResult();
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finishWithResult posts its own Runnable, so the toast below is made
                        // before finish actually runs.
                        finishWithResult();
                        Toast.makeText(ReportDataActivity.this, getString(R.string.email_sent_successfully), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before the touch reaches any view, so any tap hides the keyboard when something is
        // focused. The event is still delivered by calling super.
        if (getCurrentFocus() != null) {
            hideKeyboard();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_report_data);

        emailField = findViewById(R.id.email_field);
        notesField = findViewById(R.id.notes_field);
        loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);

        submitButton = findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("devuser", "Did Click Here");
                sendReport();
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
    }
}
