package com.quaravik.tuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the account screens' tests. */
public abstract class AccountTestSupport extends ServerTestCase {

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the view shows the text. */
    protected static void waitText(final View root, final int id, final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(root, id));
            }
        });
    }

    /** Clicks and waits for the next toast, which must read expected. */
    protected static void clickForToast(View view, String expected) throws Exception {
        final int before = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the activity finishes. */
    protected static void waitFinish(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Waits until the running call's loading dialog is gone. */
    protected static void waitCallDone() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Opens the next screen's intent, checking its class. */
    protected Intent next(Class<?> type) throws Exception {
        Intent intent = nextActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the picture view, chooses the album and answers with a new picture file. */
    protected void pickPicture(Activity activity, int viewId) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(viewId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_phone_photo).performClick();
        File picture = File.createTempFile("pick", ".png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Taps the exit button and confirms in the dialog. */
    protected static void confirmExit(Activity activity) {
        activity.findViewById(R.id.exit_account).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    /** A seed user's live record on the server. */
    protected JSONObject user(int index) throws Exception {
        return server.state().getJSONArray("users").getJSONObject(index);
    }
}
