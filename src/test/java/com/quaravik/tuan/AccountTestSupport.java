package com.quaravik.tuan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the account screens' tests. */
public abstract class AccountTestSupport extends ServerTestCase {

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void waitText(View root, int id, String expected) throws Exception {
        waitFor(() -> expected.equals(text(root, id)));
    }

    /** Clicks and waits for the next toast, which must read expected. */
    protected static void clickForToast(View view, String expected) throws Exception {
        int before = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    protected Intent next(Class<?> type) throws Exception {
        Intent intent = nextActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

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

    /** Taps these rows of the address picker (-1 skips a column) and confirms. */
    protected static void pickAddress(int... rows) {
        Dialog picker = ShadowDialog.getLatestDialog();
        int[] lists = {R.id.lv_province, R.id.lv_city, R.id.lv_area};
        for (int i = 0; i < 3; i++) {
            if (rows[i] >= 0) {
                ((ListView) picker.findViewById(lists[i])).performItemClick(null, rows[i], rows[i]);
            }
        }
        picker.findViewById(R.id.tv_sure).performClick();
    }

    /** Fields the server holds for seed user 0 (dealer) or 1 (factory). */
    protected String held(int user, String... keys) throws Exception {
        synchronized (server) {
            StringBuilder out = new StringBuilder();
            for (String key : keys) {
                out.append(out.length() > 0 ? " " : "").append(server.state().getJSONArray("users").getJSONObject(user).opt(key));
            }
            return out.toString();
        }
    }
}
