package com.quaravik.tuan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the account screens' tests. */
public abstract class AccountTestSupport extends ServerTestCase {

    /** Picks a picture file through the album and waits for its upload. */
    protected void pickPicture(Activity activity, int viewId) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(viewId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_phone_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.fromFile(File.createTempFile("pick", ".png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    protected static void confirmExit(Activity activity) {
        activity.findViewById(R.id.exit_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm).performClick();
    }
}
