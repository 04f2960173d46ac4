/*
 * Callers set a listener, then call buyAlipay. The server's order string goes to a background
 * thread that runs the Alipay SDK. Its result map is posted back to the main looper and turned
 * into a listener call. The listener is read only when a result arrives, so it can be set after
 * buyAlipay as long as that happens before the response.
 */
package com.quaravik.tuan.payUtil.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.SPManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * 支付宝支付：从服务器取订单信息，调起支付宝，结果回到主线程
 */
public class ZhifubaoPay {

    /**
     * May stay null; both handleResult and fail check it and then drop the result silently.
     */
    private OnPayListener onPayListener;
    /**
     * Bound to the main looper, so listener calls run on the UI thread whichever thread posts
     * them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setOnPayListener(OnPayListener onPayListener) {
        this.onPayListener = onPayListener;
    }

    public void buyAlipay(String orderID, int orderType, final Activity activity) {
        String token = SPManager.getInstance(activity).getUserToken();
        OKHttpUtils.buyAlipay(token, orderID, orderType, new MyResultCallback<JSONObject>(activity, "支付宝支付...") {

            @Override
            public void onResponse(JSONObject response) {
                // A null response, or a missing or empty order_string (e.g. {} gives optString's
                // empty string), both end as a server-error failure.
                String orderInfo = response == null ? null : response.optString("order_string");
                if (TextUtils.isEmpty(orderInfo)) {
                    fail("服务器错误", "order_string为空");
                } else {
                    pay(activity, orderInfo);
                }
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                fail("服务器错误", msg);
            }
        });
    }

    // 支付宝的支付调用会阻塞，放在子线程
    private void pay(final Activity activity, final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                final Map<String, String> result = payTask.payV2(orderInfo, true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResult(result);
                    }
                });
            }
        }).start();
    }

    // 9000 支付成功，8000 正在处理中，其他为失败
    private void handleResult(Map<String, String> result) {
        if (onPayListener == null) {
            return;
        }
        String resultStatus = result.get("resultStatus");
        String memo = result.get("memo");
        // Putting the constant first avoids a null pointer when resultStatus is absent; a missing
        // status lands in the failure branch.
        if ("9000".equals(resultStatus)) {
            onPayListener.onSuccess();
        } else if ("8000".equals(resultStatus)) {
            onPayListener.onPayLoadding(memo);
        } else {
            onPayListener.onFail("支付失败", memo);
        }
    }

    private void fail(String title, String msg) {
        if (onPayListener != null) {
            onPayListener.onFail(title, msg);
        }
    }

    public interface OnPayListener {

        void onSuccess();

        void onFail(String title, String msg);

        void onPayLoadding(String msg);
    }
}
