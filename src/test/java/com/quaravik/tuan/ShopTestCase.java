package com.quaravik.tuan;

import android.app.Activity;

import com.quaravik.tuan.util.ShoppingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.util.concurrent.Callable;

/** Steps shared by the orders, payment, cart and SKU tests. */
public abstract class ShopTestCase extends ServerTestCase {

    /** Every test here starts signed in as the dealer. */
    @Before
    public void startAsDealer() {
        signInDealer();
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

    /** Count of the item in the dealer's cart on the server. */
    protected int cart(int type, int id) throws Exception {
        synchronized (server) {
            JSONArray lines = user(DEALER).getJSONArray("cart");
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

    /** Clicks the activity's views in turn. */
    protected static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }
}
