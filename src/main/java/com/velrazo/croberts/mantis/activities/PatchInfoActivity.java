/*
 * Collects a shipping address for the current course's patch and submits it as an
 * AddressUpdateRequest. onCreate binds the views, shows the course's patch image, patch name and
 * title, and hides the email field for non-guest accounts. The submit button runs
 * validateAndSubmit, which opens the confirm dialog through showConfirmDialog. That dialog's
 * Runnable builds and submits the request while a loading view is shown. The request's callbacks
 * hide the loading view and show a toast; on success they also mark the patch as received in
 * ChallengeManager and close the screen.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.AddressUpdateRequest;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class PatchInfoActivity extends MantisBaseActivity implements View.OnClickListener {
    private Button submitButton;
    private Button cancelButton;
    private EditText nameField;
    private EditText addressField;
    private EditText cityField;
    private EditText stateField;
    private EditText zipField;
    private EditText emailField;
    private View loadingView;
    private ImageView patchImage;
    private TextView descriptionView;
    private TextView titleView;

    /**
     * Fills five placeholders in the template with the field values, in order. For example, name
     * "A", address "1 Main", city "Reno", state "NV" and zip "89501" end with the line "Reno, NV
     * 89501". The email is not shown. The final Runnable does the submission, and it posts its
     * work with runOnUiThread so that view changes happen on the UI thread whichever thread runs
     * it.
     */
    public void showConfirmDialog() {
        String content = "Ship To:\n" +
                "\n" +
                "%s\n" +
                "%s\n" +
                "%s, %s %s";

        content = String.format(content, nameField.getText(), addressField.getText(), cityField.getText(),
                stateField.getText(), zipField.getText());

        AlertDialogView.show(getLayoutInflater(), this, "Confirm Details",
                content, getString(R.string.back),
                getString(R.string.okay), null, new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.VISIBLE);

                                // The fields are read only now, so the request carries whatever
                                // text they hold when the dialog is confirmed.
                                AddressUpdateRequest addr = new AddressUpdateRequest();
                                addr.setEmail(emailField.getText().toString());
                                addr.setShipToName(nameField.getText().toString());
                                addr.setAddress(addressField.getText().toString());
                                addr.setCity(cityField.getText().toString());
                                addr.setState(stateField.getText().toString());
                                addr.setZipCode(zipField.getText().toString());
                                // The shooter's serial number is taken from the ShooterSettings
                                // singleton, not from any field on this screen.
                                addr.setSerialNumber(ShooterSettings.getInstance().getSerialNumber());

                                // Both callbacks wrap their view work in runOnUiThread, so the
                                // loading view and the toasts are handled on the UI thread
                                // whichever thread calls the listener.
                                addr.submit(new AddressUpdateRequest.AddressUpdateListener() {
                                    @Override
                                    public void onError(final String message) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingView.setVisibility(View.GONE);
                                                Utilities.showToast(message);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // This call runs before the hop to the UI thread, on
                                        // whichever thread invokes onSuccess.
                                        ChallengeManager.markPatchReceived();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingView.setVisibility(View.GONE);
                                                Utilities.showToast("Your patch is on the way!");
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Checks the fields in screen order and stops at the first one that fails, moving focus to it
     * without any message. The dialog opens only when every check passes. Email needs at least 3
     * characters, and only for guests, which matches onCreate hiding the field for everyone else.
     * Each other field needs just one character, so a single space passes.
     */
    public void validateAndSubmit() {
        if (Account.current().isGuest() && emailField.getText().length() < 3) {
            emailField.requestFocus();
            return;
        }

        if (nameField.getText().length() < 1) {
            nameField.requestFocus();
            return;
        }

        if (addressField.getText().length() < 1) {
            addressField.requestFocus();
            return;
        }

        if (cityField.getText().length() < 1) {
            cityField.requestFocus();
            return;
        }

        if (stateField.getText().length() < 1) {
            stateField.requestFocus();
            return;
        }

        if (zipField.getText().length() < 1) {
            zipField.requestFocus();
            return;
        }

        showConfirmDialog();
    }

    @Override
    public void onClick(View view) {
        // Matches the click against the two stored button references; a click from any other view
        // does nothing.
        if (view == submitButton) {
            validateAndSubmit();
        } else if (view == cancelButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_patch_info);

        nameField = findViewById(R.id.text_name);
        addressField = findViewById(R.id.text_address);
        emailField = findViewById(R.id.text_email);
        cityField = findViewById(R.id.text_city);
        stateField = findViewById(R.id.text_state);
        zipField = findViewById(R.id.text_zip);
        submitButton = findViewById(R.id.submit_btn);
        cancelButton = findViewById(R.id.cancel_btn);
        loadingView = findViewById(R.id.loading_view);
        titleView = findViewById(R.id.title_view);
        descriptionView = findViewById(R.id.description_view);

        patchImage = findViewById(R.id.patch_image);

        /* Patch might kill memory */
        try {
            // If loading the drawable throws OutOfMemoryError, the image is made INVISIBLE, so it
            // keeps its layout space, and setup carries on.
            patchImage.setImageResource(ChallengeManager.getPatchId());
        } catch (OutOfMemoryError e) {
            patchImage.setVisibility(View.INVISIBLE);
        }

        descriptionView.setText(ChallengeManager.currentCourse().getPatchName());
        titleView.setText(getString(ChallengeManager.currentCourse().getTitleRes()));

        // Starts hidden; it is shown only from the confirm Runnable until a callback hides it
        // again.
        loadingView.setVisibility(View.GONE);

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Signed-in accounts never type an email, and validateAndSubmit checks the email only for
        // guests.
        if (!Account.current().isGuest()) {
            emailField.setVisibility(View.GONE);
        }
    }
}
