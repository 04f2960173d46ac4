/*
 * A single compile-time string constant, inlined into any class that reads it.
 */
package com.quaravik.tuan.payUtil.weixinpay;

public class PayConstant {

    // 微信开放平台的AppID
    public static final String WENXIN_APPID = "YOUR_WEIXIN_APPID";
}
