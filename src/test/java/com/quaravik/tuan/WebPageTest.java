/*
 * Tests WebViewActivity: it loads the given URL, sets the token as a cookie, and uses its back
 * controls. The left button and onBackPressed step back through the page history first and close
 * the screen only when no history is left.
 */
package com.quaravik.tuan;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quaravik.tuan.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages (WebViewActivity). */
public class WebPageTest extends ServerTestCase {

    @Test
    public void loadsThePageWithTheTokenAndBackWalksHistory() throws Exception {
        String url = server.url() + "app/index.html#/mine";
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", url).putExtra("token", "seed-token-dealer");
        WebViewActivity page = start(WebViewActivity.class, intent);
        // The X5 WebView is unwrapped to its Android view so the Robolectric shadow can read loads
        // and history.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.webView)).getView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals("token=seed-token-dealer", CookieManager.getInstance().getCookie(url));

        // A link followed inside the page, then back twice: first to the page, then out of the screen.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(server.url() + "app/index.html#/orders");
        page.findViewById(R.id.left).performClick();
        assertEquals(url, web.getUrl());
        assertFalse(page.isFinishing());
        // With one entry left, back closes the screen.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
