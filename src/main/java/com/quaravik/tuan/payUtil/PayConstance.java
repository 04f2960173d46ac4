/*
 * One static, app-wide listener slot; each assignment replaces the previous listener.
 */
package com.quaravik.tuan.payUtil;

import com.quaravik.tuan.listener.IntStrResultListener;

public class PayConstance {

    /**
     * 微信支付结果回调，由WXPayEntryActivity传回errCode和errStr
     */
    public static IntStrResultListener wxPayResultListener;
}
