/*
 * Runs a photo-picking flow with camera, gallery and confirm screens, each a fragment swapped into
 * R.id.container. The chosen bitmap is stored in the static pendingBitmap, which the calling
 * activity reads after a RESULT_OK result. onRetake shows the camera and marks the start step, and
 * opening the gallery clears that mark. Back from the gallery or confirm screen returns to the
 * camera instead of leaving.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.fragments.CameraFragment;
import com.velrazo.croberts.mantis.fragments.ConfirmPhotoFragment;
import com.velrazo.croberts.mantis.fragments.PhotoGalleryFragment;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

/**
 * Take or pick a photo and confirm it
 */
public class SelectPhotoActivity extends MantisBaseActivity implements CameraFragment.CameraCallback,
        PhotoGalleryFragment.PhotoListener, ConfirmPhotoFragment.ConfirmPhotoListener {

    /**
     * Static so the bitmap reaches the calling activity after this one finishes; onPictureChosen
     * sets it and close clears it.
     */
    public static Bitmap pendingBitmap;
    private String TAG = "SelectPhotoActivity";
    /**
     * True while the camera is the current step and false once the gallery has been opened.
     */
    private boolean isStartStep = true;

    @Override
    public boolean canRetake() {
        return this.isStartStep;
    }

    @Override
    public void onSubmit() {
        // The result intent is empty because the bitmap travels through pendingBitmap.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public Bitmap getBitmap() {
        return pendingBitmap;
    }

    @Override
    public void onGalleryClick() {
        isStartStep = false;
        // If the gallery is already shown it is reused rather than replaced, and the listener is
        // attached either way.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(f != null && f instanceof PhotoGalleryFragment)) {
            f = new PhotoGalleryFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.container, f);
            t.commit();
        }

        ((PhotoGalleryFragment)f).setPhotoListener(this);

    }

    //when picture is taken, show a confirmation screen or submit if not necessary
    @Override
    public void onPictureChosen(Bitmap bm, boolean preview) {
        pendingBitmap = bm;

        // When no preview is wanted, the confirm step is skipped and the bitmap is returned at
        // once.
        if(!preview) {
            onSubmit();
            return;
        }

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(f != null && f instanceof ConfirmPhotoFragment)) {
            f = new ConfirmPhotoFragment();

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.container, f);
            t.commit();
        }
        ((ConfirmPhotoFragment)f).setListener(this);
    }

    @Override
    public void close() {
        // Drops the pending bitmap before going back, so leaving this way hands nothing to the
        // caller.
        pendingBitmap = null;
        onBackPressed();
    }

    @Override
    public void onRetake() {
        // Marks the start step again before the camera is shown.
        isStartStep = true;
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(f != null && f instanceof CameraFragment)) {
            f = new CameraFragment();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.container, f);
            t.commit();
        }

        ((CameraFragment)f).setCallback(this);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

        // The gallery and confirm screens lead back to the camera; only from the camera does back
        // leave the activity.
        if(f != null && (f instanceof PhotoGalleryFragment || f instanceof ConfirmPhotoFragment)) {
            onRetake();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        // The flow always starts on the camera step.
        onRetake();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 4 is handled as the camera permission: when it is granted, the camera fragment
            // is refreshed if it is the one shown.
            case 4: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (f != null && f instanceof CameraFragment) {
                        ((CameraFragment) f).refreshCamera();
                    }
                } else {
                    Logger.logDebug(TAG, "Camera was denied");
                }
                break;
            }
            // Code 5 is handled as file access: when it is granted, the gallery loads its photos;
            // when it is denied, the flow returns to the camera.
            case 5: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                    if(f != null && f instanceof PhotoGalleryFragment) {
                        ((PhotoGalleryFragment)f).loadPhotos();
                    }
                } else {
                    onRetake();
                    Logger.logDebug(TAG, "Files was denied");
                }
            }
        }
    }

}
