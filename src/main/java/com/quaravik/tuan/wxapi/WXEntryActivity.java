/*
 * Receives the SDK's callback intent and forwards the response to the static listener in AppUtils
 * before closing. The API is created with false as the signature-check argument. The activity
 * finishes on every path, whether or not the SDK handles the intent.
 */
package com.quaravik.tuan.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quaravik.tuan.payUtil.weixinpay.PayConstant;
import com.quaravik.tuan.util.AppUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信登录结果的回调页面，把结果交给AppUtils.mWxRespListener后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, PayConstant.WENXIN_APPID, false);
        // An intent the SDK does not handle closes the screen at once; otherwise onResp finishes
        // it.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // When no listener is registered the response is dropped, but the screen still closes.
        if (AppUtils.mWxRespListener != null) {
            AppUtils.mWxRespListener.onResp(resp);
        }
        finish();
    }
}
