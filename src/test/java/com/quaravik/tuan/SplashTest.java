package com.quaravik.tuan;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.activity.LanuchActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.WebViewActivity;
import com.quaravik.tuan.okhttputil.OKHttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 splash routing and J2 goods deep link (LanuchActivity). */
public class SplashTest extends ServerTestCase {

    private static final String DEALER = "13800000001";

    private void signInDealer() {
        signIn("seed-token-dealer", "dealer", DEALER);
    }

    /** Moves the main looper's clock on, running the splash's timers. */
    private static void clock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the splash, runs it to the ad request and waits, clock held still, until its ad shows. */
    private LanuchActivity adShown() throws Exception {
        LanuchActivity splash = Robolectric.buildActivity(LanuchActivity.class).setup().get();
        clock(555);
        final View image = splash.findViewById(R.id.imageView);
        long end = System.currentTimeMillis() + 10000;
        while (image.getVisibility() != View.VISIBLE) {
            assertTrue("no ad shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return splash;
    }

    private String skipText(LanuchActivity splash) {
        return ((TextView) splash.findViewById(R.id.text)).getText().toString();
    }

    private Intent started(Class<?> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private JSONObject dealer() throws Exception {
        for (int i = 0; ; i++) {
            JSONObject user = server.state().getJSONArray("users").getJSONObject(i);
            if (DEALER.equals(user.optString("account"))) {
                return user;
            }
        }
    }

    @Test
    public void adCountsDownAndATapOpensFirstPageWithItsLink() throws Exception {
        signInDealer();
        LanuchActivity splash = adShown();
        assertEquals("跳过(5)", skipText(splash));
        clock(1000);
        assertEquals("跳过(4)", skipText(splash));
        assertNull(shadowOf(app).getNextStartedActivity());

        splash.findViewById(R.id.imageView).performClick();
        Intent next = started(FirstPageActivity.class);
        assertEquals(server.url() + "app/index.html#/activity?id=1", next.getStringExtra("h5_url"));
        assertTrue(splash.isFinishing());
        assertEquals("umeng", dealer().getString("push"));
    }

    @Test
    public void skipAndCountdownRouteOnceWithoutTheLink() throws Exception {
        signInDealer();
        adShown().findViewById(R.id.text).performClick();
        assertNull(started(FirstPageActivity.class).getStringExtra("h5_url"));
        clock(10000);
        assertNull(shadowOf(app).getNextStartedActivity());

        LanuchActivity splash = adShown();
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
        adShown().findViewById(R.id.imageView).performClick();
        assertNull(started(LoginActivity.class).getStringExtra("h5_url"));

        // Offline: no request, routing at the ad request's time.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LanuchActivity.class).setup();
        clock(555);
        started(LoginActivity.class);
        signInDealer();
        Robolectric.buildActivity(LanuchActivity.class).setup();
        clock(555);
        started(FirstPageActivity.class);
        assertFalse(dealer().has("push"));
    }

    @Test
    public void noAdOrNoServerStillRoutesOnce() throws Exception {
        signInDealer();
        server.state().remove("start_ad");
        LanuchActivity splash = Robolectric.buildActivity(LanuchActivity.class).setup().get();
        clock(555);
        for (int i = 0; i < 500 && !dealer().has("push"); i++) {
            Thread.sleep(10);
        }
        settle(200);
        assertFalse(splash.isFinishing());
        clock(5000);
        assertNull(started(FirstPageActivity.class).getStringExtra("h5_url"));
        assertEquals(View.GONE, splash.findViewById(R.id.text).getVisibility());
        clock(10000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A refused connection fails the ad request: routing follows its answer, before the 5 s fallback.
        app.getSharedPreferences(OKHttpUtils.SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(OKHttpUtils.SERVER_KEY, "http://127.0.0.1:1/").commit();
        splash = Robolectric.buildActivity(LanuchActivity.class).setup().get();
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
        Robolectric.buildActivity(LanuchActivity.class, link).setup();
        clock(111);
        Intent page = started(WebViewActivity.class);
        assertEquals(server.url() + "app/index.html#/goodsdetail?id=12&type=0&token=seed-token-dealer",
                page.getStringExtra("url"));
        assertEquals("seed-token-dealer", page.getStringExtra("token"));
    }
}
