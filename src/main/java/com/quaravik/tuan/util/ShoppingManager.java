/*
 * Keeps a client-side mirror of the shopping cart: a total item count and a JSON map from
 * "type$id" keys to quantities. requestData fills both from the server when the single instance is
 * created. addGoods and updateGoods change the mirror first, send a package-local broadcast so
 * listeners can refresh, and then send the change to the server. decreaseGoods and
 * add(GoodsSpuBean) do not call the server at once. They park one pending item and let a Handler
 * flush it after a short delay, as an update or, at zero or less, a delete.
 */
package com.quaravik.tuan.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.quaravik.tuan.bean.newV.GoodsSpuBean;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingManager {

    /**
     * Total quantity across all cart lines, adjusted by each mutator; clearGouwuChe zeroes it
     * without touching the map.
     */
    private int goodsNum;
    private Context mContext;
    private static ShoppingManager singleInstance;//本类的单例
    /**
     * Quantity per cart line, keyed "item_type$item_id"; requestData replaces the whole map when
     * its response has data.
     */
    private JSONObject jsonObject;
    /**
     * Built on the first broadcast and reused for every later one.
     */
    private Intent intent;

    private ShoppingManager(Context context) {
        // The application context is kept so the singleton holds no Activity; the server fetch
        // starts at once, so the count is 0 until its response arrives.
        this.mContext = context.getApplicationContext();
        jsonObject = new JSONObject();
        requestData();

    }

    public static ShoppingManager getInstance(Context context) {
        if (singleInstance == null) {
            singleInstance = new ShoppingManager(context);
        }
        return singleInstance;
    }

    /**
     * Returns null if the Context overload has not been called yet.
     */
    public static ShoppingManager getInstance() {
        return singleInstance;
    }

    public int getGoodsNum() {
        return goodsNum;
    }

    public int getGoodsNum(String goods_key) {
        if (jsonObject == null) {
            return 0;
        }
        // optInt yields 0 for a key that is not in the cart.
        return jsonObject.optInt(goods_key);
    }

    public void setGoodsNum(int num) {
        this.goodsNum = num;
        sendManagerBroadcast();
    }

    public void setGoodsMap(JSONObject jsonobject) {
        this.jsonObject = jsonobject;
    }

    public void addGoods(final int item_type, final int item_id, int item_number, final MyResultCallback resultCallback) {

        // Adds to the existing quantity: with 2 stored under "1$7" and item_number 3, the map
        // becomes 5 and the total grows by 3. The local change is made before the request is sent
        // and does not depend on its result.
        String goods_key = item_type + "$" + item_id;// "item_type$item_id:item_number"
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        int initNum = jsonObject.optInt(goods_key);
        try {
            goodsNum += item_number;
            jsonObject.put(goods_key, initNum + item_number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendManagerBroadcast();
        String userToken = SPManager.getInstance(mContext).getUserToken();
        OKHttpUtils.addGoods(String.valueOf(item_type), userToken, String.valueOf(item_id), item_number, resultCallback);
    }

    public void updateGoods(final int item_type, final int item_id, int num, final MyResultCallback resultCallback) {

        String goods_key = item_type + "$" + item_id;// "item_type$item_id:item_number"
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        int initNum = jsonObject.optInt(goods_key);
        try {
            // Sets an absolute quantity, so the total moves by the difference: stored 2 and num 5
            // give -2 then +5, a net +3.
            goodsNum -= initNum;
            goodsNum += num;
            jsonObject.put(goods_key, num);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendManagerBroadcast();
        String userToken = SPManager.getInstance(mContext).getUserToken();
        OKHttpUtils.updateGoods(item_type, userToken, String.valueOf(item_id), num, resultCallback);
    }

    public void decreaseGoods(final int item_type, final int item_id, int item_number) {
        String goods_key = item_type + "$" + item_id;// "item_type$item_id:item_number"
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        int initNum = jsonObject.optInt(goods_key);
        try {
            // Example: stored 3 decreased by 1 leaves 2 in the map and schedules that 2 for the
            // server; a result of 0 or below is sent as a delete when the pending item is flushed.
            goodsNum -= item_number;
            initNum -= item_number;
            jsonObject.put(goods_key, initNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendManagerBroadcast();
        add(item_id, item_type, initNum);
    }

    /**
     * The one pending cart line waiting to be sent; itemType -1 means nothing is pending.
     */
    private int itemId, itemType = -1, itemCartNum;
    private final int UPDATECATITEM = 100;
    /**
     * A Handler built without a Looper argument runs on the looper of the thread that creates this
     * instance, so updateCartItem is called there.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case UPDATECATITEM:
                    updateCartItem();
                    break;
            }
        }
    };

    public void requestData() {
        String userToken = SPManager.getInstance(mContext).getUserToken();
        // The callback rebuilds the count and the map from every item of every sales entity in the
        // response.
        OKHttpUtils.getShoppingList(userToken, null, null, new MyResultCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response == null) {
                        // A null response sets the total to 0 and leaves the existing map as it
                        // was.
                        setGoodsNum(0);
                    } else {
                        int all_GoodsNum = 0;
                        JSONObject mGoodsJson = new JSONObject();
                        JSONArray salesArray = response.optJSONArray("sales_entity_list");
                        int array_size = salesArray.length();
                        for (int j = 0; j < array_size; j++) {//获取数组中的每个元素
                            JSONObject salesJson = salesArray.optJSONObject(j);
                            JSONArray goodsArray = salesJson.optJSONArray("items");
                            int size = goodsArray.length();
                            for (int m = 0; m < size; m++) {
                                JSONObject goodsJson = goodsArray.optJSONObject(m);
                                int item_type = goodsJson.optInt("item_type");
                                int item_id = goodsJson.optInt("item_id");
                                int num = goodsJson.optInt("item_number");
                                String goods_key = item_type + "$" + item_id;// "item_type$item_id:num"
                                mGoodsJson.put(goods_key, num);
                                all_GoodsNum += num;
                            }
                        }
                        // The new count is broadcast before the new map is installed.
                        setGoodsNum(all_GoodsNum);
                        setGoodsMap(mGoodsJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch leaves the local mirror unchanged.
            @Override
            public void onFail(JSONObject response, int erroCode, String msg) {
            }
        });
    }


    public void clearGouwuChe() {
        goodsNum = 0;
        sendManagerBroadcast();
    }

    public void add(GoodsSpuBean goodsBean) {
        add(goodsBean.getItem_id(), goodsBean.getItem_type(), goodsBean.getCartNum());
    }

    public String getGoodsJsonStr() {
        if (jsonObject != null) {
            return jsonObject.toString();
        } else {
            return null;
        }
    }

    private void add(int id, int type, int cartNum) {
        // Repeated changes to the same line only overwrite the pending count, while a different
        // line first flushes the previous one so it is not dropped; either way the 386 ms timer
        // restarts, so the server gets one request once changes stop.
        if (itemId == id && itemType == type) {
            KbLog.e("add111");
        } else {
            KbLog.e("add222");
            updateCartItem();
        }
        itemId = id;
        itemType = type;
        itemCartNum = cartNum;
        myHandler.removeMessages(UPDATECATITEM);
        myHandler.sendEmptyMessageDelayed(UPDATECATITEM, 386L);
    }

    private void sendManagerBroadcast() {
        if (intent == null) {
            intent = new Intent();
            intent.setAction("shoppingmanager_action");
            String packageName = "com.quaravik.tuan";
            intent.setPackage(packageName);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Reads the pending itemType and itemId fields, so callers must reset itemType only after this
     * returns; the server key joins type and id with ':' rather than the '$' used locally.
     */
    private void deleteGoods() {
        int item_type = itemType;
        int item_id = itemId;
        String goods_key = item_type + "$" + item_id;// "item_type$item_id:item_number"
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        int initNum = jsonObject.optInt(goods_key);
        goodsNum -= initNum;
        jsonObject.remove(goods_key);
        sendManagerBroadcast();
        String sales_entity_items = item_type + ":" + item_id;
        String userToken = SPManager.getInstance(mContext).getUserToken();
        OKHttpUtils.deleteGoods(userToken, sales_entity_items, new MyResultCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onFail(JSONObject response, int erroCode, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    private void updateCartItem() {
        if (itemType == -1) {//没有待更新的购物车项
            return;
        }
        // Drops any queued timer message, since this flush may be triggered directly from add
        // rather than by the Handler.
        myHandler.removeMessages(UPDATECATITEM);
        int num = itemCartNum;
        if (num <= 0) {
            deleteGoods();
            itemType = -1;
        } else {
            int type = itemType;
            int i_id = itemId;
            // The pending item is cleared before updateGoods runs; updateGoods then sets the map
            // entry to num, broadcasts, and sends the request.
            itemType = -1;
            updateGoods(type, i_id, num, new MyResultCallback<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }

                @Override
                public void onFail(JSONObject response, int erroCode, String msg) {
                    ToastUtil.showShortText(msg);
                }
            });
        }
    }

}
