// Stand-in for WeChat's old SDK com.tencent.mm.sdk.openapi.IWXAPIEventHandler (not served): receives
// WeChat's answers read back by IWXAPI.handleIntent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
