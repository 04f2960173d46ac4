/*
 * Tests the SKU selection dialog that opens from ATestActivity's left button. open() first waits
 * for the seeded cart, then returns the showing dialog. Tests pick option values through option(),
 * which reads rows out of the ll_sku container, and check the price and stock that shown() joins
 * into one string. The count chosen with plus and minus is then checked against both the local
 * cart mirror and the server cart.
 */
package com.quaravik.tuan;

import android.view.View;
import android.view.ViewGroup;

import com.quaravik.tuan.activity.ATestActivity;
import com.quaravik.tuan.dialog.SkuSelectDialog;
import com.quaravik.tuan.util.ShoppingManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SKU choice that ATestActivity's back button opens. */
public class SkuTest extends ShopTestCase {

    /**
     * Waiting for the seeded cart first keeps its later load from overwriting the count that
     * confirm adds.
     */
    private SkuSelectDialog open() throws Exception {
        dealerCart();
        ATestActivity activity = start(ATestActivity.class, null);
        activity.findViewById(R.id.left).performClick();
        SkuSelectDialog dialog = (SkuSelectDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Value v of option group g (包装 0: 1盒装, 1箱装; 口味 1: 绿茶, 红茶, 香草). */
    private static View option(SkuSelectDialog dialog, int g, int v) {
        ViewGroup groups = (ViewGroup) dialog.findViewById(R.id.ll_sku);
        // Option rows sit at odd child positions of ll_sku, so group g is at child 2g+1. For
        // example, 口味 (g=1) is child 3, and its v-th child is one value.
        return ((ViewGroup) groups.getChildAt(2 * g + 1)).getChildAt(v);
    }

    private static String shown(SkuSelectDialog dialog) {
        return text(dialog.findViewById(R.id.tv_price)) + " " + text(dialog.findViewById(R.id.tv_stock));
    }

    @Test
    public void optionsNarrowToOneItemAndItsCountGoesToTheCart() throws Exception {
        SkuSelectDialog dialog = open();
        // default_item_id 4 is 1箱装 香草, whose first item is 10.
        assertEquals("蒙牛蒂兰圣雪冰激凌", text(dialog.findViewById(R.id.tv_name)));
        assertEquals("￥2.01 库存4391", shown(dialog));
        option(dialog, 0, 0).performClick();
        // Switching to 1盒装 changes both price and stock of the matched item.
        assertEquals("￥3.11 库存3113", shown(dialog));
        option(dialog, 1, 0).performClick();
        assertEquals("￥1.01 库存765", shown(dialog));
        ((ViewGroup) dialog.findViewById(R.id.rg_items)).getChildAt(2).performClick();
        assertEquals("￥10.01 库存76", shown(dialog));
        dialog.findViewById(R.id.btn_plus).performClick();
        dialog.findViewById(R.id.btn_plus).performClick();
        // Two plus clicks raise the count from 1 to 3 before confirming.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // The local cart key "0$3" and the server check waitCart(0, 3, 3) both point at item type
        // 0, id 3, with count 3.
        assertEquals(3, ShoppingManager.getInstance().getGoodsNum("0$3"));
        waitCart(0, 3, 3);
        waitToast("已加入购物车");
    }

    @Test
    public void unmatchedOptionsOfferNoItemAndCountStaysWithinStock() throws Exception {
        SkuSelectDialog dialog = open();
        View confirm = dialog.findViewById(R.id.btn_confirm);
        // 1箱装 with 绿茶 names no key.
        option(dialog, 1, 0).performClick();
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.rg_items)).getChildCount());
        // With no matching item, the price and stock are both empty and only the joining space
        // remains.
        assertEquals(" ", shown(dialog));
        assertFalse(confirm.isEnabled());

        option(dialog, 0, 0).performClick();
        ((ViewGroup) dialog.findViewById(R.id.rg_items)).getChildAt(2).performClick();
        // Minus at the starting count of 1 does not go lower.
        dialog.findViewById(R.id.btn_minus).performClick();
        assertEquals("1", text(dialog.findViewById(R.id.tv_count)));
        // Eighty plus clicks try to pass the stock, but the count stops at 76.
        for (int i = 0; i < 80; i++) {
            dialog.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals("76", text(dialog.findViewById(R.id.tv_count)));
        assertTrue(confirm.isEnabled());
    }
}
