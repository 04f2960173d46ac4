/*
 * Tests the version check and update. The checks are the version rules applied when
 * FirstPageActivity opens, the APK download with its storage permission, and the account page's
 * manual check. serverVersion() writes latest, stable and required version codes into the server
 * state before a page is started. start() signs in and waits until the version answer has come in,
 * and updateDialog() then finds the update dialog if it is showing. The version rules are tested
 * against CURRENT, the installed code.
 */
package com.quaravik.tuan;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.dialog.UpdateProDialog;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.SPManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Version check and update: FirstPageActivity's version rules, the download, the account page's check. */
public class VersionTest extends ServerTestCase {

    /** The manifest's versionCode, the installed version. */
    private static final int CURRENT = 20200116;

    /**
     * Signs in with the given token and a fixed name and phone, then opens the first page.
     */
    private FirstPageActivity start(String token) throws Exception {
        signIn(token, "王经销", "13800000001");
        final FirstPageActivity activity = start(FirstPageActivity.class, null);
        // The ads are asked for after the version, so once their dialog shows the version has answered too.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.mAdvertiseDialog != null;
            }
        });
        // A short settle lets the dialog from the version answer finish showing.
        settle(200);
        return activity;
    }

    private void serverVersion(int lastest, int stable, int require) throws Exception {
        server.state().getJSONObject("version").put("version_lastest", lastest)
                .put("version_stable", stable).put("version_require", require);
    }

    /**
     * Returns the first showing UpdateProDialog, or null when none is showing.
     */
    private static UpdateProDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateProDialog && dialog.isShowing()) {
                return (UpdateProDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void newerStableVersionDownloadsAndAsksToInstall() throws Exception {
        // With the permission already granted, the download starts as soon as OK is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("seed-token-dealer");
        UpdateProDialog dialog = updateDialog();
        assertNotNull(dialog);
        assertEquals("发现新版本 V1.0.3", text(dialog.findViewById(R.id.tv_version)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());

        dialog.getBtn_ok().performClick();
        // The finished download opens an install view for an Android package.
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getFilesDir(), "update.apk");
        // The served file is fetched directly, and its bytes must equal the saved update.apk.
        byte[] served = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.url() + "files/app-1.0.3.apk").build()).execute().body().bytes();
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stableVersionDecidesTheDialogAndRequireForcesIt() throws Exception {
        // With latest and stable equal to the installed code, no dialog shows and the new-version
        // flag stays false.
        serverVersion(CURRENT, CURRENT, 0);
        start("seed-token-dealer");
        assertNull(updateDialog());
        assertFalse(AppUtils.newVersion);

        // A newer latest version that is not yet stable only marks the account page.
        serverVersion(CURRENT + 1, CURRENT, 0);
        start("seed-token-dealer");
        assertNull(updateDialog());
        assertTrue(AppUtils.newVersion);

        // Here the required version equals the installed code, and the dialog becomes forced, with
        // no cancel button and no cancelling.
        serverVersion(CURRENT + 1, CURRENT + 1, CURRENT);
        start("seed-token-dealer");
        UpdateProDialog forced = updateDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void failedDownloadKeepsTheDialogForARetry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The version now names a file the server does not have, so the download fails.
        server.state().getJSONObject("version").put("file", "gone.apk");
        start("seed-token-dealer");
        final UpdateProDialog dialog = updateDialog();
        final Button ok = dialog.getBtn_ok();
        ok.performClick();
        // OK is re-enabled only after the failure is handled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ok.isEnabled();
            }
        });
        assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("立即更新", text(ok));
        assertTrue(dialog.isShowing());
        // No install view is started after a failed download.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadWaitsForTheStoragePermission() throws Exception {
        FirstPageActivity activity = start("seed-token-dealer");
        updateDialog().getBtn_ok().performClick();
        // Without the permission, OK asks for it with request code 123 and does not download.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextActivity().getAction());
        assertFalse(new File(app.getFilesDir(), "update.apk").exists());

        // Granting through the result callback resumes the download, which ends in the install
        // view.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
    }

    @Test
    public void accountPageChecksTheLatestVersion() throws Exception {
        serverVersion(CURRENT + 1, CURRENT, 0);
        // User type "1" with the factory token opens the page whose last fragment holds
        // updateText.
        SPManager.getInstance(app).setUserType("1");
        FirstPageActivity activity = start("seed-token-factory");
        // Only latest is newer, so no dialog opens on start.
        assertNull(updateDialog());
        View updateText = activity.getLastFragment().getView().findViewById(R.id.updateText);

        updateText.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateDialog() != null;
            }
        });
        // From the account page the dialog can be cancelled, since nothing is required.
        assertTrue(shadowOf(updateDialog()).isCancelable());

        updateDialog().dismiss();
        // With the server back at the installed code, a second check shows a toast instead of a
        // dialog.
        serverVersion(CURRENT, CURRENT, 0);
        updateText.performClick();
        waitToast("当前已经是最新版本");
        assertNull(updateDialog());
    }
}
