/*
 * Shows one order's number, status, total and goods, and offers payment while the server reports
 * status 1. loadData fetches the order with the id and type from the intent, and showOrder fills
 * the views, updates orderType and turns the total into cents for the pay button. Payment runs in
 * PayOrderActivity, started for a result. Returning sets the shared refresh flag, and onResume,
 * which Android runs after onActivityResult, reloads the order once and clears the flag.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.Constants;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情 of the "orderId" and "orderType" extras. An unpaid order (status 1) offers payment
 * through PayOrderActivity, and the details reload after it.
 */
public class OrderDetailsActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Lets onActivityResult tell the payment screen's return apart from any other result.
     */
    private static final int REQUEST_PAY = 101;
    private String orderId;
    private int orderType;
    /**
     * The total in cents from the last order loaded. It is 0 until an order loads, or when its
     * total cannot be parsed.
     */
    private int payMoney;
    private TextView orderSnTv, statusTv, moneyTv;
    private LinearLayout goodsLayout;
    private View payBtn;

    @Override
    public int getBaseLayout() {
        return R.layout.act_order_details;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("订单详情");
        addBackListener(this);
        orderId = getIntent().getStringExtra("orderId");
        // Defaults to 1 when the extra is missing; showOrder may replace it with the server's
        // value.
        orderType = getIntent().getIntExtra("orderType", 1);
        orderSnTv = (TextView) findViewById(R.id.tv00);
        statusTv = (TextView) findViewById(R.id.tv01);
        moneyTv = (TextView) findViewById(R.id.tv02);
        goodsLayout = (LinearLayout) findViewById(R.id.layout);
        payBtn = findViewById(R.id.btn_pay);
        payBtn.setOnClickListener(this);
        // Cleared before the first load, so the onResume that follows creation does not load
        // again.
        Constants.needRefreshOrderDetail = false;
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.needRefreshOrderDetail) {
            Constants.needRefreshOrderDetail = false;
            loadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the payment screen answered, the order is read again in onResume.
        if (requestCode == REQUEST_PAY) {
            Constants.needRefreshOrderDetail = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.btn_pay:
                Intent intent = new Intent(this, PayOrderActivity.class);
                intent.putExtra("orderID", orderId);
                intent.putExtra("type", orderType);
                // Sends the cents value from the last successful load.
                intent.putExtra("payMoney", payMoney);
                intent.putExtra("backToPreAct", true);
                startActivityForResult(intent, REQUEST_PAY);
                break;
        }
    }

    private void loadData() {
        String token = SPManager.getInstance(this).getUserToken();
        OKHttpUtils.orderDetail(token, orderId, orderType, new MyResultCallback<JSONObject>(this, "正在获取订单…") {
            @Override
            public void onResponse(JSONObject order) {
                showOrder(order);
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    private void showOrder(JSONObject order) {
        // The server's type wins when present; otherwise the current value stays, and both the
        // next reload and payment use it.
        orderType = order.optInt("type", orderType);
        orderSnTv.setText("订单号：" + order.optString("order_sn"));
        statusTv.setText(order.optString("status_name"));
        String money = order.optString("pay_money");
        moneyTv.setText("￥" + money);
        // pay_money is in yuan, PayOrderActivity takes cents: "12.50" gives 1250.
        try {
            // intValue drops anything past two decimals, so "12.505" gives 1250. A missing total
            // arrives as "", which fails to parse and falls into the catch.
            payMoney = new BigDecimal(money).movePointRight(2).intValue();
        } catch (NumberFormatException e) {
            payMoney = 0;
        }
        // Old rows are removed first, so a reload does not append the goods a second time.
        goodsLayout.removeAllViews();
        JSONArray goods = order.optJSONArray("goods");
        for (int i = 0; goods != null && i < goods.length(); i++) {
            JSONObject item = goods.optJSONObject(i);
            TextView itemTv = new TextView(this);
            itemTv.setTextColor(getResources().getColor(R.color.text_565656));
            // setPadding takes pixels, not dp.
            itemTv.setPadding(0, 10, 0, 10);
            itemTv.setText(item.optString("name") + "  ￥" + item.optString("price") + " x" + item.optInt("number"));
            goodsLayout.addView(itemTv);
        }
        // Only status 1 shows the button; any other status, or a missing one, hides it without
        // keeping its space.
        payBtn.setVisibility(order.optInt("status") == 1 ? View.VISIBLE : View.GONE);
    }
}
