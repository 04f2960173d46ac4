package com.quaravik.tuan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Shared steps of the orders, payment, cart and SKU tests: the dealer's session and the server's live state. */
public abstract class ShopTestCase extends ServerTestCase {

    protected void dealer() {
        signIn("seed-token-dealer", "王经销", "13800000001");
    }

    /** The entry of the server's state list whose key holds the value, e.g. row("orders", "order_id", "5001"). */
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
