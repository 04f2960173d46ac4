/*
 * The tests run against the dealer's seeded server cart. Local counts change at once and send
 * broadcasts, while the server's copy is read through cart and waitCart. Clock moves time for the
 * debounce.
 */
package com.quaravik.tuan;

import android.content.Intent;

import com.quaravik.tuan.util.ShoppingManager;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** ShoppingManager against the server cart: totals, debounce, delete at 0. */
public class CartTest extends ShopTestCase {

    @Test
    public void publicCallsReachServerCartAndTotalsFollow() throws Exception {
        final ShoppingManager manager = dealerCart();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        int sent = broadcasts.size();
        manager.addGoods(1, 102, 2, null);
        // Adding 2 of item 102 brings the total to 5, so the seeded cart held 3: 2 of item 101 and
        // 1 of item 103.
        assertEquals(5, manager.getGoodsNum());
        // updateGoods sets a count rather than adding to it: item 101 goes from 2 to 5, so the
        // total becomes 5 + 3 = 8.
        manager.updateGoods(1, 101, 5, null);
        assertEquals(8, manager.getGoodsNum());
        // Per-item counts are keyed as the first argument, then $, then the item id.
        assertEquals(5, manager.getGoodsNum("1$101"));
        // Each of the two changes sent exactly one broadcast.
        assertEquals(sent + 2, broadcasts.size());
        assertEquals("shoppingmanager_action", broadcasts.get(sent).getAction());
        waitCart(1, 102, 2);
        waitCart(1, 101, 5);

        // A reload takes the server's counts over the local ones (the seeded line of 103 goes to 4).
        user(DEALER).getJSONArray("cart").getJSONObject(1).put("item_number", 4);
        // After the reload, 2 + 5 + 4 = 11.
        manager.requestData();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getGoodsNum() == 11 && manager.getGoodsNum("1$103") == 4;
            }
        });
    }

    @Test
    public void decreaseWaits386msForTheLastTapAndZeroDeletes() throws Exception {
        ShoppingManager manager = dealerCart();
        manager.updateGoods(1, 101, 5, null);
        waitCart(1, 101, 5);
        manager.decreaseGoods(1, 101, 1);
        clock(300);
        // If the first tap's 386 ms had run from that tap, it would have fired 86 ms after this
        // one. The server still holds 5 below, so each tap restarts the wait.
        manager.decreaseGoods(1, 101, 1);
        clock(300);
        // The local total drops at once: 6 - 2 = 4, which is 101 at 3 plus the seeded 1 of item
        // 103.
        assertEquals(4, manager.getGoodsNum());
        settle(300);
        assertEquals(5, cart(1, 101));
        // 300 + 100 = 400 ms after the last tap passes 386, so the combined count of 3 is sent.
        clock(100);
        waitCart(1, 101, 3);

        // A tap on another item sends the pending one at once.
        manager.decreaseGoods(1, 101, 1);
        // A tap on 103 sends the pending 101 change without moving the clock, so the server's 101
        // reaches 2 while 103 keeps waiting.
        manager.decreaseGoods(1, 103, 1);
        settle(300);
        assertEquals(2, cart(1, 101));
        assertEquals(1, cart(1, 103));
        // After 386 ms item 103 reaches 0, which removes its line rather than storing a zero.
        clock(386);
        waitCart(1, 103, 0);
        assertEquals(2, manager.getGoodsNum());
        assertFalse(manager.getGoodsJsonStr().contains("1$103"));
    }
}
