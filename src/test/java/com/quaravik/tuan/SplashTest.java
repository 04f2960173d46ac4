package com.quaravik.tuan;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.activity.LanuchActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.WebViewActivity;
import com.quaravik.tuan.okhttputil.OKHttpUtils;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash routing and the goods deep link (LanuchActivity). */
public class SplashTest extends ServerTestCase {

    /** Starts the splash, runs it to the ad request and waits, clock held still, until its ad shows. */
    private LanuchActivity adShown() throws Exception {
        LanuchActivity splash = start(LanuchActivity.class, null);
        // 555 ms is the point at which the splash asks for its ad.
        clock(555);
        final View image = splash.findViewById(R.id.imageView);
        long end = System.currentTimeMillis() + 10000;
        // The ad image becomes visible only after the ad request answers on a worker thread. The
        // loop therefore idles the main looper until then, failing after ten seconds of real time.
        while (image.getVisibility() != View.VISIBLE) {
            assertTrue("no ad shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return splash;
    }

    private String skipText(LanuchActivity splash) {
        return text(splash.findViewById(R.id.text));
    }

    private Intent started(Class<?> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Fails if nothing was started, since next is then null.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void adCountsDownAndATapOpensFirstPageWithItsLink() throws Exception {
        signInDealer();
        LanuchActivity splash = adShown();
        // The countdown starts at 5 and drops by one per second of test clock.
        assertEquals("跳过(5)", skipText(splash));
        clock(1000);
        assertEquals("跳过(4)", skipText(splash));
        // While the ad counts down, no screen has been started yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        splash.findViewById(R.id.imageView).performClick();
        Intent next = started(FirstPageActivity.class);
        // A tap on the ad passes its link on as h5_url.
        assertEquals(server.url() + "app/index.html#/activity?id=1", next.getStringExtra("h5_url"));
        assertTrue(splash.isFinishing());
        // Signed in and online, the splash registers the push channel, which the server stores as
        // "umeng".
        assertEquals("umeng", user(DEALER).getString("push"));
    }

    @Test
    public void skipAndCountdownRouteOnceWithoutTheLink() throws Exception {
        signInDealer();
        adShown().findViewById(R.id.text).performClick();
        assertNull(started(FirstPageActivity.class).getStringExtra("h5_url"));
        // After a skip, ten more seconds start nothing, so the countdown no longer routes.
        clock(10000);
        assertNull(shadowOf(app).getNextStartedActivity());

        LanuchActivity splash = adShown();
        // Four ticks bring 5 down to 1, and the fifth second routes.
        for (int tick = 0; tick < 4; tick++) {
            clock(1000);
        }
        assertEquals("跳过(1)", skipText(splash));
        assertNull(shadowOf(app).getNextStartedActivity());
        clock(1000);
        assertNull(started(FirstPageActivity.class).getStringExtra("h5_url"));
        clock(10000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutTokenEveryWayLeadsToLogin() throws Exception {
        // Without a token, even the ad tap goes to login and drops the link.
        adShown().findViewById(R.id.imageView).performClick();
        assertNull(started(LoginActivity.class).getStringExtra("h5_url"));

        // Offline: no request, routing at the ad request's time.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, no ad request is made and routing happens at the 555 ms mark.
        shadowOf(manager).setActiveNetworkInfo(null);
        start(LanuchActivity.class, null);
        clock(555);
        started(LoginActivity.class);
        signInDealer();
        start(LanuchActivity.class, null);
        clock(555);
        started(FirstPageActivity.class);
        // Offline, the push registration never reaches the server.
        assertFalse(user(DEALER).has("push"));
    }

    @Test
    public void noAdOrNoServerStillRoutesOnce() throws Exception {
        signInDealer();
        // Without start_ad the server has no ad to offer.
        server.state().remove("start_ad");
        LanuchActivity splash = start(LanuchActivity.class, null);
        clock(555);
        // Polls up to about five seconds for the push registration as a sign that the requests
        // have been answered.
        for (int i = 0; i < 500 && !user(DEALER).has("push"); i++) {
            Thread.sleep(10);
        }
        settle(200);
        // With no ad, the splash waits instead of routing at once.
        assertFalse(splash.isFinishing());
        // The five-second fallback routes without a link, and the skip text stays hidden.
        clock(5000);
        assertNull(started(FirstPageActivity.class).getStringExtra("h5_url"));
        assertEquals(View.GONE, splash.findViewById(R.id.text).getVisibility());
        clock(10000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A refused connection fails the ad request: routing follows its answer, before the 5 s fallback.
        app.getSharedPreferences(OKHttpUtils.SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(OKHttpUtils.SERVER_KEY, "http://127.0.0.1:1/").commit();
        splash = start(LanuchActivity.class, null);
        clock(555);
        for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        started(FirstPageActivity.class);
    }

    @Test
    public void goodsLinkOpensItsPageWithTheToken() throws Exception {
        signInDealer();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("quaravik://type=goods&value=12"));
        start(LanuchActivity.class, link);
        // A deep link routes after 111 ms, without the ad step.
        clock(111);
        Intent page = started(WebViewActivity.class);
        // The goods page URL carries the id from the link, type 0 and the dealer's token. The
        // token is also passed as its own extra.
        assertEquals(server.url() + "app/index.html#/goodsdetail?id=12&type=0&token=seed-token-dealer",
                page.getStringExtra("url"));
        assertEquals("seed-token-dealer", page.getStringExtra("token"));
    }
}
