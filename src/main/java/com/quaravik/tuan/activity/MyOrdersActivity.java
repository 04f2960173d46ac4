/*
 * Shows the user's orders in five status tabs and opens the details of a tapped order. selectTab
 * is the only place that changes the current tab; it restyles the tabs and reloads the list,
 * sending the tab index as the server's filter. Each load remembers the tab it was made for, so
 * answers are applied only while that tab is still selected. Static flags in Constants make
 * onResume reload. They are also cleared at creation, so the first resume does not load a second
 * time.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.Constants;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单. The "index" extra picks the first tab: 0 all, 1 to pay, 2 to deliver, 3 to receive,
 * 4 received. A row opens OrderDetailsActivity.
 */
public class MyOrdersActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * tabIds and tabs share positions: position i is both the tab view and the filter value sent
     * to orderList.
     */
    private final int[] tabIds = {R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
    private TextView[] tabs = new TextView[tabIds.length];
    /**
     * The selected tab. Load callbacks also read it to decide whether their answer is still
     * wanted.
     */
    private int index;
    private OrderAdapter adapter;

    @Override
    public int getBaseLayout() {
        return R.layout.act_my_orders;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("我的订单");
        addBackListener(this);
        for (int i = 0; i < tabIds.length; i++) {
            tabs[i] = (TextView) findViewById(tabIds[i]);
            tabs[i].setOnClickListener(this);
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.text));
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject order = adapter.getItem(position);
                Intent intent = new Intent(MyOrdersActivity.this, OrderDetailsActivity.class);
                // Sends the row's order_id and type under the extra names that
                // OrderDetailsActivity reads.
                intent.putExtra("orderId", order.optString("order_id"));
                intent.putExtra("orderType", order.optInt("type"));
                startActivity(intent);
            }
        });
        index = getIntent().getIntExtra("index", 0);
        // An out-of-range extra such as 7 or -1 falls back to tab 0, the full list.
        if (index < 0 || index >= tabIds.length) {
            index = 0;
        }
        // Clears the flags before the first load, so the onResume that follows creation does not
        // start a second load.
        clearRefreshFlags();
        selectTab(index);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A payment made elsewhere sets these flags; the list showing is reloaded once and they
        // are cleared.
        if (Constants.needRefreshOrderList || Constants.needRefreshAllOrderList || Constants.needRefreshUnpayOrderList) {
            // The flags are cleared before loading, so a flag set again while this load is running
            // brings another reload on the next resume.
            clearRefreshFlags();
            loadData();
        }
    }

    private void clearRefreshFlags() {
        Constants.needRefreshOrderList = false;
        Constants.needRefreshAllOrderList = false;
        Constants.needRefreshUnpayOrderList = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left) {
            finish();
            return;
        }
        for (int i = 0; i < tabIds.length; i++) {
            if (v.getId() == tabIds[i]) {
                selectTab(i);
                return;
            }
        }
    }

    /**
     * Runs at creation and on every tab tap, including a tap on the tab already selected, which
     * just reloads it.
     */
    private void selectTab(int tabIndex) {
        index = tabIndex;
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == tabIndex;
            tabs[i].setSelected(selected);
            tabs[i].setTextColor(getResources().getColor(selected ? R.color.c_title : R.color.text_565656));
        }
        loadData();
    }

    private void loadData() {
        // Captured when the request is sent and compared with index when the answer arrives.
        final int requestIndex = index;
        String token = SPManager.getInstance(this).getUserToken();
        OKHttpUtils.orderList(token, requestIndex, new MyResultCallback<JSONArray>(this, "正在获取订单…") {
            @Override
            public void onResponse(JSONArray response) {
                // An answer for a tab that is no longer showing is dropped.
                if (requestIndex != index) {
                    return;
                }
                adapter.setData(response);
            }

            @Override
            public void onFail(JSONArray response, int status, String msg) {
                ToastUtil.showShortText(msg);
                // A refused load for the tab showing leaves the list empty.
                if (requestIndex == index) {
                    adapter.setData(null);
                }
            }
        });
    }

    private class OrderAdapter extends BaseAdapter {
        private JSONArray orders = new JSONArray();

        void setData(JSONArray data) {
            // null becomes an empty array, so getCount and getItem never have to deal with null.
            orders = data == null ? new JSONArray() : data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return orders.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject gives null for a position out of range or an entry that is not an
            // object.
            return orders.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, and every text below is set on each call, so a reused row never
            // keeps text from another order.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyOrdersActivity.this).inflate(R.layout.item_order, parent, false);
            }
            JSONObject order = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv00)).setText("订单号：" + order.optString("order_sn"));
            ((TextView) convertView.findViewById(R.id.tv01)).setText(order.optString("status_name"));
            // Example: two goods give "A x2, B x1".
            StringBuilder goodsText = new StringBuilder();
            JSONArray goods = order.optJSONArray("goods");
            // A missing goods array leaves the goods line empty.
            for (int i = 0; goods != null && i < goods.length(); i++) {
                JSONObject item = goods.optJSONObject(i);
                if (i > 0) {
                    goodsText.append(", ");
                }
                goodsText.append(item.optString("name")).append(" x").append(item.optInt("number"));
            }
            ((TextView) convertView.findViewById(R.id.tv02)).setText(goodsText.toString());
            ((TextView) convertView.findViewById(R.id.tv03)).setText("￥" + order.optString("pay_money"));
            return convertView;
        }
    }
}
