/*
 * Tests the order list and order details against the server's seeded orders. It covers tabs
 * loading their orders, a refused load that leaves a tab empty, rows opening details, paying from
 * details through PayOrderActivity, and the flag that makes the list reload on resume. Loads are
 * asynchronous, so waitRows polls the list until its adapter holds the expected number of rows.
 */
package com.quaravik.tuan;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quaravik.tuan.activity.MyOrdersActivity;
import com.quaravik.tuan.activity.OrderDetailsActivity;
import com.quaravik.tuan.activity.PayOrderActivity;
import com.quaravik.tuan.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order list tabs and an order's details, paid through PayOrderActivity. */
public class OrdersTest extends ShopTestCase {

    /**
     * index selects the starting tab. setup runs the activity through resume, so the first load
     * begins at once.
     */
    private ActivityController<MyOrdersActivity> orders(int index) {
        Intent intent = new Intent(app, MyOrdersActivity.class).putExtra("index", index);
        return Robolectric.buildActivity(MyOrdersActivity.class, intent).setup();
    }

    /**
     * Returns the list only after its adapter count equals count exactly, so a later load that
     * changes the count is waited for as well.
     */
    private static ListView waitRows(MyOrdersActivity activity, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    @Test
    public void tabShowsServerOrdersAndRowOpensDetails() throws Exception {
        MyOrdersActivity activity = orders(1).get();
        ListView list = waitRows(activity, 2);
        // The row view is built straight from the adapter, so its text can be read without layout
        // or scrolling.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("订单号：20200116000501", text(row.findViewById(R.id.tv00)));
        assertEquals("香草冰淇淋(12支装) x2", text(row.findViewById(R.id.tv02)));
        assertEquals("￥25.00", text(row.findViewById(R.id.tv03)));

        // A refused load (a session the server no longer knows) leaves the new tab empty.
        signIn("stale-token", "王经销", DEALER);
        click(activity, R.id.tab2);
        waitToast("登录已失效，请重新登录");
        // The refused load leaves zero rows and shows the list's empty view.
        assertEquals(View.VISIBLE, waitRows(activity, 0).getEmptyView().getVisibility());
        signInDealer();
        click(activity, R.id.tab3);
        // Tapping position 0 of the single row on tab3 opens its details.
        waitRows(activity, 1).performItemClick(null, 0, 0);
        Intent next = next(OrderDetailsActivity.class);
        assertEquals("5004", next.getStringExtra("orderId"));
        assertEquals(1, next.getIntExtra("orderType", 0));
    }

    @Test
    public void unpaidOrderGoesToPayAndDetailsReloadAfter() throws Exception {
        // orderType 1 matches what the list passes when it opens details.
        Intent intent = new Intent(app, OrderDetailsActivity.class).putExtra("orderId", "5001").putExtra("orderType", 1);
        ActivityController<OrderDetailsActivity> controller = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup();
        OrderDetailsActivity details = controller.get();
        waitText(details.findViewById(R.id.tv01), "待付款");
        click(details, R.id.btn_pay);
        Intent pay = next(PayOrderActivity.class);
        assertEquals("5001", pay.getStringExtra("orderID"));
        // payMoney is in cents: 2500 is ￥25.00, the amount shown on the pay screen.
        assertEquals(2500, pay.getIntExtra("payMoney", 0));
        assertTrue(pay.getBooleanExtra("backToPreAct", false));

        PayOrderActivity payOrder = start(PayOrderActivity.class, pay);
        waitText(payOrder.findViewById(R.id.text0), "￥25.00");
        click(payOrder, R.id.btn_confirm);
        waitFinished(payOrder);
        // Robolectric does not deliver results between activities, so the pay screen's result is
        // handed to details here.
        shadowOf(details).receiveResult(pay, shadowOf(payOrder).getResultCode(), shadowOf(payOrder).getResultIntent());
        // Resuming after the payment reloads details: the status becomes 待发货 and the pay button
        // disappears.
        controller.pause().resume();
        waitText(details.findViewById(R.id.tv01), "待发货");
        assertEquals(View.GONE, details.findViewById(R.id.btn_pay).getVisibility());
    }

    @Test
    public void listReloadsOnResumeOnlyAfterAPayment() throws Exception {
        ActivityController<MyOrdersActivity> controller = orders(1);
        MyOrdersActivity activity = controller.get();
        waitRows(activity, 2);

        // The server moves order 5002 to status 2, so a fresh load of tab 1 would hold one row.
        row("orders", "order_id", "5002").put("status", 2);
        controller.pause().resume();
        settle(300);
        // A plain resume does not reload, so after settling the list still shows both rows.
        waitRows(activity, 2);
        // The flag forces a reload on the next resume, drops the list to one row and is reset
        // afterwards.
        Constants.needRefreshUnpayOrderList = true;
        controller.pause().resume();
        waitRows(activity, 1);
        assertFalse(Constants.needRefreshUnpayOrderList);
    }
}
