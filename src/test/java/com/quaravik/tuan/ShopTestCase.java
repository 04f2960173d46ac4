package com.quaravik.tuan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.util.ShoppingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Steps shared by the orders, payment, cart and SKU tests. */
public abstract class ShopTestCase extends ServerTestCase {

    /** Every test here starts signed in as the dealer. */
    @Before
    public void signInDealer() {
        signIn("seed-token-dealer", "王经销", "13800000001");
    }

    /** The dealer's cart mirror once the seeded cart (2 + 1) has loaded, as at the app's start. */
    protected ShoppingManager dealerCart() throws Exception {
        final ShoppingManager manager = ShoppingManager.getInstance(app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getGoodsNum() == 3;
            }
        });
        return manager;
    }

    /** The server's live entry of the list whose key holds the value. */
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

    /** Count of the item in the dealer's cart on the server. */
    protected int cart(int type, int id) throws Exception {
        synchronized (server) {
            JSONArray lines = row("users", "uid", "1001").getJSONArray("cart");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (line.getInt("item_type") == type && line.getInt("item_id") == id) {
                    return line.getInt("item_number");
                }
            }
        }
        return 0;
    }

    protected void waitCart(final int type, final int id, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return cart(type, id) == count;
            }
        });
    }

    protected static void assertOpens(Class<?> screen, Intent intent) {
        Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Clicks the activity's views in turn. */
    protected static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static void waitText(final Activity activity, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity.findViewById(id)));
            }
        });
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
}
