/*
 * Receives the SDK's pay callback intent, hands the result to the static listener in PayConstance,
 * and finishes. The app id comes from PayConstant, and the API is created with the two-argument
 * createWXAPI. The screen closes on both paths, whether or not the intent is handled.
 */
package com.quaravik.tuan.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quaravik.tuan.payUtil.PayConstance;
import com.quaravik.tuan.payUtil.weixinpay.PayConstant;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果的回调页面，把errCode和errStr交给PayConstance.wxPayResultListener后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, PayConstant.WENXIN_APPID);
        // If handleIntent returns false the screen closes at once, because no response will be
        // delivered.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (PayConstance.wxPayResultListener != null) {
            // Only errCode and errStr are passed on; the other fields of resp are not.
            PayConstance.wxPayResultListener.result(resp.errCode, resp.errStr);
        }
        finish();
    }
}
