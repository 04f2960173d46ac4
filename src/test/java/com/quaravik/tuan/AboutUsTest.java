/*
 * Drives the about screen against the test server from ServerTestCase, checking the version line,
 * the dial confirmation and the privacy link.
 */
package com.quaravik.tuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.quaravik.tuan.activity.AboutUsActivity;
import com.quaravik.tuan.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About us. */
public class AboutUsTest extends ServerTestCase {

    @Test
    public void showsVersionDialsServiceAndOpensPrivacy() throws Exception {
        // The service number arrives as an intent extra, and the dial dialog shows that same
        // value.
        Intent intent = new Intent(app, AboutUsActivity.class).putExtra("service", "400-800-1234");
        AboutUsActivity about = start(AboutUsActivity.class, intent);
        assertEquals("示例商城 1.0.2", text(about.findViewById(R.id.tv00)));

        about.findViewById(R.id.view0).performClick();
        AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定拨打客服电话：400-800-1234？", shadowOf(dial).getMessage().toString());
        dial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that any work queued by the button click runs before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        // The dial URI drops the dashes from the number that the dialog shows.
        assertEquals("tel:4008001234", dialer.getDataString());

        about.findViewById(R.id.tv03).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy page URL is built on the test server's base URL and is opened in
        // WebViewActivity.
        assertEquals(server.url() + "app/h5/privacypolicy.html", privacy.getStringExtra("url"));
    }
}
