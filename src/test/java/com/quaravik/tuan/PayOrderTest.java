/*
 * Tests PayOrderActivity against the server. It covers which method is checked by default, that
 * one box at most is checked, methods paid on the server, and outside billing paths (Alipay,
 * WeChat, the combined account) that end with the order unpaid. open() starts the screen as the
 * details page would and waits until the amount from payInfo is shown. checked() reads the eight
 * boxes into short names. order() reads the server row of order 5001, whose status moves from 1 to
 * 2 when a payment succeeds.
 */
package com.quaravik.tuan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.quaravik.tuan.activity.MyOrdersActivity;
import com.quaravik.tuan.activity.PayOrderActivity;
import com.quaravik.tuan.activity.UmfPayActivity;
import com.quaravik.tuan.base.BtBaseDialog;
import com.quaravik.tuan.dialog.PaySuccessDialog;
import com.quaravik.tuan.dialog.SingleDialog;
import com.quaravik.tuan.payUtil.PayConstance;
import com.quaravik.tuan.util.Constants;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying an order: default method, one-box rule, server methods, billing stand-ins. */
public class PayOrderTest extends ShopTestCase {

    /**
     * BOXES and NAMES are parallel: NAMES[i] is the label checked() uses for box BOXES[i].
     */
    private static final int[] BOXES = {R.id.checkbox, R.id.checkbox0, R.id.checkbox1, R.id.checkbox2,
            R.id.checkbox3, R.id.checkbox4, R.id.checkbox5, R.id.checkbox6};
    private static final String[] NAMES = {"pre", "ali", "wx", "month", "credit", "quota", "umf", "tai"};

    private PayOrderActivity open(boolean back) throws Exception {
        return open("5001", back, "￥25.00");
    }

    /** Opens the pay screen as OrderDetailsActivity does and waits for payInfo's amount. */
    private PayOrderActivity open(String orderId, boolean back, String money) throws Exception {
        // payMoney is 1 here, so the amount waited for comes from the server, not from this extra.
        Intent intent = new Intent(app, PayOrderActivity.class).putExtra("orderID", orderId).putExtra("type", 1)
                .putExtra("payMoney", 1).putExtra("backToPreAct", back);
        PayOrderActivity activity = start(PayOrderActivity.class, intent);
        waitText(activity.findViewById(R.id.text0), money);
        return activity;
    }

    /**
     * Joins the names of the checked boxes with spaces; with none checked the result is "", and
     * with only credit it is "credit".
     */
    private static String checked(Activity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < BOXES.length; i++) {
            if (((CheckBox) activity.findViewById(BOXES[i])).isChecked()) {
                names.append(' ').append(NAMES[i]);
            }
        }
        return names.toString().trim();
    }

    private static String result(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("result");
    }

    private JSONObject order() throws Exception {
        return row("orders", "order_id", "5001");
    }

    @Test
    public void creditPaysOnServerAndShowsSuccessDialog() throws Exception {
        PayOrderActivity activity = open(false);
        // With the seeded dealer, credit is the default method.
        assertEquals("credit", checked(activity));
        click(activity, R.id.btn_confirm);
        PaySuccessDialog dialog = waitDialog(PaySuccessDialog.class);
        assertEquals("支付成功", text(dialog.getTitle_text()));
        assertEquals(2, order().getInt("status"));
        assertEquals("creditPay", order().getString("pay_method"));
        // The success dialog's right button opens the order list on tab 2.
        dialog.getRightBtn().performClick();
        Intent next = next(MyOrdersActivity.class);
        assertEquals(2, next.getIntExtra("index", -1));
    }

    @Test
    public void serverMethodsAnswerTheCallerAndRefusalsToast() throws Exception {
        JSONObject user = user(DEALER);
        PayOrderActivity activity = open(true);
        user.put("balance", 0);
        // With the balance at 0, prepayment is refused with a toast and the page stays open.
        click(activity, R.id.layout, R.id.btn_confirm);
        waitToast("预付款余额不足");
        assertFalse(activity.isFinishing());
        user.put("balance", 50000);

        // rows and methods are parallel: tapping rows[i] must record methods[i] as the order's pay
        // method.
        int[] rows = {R.id.layout, R.id.layout2, R.id.layout4, R.id.layout6};
        String[] methods = {"balancePay", "monthPay", "quotaPay", "tai"};
        for (int i = 0; i < rows.length; i++) {
            // Each pass resets the order to unpaid and opens a new screen, so no pass depends on
            // the one before.
            order().put("status", 1);
            activity = open(true);
            click(activity, rows[i], R.id.btn_confirm);
            waitFinished(activity);
            // Opened with backToPreAct true, the page finishes and answers "success" to its
            // caller.
            assertEquals("success", result(activity));
            assertEquals(methods[i], order().getString("pay_method"));
            // tai only submits: the order waits for payment on a PC.
            assertEquals(i < 3 ? 2 : 1, order().getInt("status"));
        }
        // Paying sets both refresh flags that the details and order list read on resume.
        assertTrue(Constants.needRefreshOrderDetail && Constants.needRefreshUnpayOrderList);
    }

    @Test
    public void defaultChoiceFollowsPayInfo() throws Exception {
        // With credit at 0 and enough balance, prepayment becomes the default and a toast explains
        // the choice.
        JSONObject user = user(DEALER).put("credit", 0);
        assertEquals("pre", checked(open(false)));
        assertEquals("预付款金额足够，默认使用预付款", ShadowToast.getTextOfLatestToast());

        user.put("balance", 0);
        PayOrderActivity activity = open(false);
        // With no balance the default falls to quota, and the prepayment box is disabled.
        assertEquals("quota", checked(activity));
        assertFalse(activity.findViewById(R.id.checkbox).isEnabled());

        // The factory has no month row; its remembered Alipay gives way to WeChat.
        signInFactory();
        SPManager.getInstance(app).savePayType(1);
        activity = open("5006", false, "￥198.00");
        assertEquals("wx", checked(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layout2).getVisibility());
    }

    @Test
    public void oneBoxAtATimeAndDisabledMethodsCantBeChosen() throws Exception {
        // With no balance and the month limit used up, prepayment and month pay are both
        // unavailable.
        user(DEALER).put("balance", 0).put("month_used", 200000);
        PayOrderActivity activity = open(false);
        int[] rows = {R.id.layout0, R.id.layout1, R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout3};
        String[] names = {"ali", "wx", "quota", "umf", "tai", "credit"};
        // Each tap checks only its own box and unchecks the one before.
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            assertEquals(names[i], checked(activity));
        }
        // Tapping an unavailable method shows a toast and leaves the credit box checked.
        click(activity, R.id.layout);
        assertEquals("预付款不可用，请选择其他支付方式", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.layout2);
        assertEquals("月结额度不足", ShadowToast.getTextOfLatestToast());
        assertEquals("credit", checked(activity));

        // Tapping the checked box again unchecks it, leaving none checked, so confirm is refused.
        click(activity, R.id.layout3);
        assertEquals("", checked(activity));
        click(activity, R.id.btn_confirm);
        assertEquals("请至少选择一种支付方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingThePageStopsThePaymentCheck() throws Exception {
        PayOrderActivity activity = open(false);
        click(activity, R.id.layout1, R.id.btn_confirm);
        next(WXPayEntryActivity.class);
        // WeChat answers paid; the check on the server is under way as the user leaves.
        PayConstance.wxPayResultListener.result(0, null);
        // The page finishes before the server marks the order paid.
        activity.finish();
        settle(500);
        order().put("status", 2);
        // The clock is advanced so that any pending check would run; no success dialog may appear.
        clock(1000);
        settle(500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof PaySuccessDialog);
    }

    @Test
    public void outsideBillingStandInsLeaveTheOrderUnpaid() throws Exception {
        PayOrderActivity activity = open(false);
        // The Alipay path ends in a cancel failure dialog. Its left button opens the order list on
        // tab 1.
        click(activity, R.id.layout0, R.id.btn_confirm);
        BtBaseDialog dialog = waitDialog(BtBaseDialog.class);
        assertEquals("支付失败\n用户中途取消", text(dialog.getTitle_text()));
        dialog.getLeftBtn().performClick();
        Intent next = next(MyOrdersActivity.class);
        assertEquals(1, next.getIntExtra("index", -1));

        activity = open(true);
        click(activity, R.id.layout1, R.id.btn_confirm);
        Intent wx = next(WXPayEntryActivity.class);
        // Creating WXPayEntryActivity ends in the not-installed failure. The left button then
        // answers "cancel" to the caller opened with backToPreAct.
        Robolectric.buildActivity(WXPayEntryActivity.class, wx).create();
        dialog = waitDialog(BtBaseDialog.class);
        assertEquals("支付失败\n未安装微信", text(dialog.getTitle_text()));
        dialog.getLeftBtn().performClick();
        assertEquals("cancel", result(activity));

        // The combined account ends in its failure dialog and answers "cancel", which leaves the pay screen open.
        activity = open(false);
        click(activity, R.id.layout5, R.id.btn_confirm);
        Intent umf = nextActivity();
        assertEquals("5001", umf.getStringExtra("orderId"));
        UmfPayActivity umfPay = start(UmfPayActivity.class, umf);
        SingleDialog umfFail = waitDialog(SingleDialog.class);
        assertTrue(text(umfFail.getMsgTextView()).startsWith("支付失败"));
        umfFail.getLeftBtn("我知道了").performClick();
        waitFinished(umfPay);
        // Robolectric does not deliver results, so UmfPayActivity's result is handed to the pay
        // screen here.
        shadowOf(activity).receiveResult(umf, shadowOf(umfPay).getResultCode(), shadowOf(umfPay).getResultIntent());
        assertEquals("cancel", result(umfPay));
        assertFalse(activity.isFinishing());
        // After every one of these paths the order on the server is still unpaid.
        assertEquals(1, order().getInt("status"));
    }
}
