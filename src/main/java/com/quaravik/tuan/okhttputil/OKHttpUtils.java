package com.quaravik.tuan.okhttputil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quaravik.tuan.BuildConfig;
import com.quaravik.tuan.base.BTApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The shop server's calls. Each one posts form fields (the token as the field "token") to
 * getHost() + "api/" + the call's name; the reply is {"status", "msg", "data"}, handed to the
 * MyResultCallback on the main thread. Amounts in payInfo are in cents.
 */
public class OKHttpUtils {

    /**
     * The server in use, ending with "/"; getHost() keeps it up to date with the chosen server.
     */
    public static String Server_Url = BuildConfig.SERVER_URL;

    /**
     * ServerChocieDialog keeps the chosen server in these preferences; without one BuildConfig.SERVER_URL is used.
     */
    public static final String SERVER_PREFS = "server_choice";
    public static final String SERVER_KEY = "server_url";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * The chosen server, read on every call, ending with "/".
     */
    public static String getHost() {
        String host = null;
        Context context = BTApplication.getInstance();
        if (context != null) {
            host = context.getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE).getString(SERVER_KEY, null);
        }
        if (TextUtils.isEmpty(host)) {
            host = BuildConfig.SERVER_URL;
        }
        if (!host.endsWith("/")) {
            host = host + "/";
        }
        Server_Url = host;
        return host;
    }

    //=====登录注册
    /**
     * @param type 验证码用途
     */
    public static void sendCode(int type, String phone, MyResultCallback<JSONObject> callback) {
        post("sendCode", callback, "type", String.valueOf(type), "phone", phone);
    }

    public static void login(String account, String password, MyResultCallback<JSONObject> callback) {
        post("login", callback, "account", account, "password", password);
    }

    public static void vcodelogin(String account, String code, String deviceToken, MyResultCallback<JSONObject> callback) {
        post("vcodelogin", callback, "account", account, "code", code, "device_token", deviceToken);
    }

    /**
     * data is the login data, or {openid} while no account is bound to this WeChat user.
     */
    public static void wxLogin(String code, String deviceToken, MyResultCallback<JSONObject> callback) {
        post("wxLogin", callback, "code", code, "device_token", deviceToken);
    }

    public static void wxBind(String openid, String phone, String code, MyResultCallback<JSONObject> callback) {
        post("wxBind", callback, "openid", openid, "phone", phone, "code", code);
    }

    public static void register(String phone, String code, String password, MyResultCallback<JSONObject> callback) {
        post("register", callback, "phone", phone, "code", code, "password", password);
    }

    public static void updatePassword(String phone, String code, String password, MyResultCallback<JSONObject> callback) {
        post("updatePassword", callback, "phone", phone, "code", code, "password", password);
    }

    //=====用户信息
    public static void userinfo(String token, int type, MyResultCallback<JSONObject> callback) {
        post("userinfo", callback, "token", token, "type", String.valueOf(type));
    }

    public static void userinfocheck(String token, int type, MyResultCallback<JSONObject> callback) {
        post("userinfocheck", callback, "token", token, "type", String.valueOf(type));
    }

    /**
     * params: the profile fields to change, sent as they are.
     */
    public static void regUpdateInfo(Map<String, String> params, String token, MyResultCallback<JSONObject> callback) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        if (token != null) {
            builder.add("token", token);
        }
        send("regUpdateInfo", builder.build(), callback);
    }

    public static void supplementInfo(String userId, String companyName, String contact, String phone, String province,
                                      String city, String area, String address, MyResultCallback<JSONObject> callback) {
        post("supplementInfo", callback, "user_id", userId, "company_name", companyName, "contact", contact,
                "phone", phone, "province", province, "city", city, "area", area, "address", address);
    }

    /**
     * data {file: {name, small}}: name is the file's id for updateUserInfo, small its URL.
     */
    public static void uploadFile(String token, String filePath, MyResultCallback<JSONObject> callback) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            deliver(callback, -1, "找不到要上传的图片", null);
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (token != null) {
            builder.addFormDataPart("token", token);
        }
        builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        send("uploadFile", builder.build(), callback);
    }

    /**
     * @param name 联系人姓名, null to keep it
     * @param fid  头像的文件名 (uploadFile's name), null to keep it
     */
    public static void updateUserInfo(String token, String name, String fid, MyResultCallback<JSONObject> callback) {
        post("updateUserInfo", callback, "token", token, "name", name, "fid", fid);
    }

    /**
     * @param salesEntityName 店铺名称, null to keep it
     * @param addressJson     {province, city, area, address}, null to keep it
     */
    public static void updateEntityInfo(String token, String salesEntityName, String addressJson, MyResultCallback<JSONObject> callback) {
        post("updateEntityInfo", callback, "token", token, "sales_entity_name", salesEntityName, "address", addressJson);
    }

    /**
     * @param pushSetJson {activity, order, coupon}; callback may be null
     */
    public static void setPushSet(String token, String pushSetJson, MyResultCallback<JSONObject> callback) {
        post("setPushSet", callback, "token", token, "push_set", pushSetJson);
    }

    public static void getAddress(String token, MyResultCallback<JSONObject> callback) {
        post("getAddress", callback, "token", token);
    }

    public static void saveAddress(String token, String name, String phone, String province, String city, String area,
                                   String address, MyResultCallback<JSONObject> callback) {
        post("saveAddress", callback, "token", token, "name", name, "phone", phone, "province", province,
                "city", city, "area", area, "address", address);
    }

    //=====广告与版本
    /**
     * Also reports the device's push channel and token; data is null when there is no start ad.
     */
    public static void getStartAd(String token, String push, String deviceToken, boolean pushEnable, MyResultCallback<JSONObject> callback) {
        post("getStartAd", callback, "token", token, "push", push, "device_token", deviceToken,
                "push_enable", pushEnable ? "1" : "0");
    }

    public static void getMainPageAds(String token, MyResultCallback<JSONArray> callback) {
        post("getMainPageAds", callback, "token", token);
    }

    public static void updateVersion(String token, MyResultCallback<JSONObject> callback) {
        post("updateVersion", callback, "token", token);
    }

    //=====购物车
    /**
     * @param salesEntityId only this sales entity's items, null for all
     * @param itemType      only items of this type, null for all
     */
    public static void getShoppingList(String token, String salesEntityId, String itemType, MyResultCallback<JSONObject> callback) {
        post("getShoppingList", callback, "token", token, "sales_entity_id", salesEntityId, "item_type", itemType);
    }

    /**
     * Adds itemNumber to the item's count in the cart.
     */
    public static void addGoods(String itemType, String token, String itemId, int itemNumber, MyResultCallback<JSONObject> callback) {
        post("addGoods", callback, "token", token, "item_type", itemType, "item_id", itemId,
                "item_number", String.valueOf(itemNumber));
    }

    /**
     * Sets the item's count in the cart.
     */
    public static void updateGoods(int itemType, String token, String itemId, int itemNumber, MyResultCallback<JSONObject> callback) {
        post("updateGoods", callback, "token", token, "item_type", String.valueOf(itemType), "item_id", itemId,
                "item_number", String.valueOf(itemNumber));
    }

    /**
     * @param salesEntityItems "type:id", several joined by ","
     */
    public static void deleteGoods(String token, String salesEntityItems, MyResultCallback<JSONObject> callback) {
        post("deleteGoods", callback, "token", token, "sales_entity_items", salesEntityItems);
    }

    //=====订单
    /**
     * @param index 0 all, 1 unpaid, 2 to deliver, 3 to receive, 4 received
     */
    public static void orderList(String token, int index, MyResultCallback<JSONArray> callback) {
        post("orderList", callback, "token", token, "index", String.valueOf(index));
    }

    public static void orderDetail(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("orderDetail", token, orderId, orderType, callback);
    }

    //=====支付
    public static void payInfo(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("payInfo", token, orderId, orderType, callback);
    }

    public static void balancePay(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("balancePay", token, orderId, orderType, callback);
    }

    public static void monthPay(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("monthPay", token, orderId, orderType, callback);
    }

    public static void creditPay(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("creditPay", token, orderId, orderType, callback);
    }

    public static void quotaPay(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("quotaPay", token, orderId, orderType, callback);
    }

    /**
     * Submits the order for payment on a PC.
     */
    public static void taiPay(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("taiPay", token, orderId, orderType, callback);
    }

    /**
     * data {order_string} for Alipay while unpaid; status 120006 once paid.
     */
    public static void buyAlipay(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("buyAlipay", token, orderId, orderType, callback);
    }

    /**
     * data {appid, partnerid, prepayid, noncestr, timestamp, package, sign} while unpaid; status 120006 once paid.
     */
    public static void buyWeixin(String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        orderCall("buyWeixin", token, orderId, orderType, callback);
    }

    /**
     * 结合账户支付
     */
    public static void umfPay(String token, String orderId, MyResultCallback<JSONObject> callback) {
        post("umfPay", callback, "token", token, "order_id", orderId);
    }

    private static void orderCall(String call, String token, String orderId, int orderType, MyResultCallback<JSONObject> callback) {
        post(call, callback, "token", token, "order_id", orderId, "order_type", String.valueOf(orderType));
    }

    /**
     * keyValues: field name, value, ...; null values are left out.
     */
    private static void post(String call, MyResultCallback<?> callback, String... keyValues) {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                builder.add(keyValues[i], keyValues[i + 1]);
            }
        }
        send(call, builder.build(), callback);
    }

    private static void send(String call, RequestBody body, final MyResultCallback<?> callback) {
        Request request;
        try {
            request = new Request.Builder().url(getHost() + "api/" + call).post(body).build();
        } catch (IllegalArgumentException e) {
            deliver(callback, -1, "服务器地址错误", null);
            return;
        }
        if (callback != null) {
            callback.onStart();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, -1, "网络连接失败，请检查网络", null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int status;
                String msg;
                Object data = null;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    status = json.optInt("status", -1);
                    msg = json.optString("msg");
                    data = json.isNull("data") ? null : json.opt("data");
                } catch (Exception e) {
                    status = -1;
                    msg = "服务器错误(" + response.code() + ")";
                } finally {
                    response.close();
                }
                deliver(callback, status, msg, data);
            }
        });
    }

    private static void deliver(final MyResultCallback<?> callback, final int status, final String msg, final Object data) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(status, msg, data);
            }
        });
    }
}
