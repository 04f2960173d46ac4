/*
 * Checks where a tap on a push notification leads, through two entry points: the click handler
 * that the application's set-up gives to PushAgent, and PushTestActivity, which reads a JSON body
 * from its intent. Click-handler tests first call clickHandler, which points the shadowed pid at a
 * helper process whose command line reads as the package name and then runs onCreate by hand. Each
 * tap is read back as the next started activity, through newTask or pushTest, so one tap uses up
 * one started intent. The helper process is ended after each test.
 */
package com.quaravik.tuan;

import android.content.Intent;

import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.activity.LanuchActivity;
import com.quaravik.tuan.activity.MyOrdersActivity;
import com.quaravik.tuan.activity.OrderDetailsActivity;
import com.quaravik.tuan.activity.PushTestActivity;
import com.quaravik.tuan.activity.WebViewActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push click routing: BTApplication's click handler and PushTestActivity. */
public class PushRoutingTest extends ServerTestCase {

    /**
     * The helper process started by clickHandler; it stays null in tests that never call it, so
     * the teardown checks for null.
     */
    private Process named;

    /**
     * Ends the helper after each test; cat would otherwise wait on its open stdin for as long as
     * the JVM runs.
     */
    @After
    public void endNamedProcess() {
        if (named != null) {
            named.destroy();
        }
    }

    /** Runs BTApplication's set-up as the app's main process, so it hands its click handler to PushAgent. */
    private UmengNotificationClickHandler clickHandler() throws Exception {
        // exec -a replaces bash with cat under the name "com.quaravik.tuan", so this pid's /proc
        // cmdline starts with the package name while cat blocks reading stdin and keeps the pid
        // alive.
        named = new ProcessBuilder("bash", "-c", "exec -a com.quaravik.tuan cat").start();
        String cmdline = "/proc/" + named.pid() + "/cmdline";
        // The new name appears only once bash has exec'd, so this polls every 10 ms, up to 200
        // times (about 2 s); if the name never appears, the loop ends silently and onCreate still
        // runs.
        for (int i = 0; i < 200 && !new String(Files.readAllBytes(Paths.get(cmdline))).startsWith("com."); i++) {
            Thread.sleep(10);
        }
        // Process.myPid() now returns the helper's pid, whose command line reads as the package
        // name.
        ShadowProcess.setPid((int) named.pid());
        // onCreate is called by hand, and only after the pid is set, since it is this call that
        // registers the handler read on the next line.
        app.onCreate();
        return PushAgent.getInstance(app).getNotificationClickHandler();
    }

    /** A message whose extra holds the given pairs (key, value, ...). */
    private static UMessage msg(String... pairs) {
        UMessage msg = new UMessage();
        msg.extra = new HashMap<>();
        // Pairs are read two at a time, key then value, so an odd count throws on the last key; a
        // null value is stored as is, and no pairs still gives an empty, non-null extra, unlike
        // new UMessage().
        for (int i = 0; i < pairs.length; i += 2) {
            msg.extra.put(pairs[i], pairs[i + 1]);
        }
        return msg;
    }

    /** The screen a click opened, in a new task. */
    private Intent newTask(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call checks the latest tap
        // only; if nothing was started, it returns null and getComponent() fails the test.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The taps start screens from the application context, not from an activity, and Android
        // needs NEW_TASK for that.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return next;
    }

    @Test
    public void clicksOpenTheirPages() throws Exception {
        UmengNotificationClickHandler handler = clickHandler();
        handler.openUrl(app, msg("key", "go_url", "value", "http://127.0.0.1/app/index.html#/news"));
        assertEquals("http://127.0.0.1/app/index.html#/news", newTask(FirstPageActivity.class).getStringExtra("h5_url"));

        handler.openActivity(app, msg("key", "open_activity", "value", "order_detail",
                "extension", "{\"orderid\":\"123\",\"type\":2}"));
        Intent details = newTask(FirstPageActivity.class);
        assertEquals(3, details.getIntExtra("pageIndex", -1));
        assertEquals("123", details.getStringExtra("orderId"));
        assertEquals(2, details.getIntExtra("type", -1));

        // coupon goes through dealWithCustomAction and order through launchApp, so each entry
        // point is expected to route by the extra's key and value and not by which method was
        // called.
        handler.dealWithCustomAction(app, msg("key", "open_activity", "value", "coupon"));
        assertEquals(2, newTask(FirstPageActivity.class).getIntExtra("pageIndex", -1));
        handler.launchApp(app, msg("key", "open_activity", "value", "order"));
        assertEquals(1, newTask(FirstPageActivity.class).getIntExtra("pageIndex", -1));
    }

    @Test
    public void incompleteOrUnknownClicksLaunchTheApp() throws Exception {
        UmengNotificationClickHandler handler = clickHandler();
        // Cases in order: no extra at all, an empty extra, no key, no value, an empty value, the
        // open_url key, and an unknown value; each must open the launch screen without a
        // pageIndex.
        UMessage[] fallBacks = {new UMessage(), msg(), msg("value", "order"), msg("key", "open_activity"),
                msg("key", "open_activity", "value", ""), msg("key", "open_url", "value", "order"),
                msg("key", "open_activity", "value", "cart")};
        for (UMessage msg : fallBacks) {
            handler.openActivity(app, msg);
            assertFalse(newTask(LanuchActivity.class).hasExtra("pageIndex"));
        }
    }

    @Test
    public void orderDetailWithoutOrderIdOpensTheOrderList() throws Exception {
        UmengNotificationClickHandler handler = clickHandler();
        // The extension has no orderid, cannot be parsed, or is null; each case falls back to the
        // order list, pageIndex 1, with no orderId.
        String[] extensions = {"{\"type\":2}", "not json", null};
        for (String extension : extensions) {
            handler.openActivity(app, msg("key", "open_activity", "value", "order_detail", "extension", extension));
            Intent orders = newTask(FirstPageActivity.class);
            assertEquals(1, orders.getIntExtra("pageIndex", -1));
            assertNull(orders.getStringExtra("orderId"));
        }
    }

    /**
     * A null body leaves the extra out entirely. Only create() runs, so the screen must already be
     * finishing after onCreate; the returned intent is null if nothing was started.
     */
    private Intent pushTest(String body) {
        Intent click = new Intent(app, PushTestActivity.class);
        if (body != null) {
            click.putExtra("body", body);
        }
        assertTrue(Robolectric.buildActivity(PushTestActivity.class, click).create().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushTestActivityOpensTheMessagesPage() throws Exception {
        // The dealer's token is stored so the screen can add it to pages on the test server.
        signInDealer();
        String own = server.url() + "app/index.html#/news";
        Intent page = pushTest("{\"extra\":{\"key\":\"go_url\",\"value\":\"" + own + "\"}}");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(own, page.getStringExtra("url"));
        assertEquals("seed-token-dealer", page.getStringExtra("token"));
        // The same go_url pointing at another host gets no token extra.
        assertNull(pushTest("{\"extra\":{\"key\":\"go_url\",\"value\":\"http://example.com/\"}}").getStringExtra("token"));

        // Here the extension is a nested JSON object rather than a string, and type arrives as
        // orderType, not as type.
        page = pushTest("{\"extra\":{\"key\":\"open_activity\",\"value\":\"order_detail\",\"extension\":{\"orderid\":\"123\",\"type\":2}}}");
        assertEquals(OrderDetailsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("123", page.getStringExtra("orderId"));
        assertEquals(2, page.getIntExtra("orderType", -1));
        page = pushTest("{\"extra\":{\"key\":\"open_activity\",\"value\":\"coupon\"}}");
        // coupon opens the server's coupon list with the token in the query, e.g.
        // "<server>app/index.html#/couponlist?token=seed-token-dealer".
        assertEquals(server.url() + "app/index.html#/couponlist?token=seed-token-dealer", page.getStringExtra("url"));
        page = pushTest("{\"extra\":{\"key\":\"open_activity\",\"value\":\"order\"}}");
        assertEquals(MyOrdersActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void pushTestActivityFallsBackToTheLaunchScreen() throws Exception {
        // Cases: no body, unparsable, no extra, no key, order_detail with no extension, an
        // extension that is a string with no orderid, and an unknown value; unlike the click
        // handler, an order_detail without orderid lands on the launch screen here.
        String[] bodies = {null, "not json", "{}", "{\"extra\":{\"value\":\"order\"}}",
                "{\"extra\":{\"key\":\"open_activity\",\"value\":\"order_detail\"}}",
                "{\"extra\":{\"key\":\"open_activity\",\"value\":\"order_detail\",\"extension\":\"{}\"}}",
                "{\"extra\":{\"key\":\"open_activity\",\"value\":\"cart\"}}"};
        for (String body : bodies) {
            // The body is the assertion message, so a failure names its case.
            assertEquals(body, LanuchActivity.class.getName(), pushTest(body).getComponent().getClassName());
        }
    }
}
