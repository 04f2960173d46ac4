package com.quaravik.tuan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.payUtil.PayConstance;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.Constants;
import com.quaravik.tuan.util.CountdownHandler;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh shop server replacement per test, reached through the setting that ServerChocieDialog
 * writes, and the app's singletons (and FileProvider's paths, kept per authority) cleared, since Robolectric keeps
 * static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    private static final Class<?>[] SINGLETONS = {SPManager.class, ShoppingManager.class, AppManager.class,
            AppUtils.class, Constants.class, CountdownHandler.class, PayConstance.class, PushAgent.class,
            FileProvider.class};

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
}
