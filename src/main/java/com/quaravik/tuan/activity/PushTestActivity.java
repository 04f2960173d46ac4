/*
 * Handles a tap on a push notification and routes it to a screen. onMessage reads the "body" extra
 * as JSON and looks at extra.key and extra.value. "go_url" opens a WebViewActivity on the given
 * url. "open_activity" with "order_detail", "coupon" or "order" opens order details, the coupon
 * list web page or the order list. Every other case, including missing fields or invalid JSON,
 * goes to LanuchActivity through toLanuch. Each path then calls finish(), so this activity does
 * not stay in the back stack.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaravik.tuan.R;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.KbLog;
import com.quaravik.tuan.util.SPManager;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * name:外场push的透传主页跳转
 * */

public class PushTestActivity extends UmengNotifyClickActivity {

    @Override
    protected void onCreate(Bundle actBundle) {
        super.onCreate(actBundle);
        setContentView(R.layout.act_push);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String mmsg = intent.getStringExtra("body");
        KbLog.e("PushTestActivity" + mmsg);
        // Each guard below falls back to the launch screen, so a payload with a missing or empty
        // part still opens the app.
        if (TextUtils.isEmpty(mmsg)) {
            toLanuch();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(mmsg);
            if (jsonObject == null || jsonObject.length() == 0) {
                toLanuch();
                return;
            }
            JSONObject jsonExtra = jsonObject.optJSONObject("extra");
            if (jsonExtra == null || jsonExtra.length() == 0) {
                toLanuch();
                return;
            }
            // A body such as {"extra":{"key":"go_url","value":"<url>"}} passes these checks.
            String key = jsonExtra.optString("key");
            if (TextUtils.isEmpty(key)) {
                toLanuch();
                return;
            }
            String value = jsonExtra.optString("value");
            if (TextUtils.isEmpty(value)) {
                toLanuch();
                return;
            }
            if ("go_url".equals(key)) {
                Intent in = new Intent();
                in.setClass(this, WebViewActivity.class);
                in.putExtra("url", value);
                // The user token is attached only for pages whose url starts with the API host.
                if (isAppHostUrl(value)) {
                    in.putExtra("token", SPManager.getInstance(getApplicationContext()).getUserToken());
                }
                startActivity(in);
                finish();
            } else if ("open_activity".equals(key)) {
                if ("order_detail".equals(value)) {
                    // get() throws JSONException when "extension" is absent; the outer catch then
                    // sends the user to the launch screen.
                    Object extensionObj = jsonExtra.get("extension");
                    String orderId = null;
                    int type = 0;
                    // The extension can arrive as a nested object or as a string that holds JSON;
                    // both are read the same way.
                    if(extensionObj instanceof JSONObject){
                        JSONObject jsonOrder = (JSONObject) extensionObj;
                        orderId = jsonOrder.optString("orderid");
                        type = jsonOrder.optInt("type");
                    }else if(extensionObj instanceof String){
                        String stringObj = (String) extensionObj;
                        try {
                            JSONObject jsonOrder = new JSONObject(stringObj);
                            orderId = jsonOrder.optString("orderid");
                            type = jsonOrder.optInt("type");
                        } catch (JSONException e) {
                            // A string that is not valid JSON leaves orderId null, so the check
                            // below sends the user to the launch screen.
                            e.printStackTrace();
                        }
                    }
                    if (TextUtils.isEmpty(orderId)) {
                        toLanuch();
                        return;
                    }
                    Intent in = new Intent();
                    in.setClass(this, OrderDetailsActivity.class);
                    in.putExtra("orderId", orderId);
                    // optInt gives 0 when "type" is missing.
                    in.putExtra("orderType", type);
                    startActivity(in);
                    finish();
                } else if ("coupon".equals(value)) {
                    /***优惠券 跳转到优惠券列表页面*/
                    String token = SPManager.getInstance(this).getUserToken();
                    // The token is put into the url fragment and also passed as an extra, giving
                    // host + "app/index.html#/couponlist?token=" + token.
                    String url = String.format("%sapp/index.html#/couponlist?token=%s", OKHttpUtils.getHost(), token);
                    Intent in = new Intent();
                    in.setClass(this, WebViewActivity.class);
                    in.putExtra("url", url);
                    in.putExtra("token", SPManager.getInstance(getApplicationContext()).getUserToken());
                    startActivity(in);
                    finish();
                } else if ("order".equals(value)) {
                    /***订单*/
                    Intent in = new Intent();
                    in.setClass(this, MyOrdersActivity.class);
                    startActivity(in);
                    finish();
                } else {
                    toLanuch();
                }
            } else {
                toLanuch();
            }
        } catch (JSONException e) {
            toLanuch();
            e.printStackTrace();
        }
    }

    private void toLanuch(){
        startActivity(new Intent(this,LanuchActivity.class));
        finish();
    }

    private boolean isAppHostUrl(String url) {
        // String.valueOf turns a null host into the non-empty text "null", so the emptiness check
        // here only rejects "".
        String host = String.valueOf(OKHttpUtils.getHost());
        return !TextUtils.isEmpty(host) && url != null && url.startsWith(host);
    }
}
