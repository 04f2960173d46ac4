// Stand-in for WeChat's old SDK com.tencent.mm.sdk.modelbase.BaseReq (not served): a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
