/*
 * Lets a non-guest account edit its username, description, privacy and profile picture, then sends
 * the edits to the account. onCreate builds the two-option privacy picker and wires the buttons.
 * It then fills the form from Account.current() and refetches the account, filling the form again
 * when the fetch succeeds. A new picture is picked in SelectPhotoActivity, which hands the bitmap
 * back through its static pendingBitmap field; onActivityResult takes it and clears that field.
 * Saving copies the form into the account, starts the picture upload if a photo was chosen, then
 * starts the account update with the removal flag, and closes the screen without waiting for
 * either.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class ManageProfileActivity extends MantisBaseActivity {

    //data
    private String TAG = "ManageProfileActivity";
    /**
     * Index 0 stands for public and index 1 for private; loadProfile and onSelected keep its
     * selection in step with the privacy string.
     */
    private OptionAdapter privacyAdapter = new OptionAdapter();
    /**
     * Set by the remove button and reset to false when a new photo comes back; saveProfile passes
     * it to updateAccount.
     */
    private boolean pictureRemoved = false;
    /**
     * Only set after SelectPhotoActivity returns RESULT_OK; saveProfile uploads a picture only
     * when this is non-null.
     */
    private Bitmap selectedBitmap;
    /**
     * Every path that assigns this uses either "public" or "private".
     */
    private String privacy = "public";

    //views
    private EditText usernameInput;
    private EditText descriptionInput;
    private ImageView profilePicture;
    private TextView removePictureButton;

    //saving profile to profile settings
    private void saveProfile() {
        // The form values are copied into the current account before either update call is
        // started.
        Account user = Account.current();
        user.setUsername(usernameInput.getText().toString());
        user.setDescription(descriptionInput.getText().toString());
        user.setPrivacy(privacy);
        if(selectedBitmap != null) {
            // The upload and the account update are started one after the other without waiting,
            // so the order in which their callbacks arrive is not fixed here.
            user.updateProfilePic(selectedBitmap, new Account.SyncCallback() {
                @Override
                public void onSuccess() {
                    Logger.logDebug(TAG, "Picture uploaded!");
                }

                @Override
                public void onError(String message) {
                    Logger.logDebug(TAG, "Error: " + message);
                    // The toast is posted through runOnUiThread because the callback is not
                    // assumed to run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showToast(message);
                        }
                    });
                }});
        }
        // The removal flag goes along with the update so the account knows whether the current
        // picture was cleared.
        user.updateAccount(pictureRemoved, new Account.SyncCallback() {
            @Override
            public void onSuccess() {
                Logger.logDebug(TAG, "Account saved!");
            }

            @Override
            public void onError(String message) {
                Logger.logDebug(TAG, "Error: " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.showToast(message);
                    }
                });
            }
        });
    }


    //loading up profile for editing
    private void loadProfile() {
        // Runs once with cached values and again after fetchAccount succeeds, so the second run
        // overwrites any text typed in the meantime.
        Account user = Account.current();
        usernameInput.setText(user.getUsername());
        descriptionInput.setText(user.getDescription());
        // With no picture URL there is nothing to remove, so the remove button is hidden and the
        // placeholder logo is shown.
        if(user.getProfilePicUrl() == null) {
            removePictureButton.setVisibility(View.GONE);
            profilePicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo_small));
        } else {
            removePictureButton.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(user.getProfilePicUrl(), profilePicture);
        }
        // Sets the selection to match the account's privacy setting.
        if("private".equals(user.getPrivacy())) {
            privacyAdapter.setSelected(1);
            privacy = "private";
        } else {
            // Any privacy value other than "private", null included, falls back to public at index
            // 0.
            privacyAdapter.setSelected(0);
            privacy = "public";
        }
        privacyAdapter.refresh();
    }

    //display alert dialog with title and message
    private void showDialog(String title, String message) {
        // Returns early once the activity is finishing, so no dialog is attached to a window that
        // is going away.
        if(isFinishing()) return;
        AlertDialogView.show(getLayoutInflater(), this, title, message, null,
                getString(R.string.done), null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 23426 is the request code the change-picture button starts SelectPhotoActivity with.
        if (requestCode == 23426) {
            if(resultCode == Activity.RESULT_OK) {
                pictureRemoved = false;
                removePictureButton.setVisibility(View.VISIBLE);
                // SelectPhotoActivity leaves the chosen bitmap in its static field before
                // finishing; the result intent carries nothing.
                selectedBitmap = SelectPhotoActivity.pendingBitmap;
                profilePicture.setImageBitmap(selectedBitmap);
            }
            // Cleared for every result with this code, whether OK or not, so a stale bitmap is not
            // held in the static field or picked up on a later visit.
            SelectPhotoActivity.pendingBitmap = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //create page and setup item callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_profile);
        Account user = Account.current();

        //make sure user isn't guest
        if(user.isGuest()) {
            // Guests cannot edit a profile, so the screen closes before any view is set up, and
            // the return stops the rest of setup.
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        privacyAdapter.setCount(2);
        privacyAdapter.setViewType(4);
        // Here getPrivacy() must not be null; any value other than "public" selects index 1.
        boolean generalPrivacy = user.getPrivacy().equals("public");
        privacyAdapter.setSelected(generalPrivacy ? 0 : 1);
        privacyAdapter.setProvider(new OptionAdapter.OptionProvider() {
            @Override
            public String getTitle(int index) {
                if(index == 0) {
                    return getString(R.string.PUBLIC);
                } else {
                    return getString(R.string.PRIVATE);
                }
            }

            @Override
            public Drawable getIcon(int index) {
                return null;
            }

            @Override
            public Context getContext() {
                return ManageProfileActivity.this;
            }

            @Override
            public void onSelected(int index) {
                // A tap updates both the adapter selection and the privacy string, then shows the
                // matching help text in a dialog.
                privacyAdapter.setSelected(index);
                if(index == 0) {
                    privacy = "public";
                    showDialog("", getString(R.string.public_help));
                } else {
                    privacy = "private";
                    showDialog("", getString(R.string.private_help));
                }
            }
        });

        // These lookups must happen before loadProfile runs below, since it writes into these
        // views.
        removePictureButton = (TextView) findViewById(R.id.remove_picture);
        usernameInput = (EditText) findViewById(R.id.input_username);
        descriptionInput = (EditText) findViewById(R.id.input_description);
        profilePicture = (ImageView) findViewById(R.id.profile_picture);

        //privacy option selector
        RecyclerView privacyPickerView = (RecyclerView) findViewById(R.id.privacy_list);
        // Two columns put the public and private options side by side in one row.
        privacyPickerView.setLayoutManager(new GridLayoutManager(this, 2));
        privacyPickerView.setAdapter(privacyAdapter);

        //remove photo button click
        removePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only marks the removal and shows the placeholder; the account is not changed
                // until save.
                pictureRemoved = true;
                removePictureButton.setVisibility(View.GONE);
                profilePicture.setImageDrawable(ContextCompat.getDrawable(ManageProfileActivity.this, R.drawable.logo_small));
            }
        });

        //select photo button click
        findViewById(R.id.change_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(ManageProfileActivity.this, SelectPhotoActivity.class);
                // Uses the same request code that onActivityResult checks for.
                startActivityForResult(in, 23426);
            }
        });

        //save button click
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen finishes right after the saves are started, so their results come
                // back only through the log and toast in saveProfile's callbacks.
                saveProfile();
                finish();
            }
        });

        //load up profile w/ any synced info
        loadProfile();
        // On a successful fetch the form is reloaded on the UI thread; on an error only a log line
        // is written and the cached values stay in the form.
        user.fetchAccount(new Account.SyncCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadProfile();
                    }
                });
            }

            @Override
            public void onError(String message) {
                Logger.logDebug(TAG, "Error: " + message);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
