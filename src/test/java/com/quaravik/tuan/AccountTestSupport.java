/*
 * Shared photo steps for the account screens: picking from the album, and taking a camera photo
 * while the page is rebuilt. Each step opens a chooser dialog from the given view, after first
 * granting the permissions the path needs. Each returns only once the upload's dialog is no longer
 * showing.
 */
package com.quaravik.tuan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quaravik.tuan.dialog.LoadingDialog;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the account screens' tests. */
public abstract class AccountTestSupport extends ServerTestCase {

    /** Picks a picture file through the album and waits for its upload. */
    protected void pickPicture(Activity activity, int viewId) throws Exception {
        // Storage permission is granted up front, so the chooser proceeds without a permission
        // prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(viewId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_phone_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture is an empty temporary PNG file.
        Uri picture = Uri.fromFile(File.createTempFile("pick", ".png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Waits until the latest dialog, the upload's, has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Takes a photo for the view while the page is rebuilt behind the camera, as when the system reclaims it, and
     * returns the rebuilt page once its upload has finished.
     */
    protected <T extends Activity> T takePhotoAcrossRebuild(ActivityController<T> page, int viewId) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The camera path runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.get().findViewById(viewId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(page.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // recreate destroys and rebuilds the activity, so the result reaches a new instance that
        // must have kept what it needs across the rebuild.
        T rebuilt = page.recreate().get();
        // The camera result carries no data intent, so the rebuilt page must locate the photo on
        // its own.
        shadowOf(rebuilt).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // The wait requires a closed LoadingDialog, so the chooser dialog being closed is not
        // enough to end it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && !ShadowDialog.getLatestDialog().isShowing());
        return rebuilt;
    }

    /**
     * Taps the exit entry and confirms in the dialog that follows.
     */
    protected static void confirmExit(Activity activity) {
        activity.findViewById(R.id.exit_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm).performClick();
    }
}
