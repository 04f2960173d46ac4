/*
 * Callback that takes the WeChat SDK's BaseResp as its only argument.
 */
package com.quaravik.tuan.listener;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 微信登录结果回调
 */
public interface WxRespListener {

    void onResp(BaseResp baseResp);
}
