package com.quaravik.tuan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.payUtil.PayConstance;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.Constants;
import com.quaravik.tuan.util.CountdownHandler;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.umeng.message.PushAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh shop server replacement per test, reached through the setting that ServerChocieDialog
 * writes, and the app's singletons (and FileProvider's paths, kept per authority) cleared, since Robolectric keeps
 * static state between tests. Also the steps the tests share: starting screens, typing and reading text, waiting
 * for screens, toasts and dialogs, and reading what the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    private static final Class<?>[] SINGLETONS = {SPManager.class, ShoppingManager.class, AppManager.class,
            AppUtils.class, Constants.class, CountdownHandler.class, PayConstance.class, PushAgent.class,
            FileProvider.class};

    /** The seed dealer's phone. */
    protected static final String DEALER = "13800000001";

    protected ShopServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : SINGLETONS) {
            reset(type);
        }
        server = ShopServer.start(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(OKHttpUtils.SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(OKHttpUtils.SERVER_KEY, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void reset(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers)) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else if (Modifier.isFinal(modifiers)) {
                continue;
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (!field.getType().isPrimitive()) {
                field.set(null, null);
            }
        }
    }

    /** Stores a seed account's session as a login does. */
    protected void signIn(String token, String name, String phone) {
        SPManager.getInstance(app).saveLoginData(token, name, phone);
    }

    protected void signInDealer() {
        signIn("seed-token-dealer", "王经销", DEALER);
    }

    protected void signInFactory() {
        signIn("seed-token-factory", "李厂长", "13800000002");
    }

    /** Runs the main looper, while server calls answer on OkHttp's threads, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Lets pending server calls answer: runs the main looper for the given real time. */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the next screen the app starts. */
    protected Intent nextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits for the next screen the app starts, which must be the given one. */
    protected Intent next(Class<?> screen) throws Exception {
        Intent intent = nextActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Moves the main looper's clock on, running the timers due by then. */
    protected static void clock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void waitText(final View view, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(view));
            }
        });
    }

    /** Clicks the view and waits for the next toast, which must read text. */
    protected static void clickToast(View view, String text) throws Exception {
        final int before = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    protected static void waitToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static void waitFinished(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Waits until the latest dialog shown is of the given type and showing. */
    protected static <T extends Dialog> T waitDialog(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.getClass() == type && d.isShowing();
            }
        });
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Taps these rows of the shown address picker (-1 skips a column) and confirms. */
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

    /** The server's live entry of the list whose key holds the value, or null. */
    protected JSONObject row(String list, String key, String value) throws Exception {
        synchronized (server) {
            JSONArray all = server.state().getJSONArray(list);
            for (int i = 0; i < all.length(); i++) {
                if (value.equals(all.getJSONObject(i).optString(key))) {
                    return all.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The server's live account of the phone, or null. */
    protected JSONObject user(String phone) throws Exception {
        return row("users", "account", phone);
    }

    /** The values the server holds for the account of the phone, joined by the separator. */
    protected String fields(String phone, String separator, String... keys) throws Exception {
        synchronized (server) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < keys.length; i++) {
                out.append(i > 0 ? separator : "").append(user(phone).opt(keys[i]));
            }
            return out.toString();
        }
    }

    /** Types the phone, taps the send button and returns the code the server sent to it. */
    protected String sendCode(Activity a, int phoneId, String phone) throws Exception {
        type(a, phoneId, phone);
        clickToast(a.findViewById(R.id.btn_send_code), "验证码发送成功");
        return server.codeFor(phone);
    }
}
