package com.velrazo.croberts.mantis.activities.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.fragments.ConfirmPhotoFragment;
import com.velrazo.croberts.mantis.fragments.PhotoGalleryFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import server.BackendServer;

/** Settings -> profile: the account's fields and a new picture (camera or gallery), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManageProfileActivityTest {
    private BackendServer server;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
        // One back-facing camera at index 0, turned 90 degrees, gives the capture button a camera
        // to use.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void stopStandIn() {
        ShadowCamera.clearCameraInfo();
        BackendStandIn.stop(server);
    }

    private ManageProfileActivity openProfile() {
        ManageProfileActivity profile = Robolectric.buildActivity(ManageProfileActivity.class).setup().get();
        // The account fetch counts as done once the server has been quiet for 50 ms; idling then
        // lets its answer fill the fields.
        BackendStandIn.await("the account's fetch", () -> server.quietFor(50));
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    /** Taps "change picture" and opens the photo screen it starts for a result. */
    private static SelectPhotoActivity pickPhoto(ManageProfileActivity profile) {
        profile.findViewById(R.id.change_picture).performClick();
        // The tap starts the photo screen for a result; its intent is used to build that screen.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return select;
    }

    private static void returnPhoto(ManageProfileActivity profile, SelectPhotoActivity select) {
        // The photo screen must have finished with RESULT_OK.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // That result is delivered to the profile here, with no data intent.
        shadowOf(profile).receiveResult(new Intent(profile, SelectPhotoActivity.class), Activity.RESULT_OK, null);
    }

    @Test
    public void profileIsSavedAndACameraPictureIsUploadedAndShown() throws Exception {
        // Signing up makes frank the phone's account, which is why the profile opens with his
        // name.
        Account frank = BackendStandIn.signUp(server, "frank");
        ManageProfileActivity profile = openProfile();
        assertEquals("frank", ((EditText) profile.findViewById(R.id.input_username)).getText().toString());
        // With no picture yet, the remove button is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.remove_picture).getVisibility());

        ((EditText) profile.findViewById(R.id.input_username)).setText("frank_t");
        ((EditText) profile.findViewById(R.id.input_description)).setText("Sporting clays");
        ((RecyclerView) profile.findViewById(R.id.privacy_list)).getChildAt(1).performClick();

        SelectPhotoActivity select = pickPhoto(profile);
        select.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmPhotoFragment confirm = (ConfirmPhotoFragment) select.getSupportFragmentManager().findFragmentById(R.id.container);
        ImageView preview = confirm.getView().findViewById(R.id.picture);
        // The confirm screen previews the very bitmap object held in
        // SelectPhotoActivity.pendingBitmap.
        assertSame(SelectPhotoActivity.pendingBitmap, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        confirm.getView().findViewById(R.id.button_submit).performClick();
        returnPhoto(profile, select);
        // A picture is now set, so remove shows.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.remove_picture).getVisibility());

        profile.findViewById(R.id.button_save).performClick();
        // Save finishes the screen at once, while the upload goes on after it.
        assertTrue(profile.isFinishing());
        // The upload has ended when frank's URL is set and the server has been quiet for 50 ms.
        BackendStandIn.await("the picture's upload", () -> frank.getProfilePicUrl() != null && server.quietFor(50));
        // The account is read straight from the server, so the stored values are checked rather
        // than what the phone kept.
        JSONObject saved = BackendStandIn.post(server, "get-account", new JSONObject()
                .put("user_pk", frank.getUserPk()).put("user_secret_key", frank.getUserSecretKey()));
        assertEquals("frank_t", saved.getString("username"));
        assertEquals("Sporting clays", saved.getString("description"));
        assertEquals("private", saved.getString("privacy"));
        assertEquals(frank.getProfilePicUrl(), saved.getString("profile_picture"));
        assertTrue(frank.getProfilePicUrl().startsWith(server.url() + "media/"));

        // A fresh profile screen loads the picture from the server in the background, so the check
        // waits for a bitmap to be shown.
        ImageView shown = openProfile().findViewById(R.id.profile_picture);
        BackendStandIn.await("the picture from the server", () -> shown.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void galleryPictureIsUploadedAndATakenNameIsRefused() throws Exception {
        // gina is signed up first so her name is taken; hal, signed up last, is the phone's
        // account, the one whose upload is checked at the end.
        BackendStandIn.signUp(server, "gina");
        Account hal = BackendStandIn.signUp(server, "hal");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "range.png");
        // A real 64x48 PNG on disk, so the chosen photo can be loaded.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
        rows.addRow(new Object[]{"Camera", photo.getPath()});
        // A second row whose file is never written.
        rows.addRow(new Object[]{"Camera", new File(photo.getParent(), "other.png").getPath()});
        // Stands in for the media store, answering every query with the same two rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues v) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // Reading storage is granted so the gallery may run its query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ManageProfileActivity profile = openProfile();
        SelectPhotoActivity select = pickPhoto(profile);
        select.findViewById(R.id.button_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoGalleryFragment gallery = (PhotoGalleryFragment) select.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView grid = gallery.getView().findViewById(R.id.gridview);
        // Both rows of the cursor appear in the grid.
        assertEquals(2, grid.getAdapter().getItemCount());
        gallery.getView().findViewById(R.id.button_submit).performClick();  // nothing chosen yet
        assertFalse(select.isFinishing());
        grid.getChildAt(1).performClick();
        // Row 1 is tapped, then row 0.
        grid.getChildAt(0).performClick();
        gallery.getView().findViewById(R.id.button_submit).performClick();
        // Submitting finishes the screen only after the choice is handled, so the wait polls
        // isFinishing.
        BackendStandIn.await("the chosen photo", select::isFinishing);
        returnPhoto(profile, select);

        ((EditText) profile.findViewById(R.id.input_username)).setText("gina");
        profile.findViewById(R.id.button_save).performClick();
        // Taking gina's name is refused with a toast.
        BackendStandIn.await("the refusal", () -> ShadowToast.showedToast("username already taken"));
        BackendStandIn.await("the picture's upload", () -> hal.getProfilePicUrl() != null);
        // The picture is still uploaded despite the refusal, and the upload request names hal.
        assertEquals(String.valueOf(hal.getUserPk()), server.received("update-profile-pic").get(0).getString("user_pk"));
    }
}
