/*
 * Lets the user pay for one order with one of up to eight methods, then sends the order id, order
 * type and user token to the server call, SDK or payment page for that method. onCreateData reads
 * the order from the intent and fetches pay info, and handlePayInfo shows, enables and preselects
 * methods from that reply. The confirm button runs submitPay, which hands off to the method whose
 * box is checked. Alipay and WeChat payments are confirmed by a server polling loop driven by
 * myHandler, while the account-based methods finish on their own server reply. Each path ends in
 * paySuccess, payWithTaiFinish or payFail, which either return a result to the calling page or
 * open the home or order list page.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BtBaseDialog;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.dialog.LoadingDialog;
import com.quaravik.tuan.dialog.PaySuccessDialog;
import com.quaravik.tuan.listener.IntResultListener;
import com.quaravik.tuan.listener.IntStrResultListener;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.payUtil.PayConstance;
import com.quaravik.tuan.payUtil.alipay.ZhifubaoPay;
import com.quaravik.tuan.payUtil.weixinpay.PayConstant;
import com.quaravik.tuan.util.Constants;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 订单（在线）支付页面
 */
public class PayOrderActivity extends MyBaseActivity {

    // 支付相关
    private CheckBox preCheck, aliCheck, wxCheck;
    /**
     * Once a box has changeListener attached, checking it unchecks the other seven. submitPay
     * reads the boxes in a fixed order to pick the method.
     */
    private CheckBox monthCheck, creditCheck, quotaCheck, taiCheck;
    private CheckBox umfCheck;
    /**
     * Sent with the user token in every server pay call, and passed on to UmfPayActivity by
     * umfPay.
     */
    private String orderID;
    /**
     * Read from the "type" extra, defaulting to 0, and sent next to orderID in each server call.
     */
    private int orderType;
    private TextView moneyTV;
    /**
     * Amount in cents. It is seeded from the intent, then overwritten by order_pay from the
     * server; 1999 shows as ￥19.99.
     */
    private int payMoney;
    /**
     * Created on the first wxPay call and reused for later attempts.
     */
    private IWXAPI wxApi;
    /**
     * Shared by aliCheckPay and wxCheckPay, which create it once and reuse it. In this file only
     * paySuccess and payWithTaiFinish dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Built on the first payFail and reused. Its title and both button listeners are set again on
     * each failure.
     */
    private BtBaseDialog payFailDialog;
    // 是否是其他页面跳转过来，true直接返回原页面，结束此页面
    private boolean backToPreAct;

    @Override
    public int getBaseLayout() {
        return R.layout.act_pay_order;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        // listener's R.id.left case finishes the page, so back and the pay rows share one click
        // handler.
        addBackListener(listener);
        setTitle("在线支付");
        // initView runs before the request so that handlePayInfo finds every view and CheckBox
        // already bound.
        initView();
        // 支付界面传递过来的参数，订单类型，订单id
        Intent in = getIntent();
        orderID = in.getStringExtra("orderID");
        orderType = in.getIntExtra("type", 0);
        // Only holds until handlePayInfo replaces it with the server's order_pay.
        payMoney = in.getIntExtra("payMoney", 0);
        // Defaults to false. In that case success and failure open pages themselves instead of
        // returning a result.
        backToPreAct = in.getBooleanExtra("backToPreAct", false);

        // Until this answers, only the Alipay or WeChat box chosen in initView is checked.
        requestpayInfo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending poll messages are dropped so that no further check is started from the queue
        // after the page is gone.
        myHandler.removeMessages(ALIPAY);
        myHandler.removeMessages(WXPAY);
    }

    /**
     * Binds the views and preselects a method from the last saved pay type.
     */
    private void initView() {
        moneyTV = (TextView) findViewById(R.id.text0);
        preCheck = (CheckBox) findViewById(R.id.checkbox);
        aliCheck = (CheckBox) findViewById(R.id.checkbox0);
        wxCheck = (CheckBox) findViewById(R.id.checkbox1);
        monthCheck = (CheckBox) findViewById(R.id.checkbox2);
        creditCheck = (CheckBox) findViewById(R.id.checkbox3);
        quotaCheck = (CheckBox) findViewById(R.id.checkbox4);
        umfCheck = (CheckBox) findViewById(R.id.checkbox5);
        taiCheck = (CheckBox) findViewById(R.id.checkbox6);

        // Only the confirm button and the first three rows get click handlers here. The other rows
        // get listener in handlePayInfo, once the server makes them visible.
        findViewById(R.id.btn_confirm).setOnClickListener(listener);
        findViewById(R.id.layout).setOnClickListener(listener);
        findViewById(R.id.layout0).setOnClickListener(listener);
        findViewById(R.id.layout1).setOnClickListener(listener);

        // savePayType stores 1 after an Alipay attempt, and 1 is the only value mapped to Alipay
        // here. Any other stored value, such as 3 after a prepaid payment, preselects WeChat.
        // handlePayInfo clears this choice when pay info arrives.
        int payType = SPManager.getInstance(this).getPayType();
        if (payType == 1) {
            aliCheck.setChecked(true);
        } else {
            wxCheck.setChecked(true);
        }
    }

    // 网络 请求支付信息
    private void requestpayInfo() {
        String token = SPManager.getInstance().getUserToken();
        OKHttpUtils.payInfo(token, orderID, orderType, new MyResultCallback<JSONObject>(this, "获取支付信息") {

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                // On failure only a toast shows. handlePayInfo never runs, so the initView
                // preselection stays and no extra rows appear.
                ToastUtil.showShortText(msg);
            }

            @Override
            public void onResponse(JSONObject response) {
                // Everything about which methods show, are enabled and are preselected comes from
                // this one reply.
                handlePayInfo(response);
            }

        });
    }

    /**
     * 处理支付信息，包括是否可用的判断
     *
     * @param response
     */
    private void handlePayInfo(JSONObject response) {
        // These defaults apply when response is null. Every usable flag is 0, so the extra rows
        // stay hidden, prepaid, Alipay and WeChat are disabled, and the amount shows ￥0.00.
        int order_pay = 0;// 需要支付的金额
        String balance_info = "使用预付款支付";
        int balance_use = 0;// 预付款是否可用

        String ali_info = "使用支付宝支付";
        int aliEnable = 0;

        String weixin_info = "使用微信支付";
        int wxEnable = 0;

        int month_all = 0;// 月付款总额
        int month_remaining = 0;// 月付款剩余额度
        int month_use = 0;// 月付款是否能用
        int credit = 0;

        int quota_all = 0, quota_remaining = 0, quota_use = 0;
        int umf_use = 0;
        int taiyang = 0;

        if (response != null) {
            // optInt and optString return 0 and an empty string for missing keys. An absent flag
            // therefore counts as unusable, and an absent text leaves the layout's own label.
            order_pay = response.optInt("order_pay");
            balance_info = response.optString("balance_info");
            balance_use = response.optInt("balance_usable");

            ali_info = response.optString("ali_info");
            aliEnable = response.optInt("alipay_usable");
            weixin_info = response.optString("weixin_info");
            wxEnable = response.optInt("weixin_usable");

            month_all = response.optInt("month_all");
            month_remaining = response.optInt("month_remaining");
            month_use = response.optInt("month_usable");

            credit = response.optInt("credit_usable");
            // 企业额度支付
            quota_all = response.optInt("quota_all");
            quota_remaining = response.optInt("quota_remaining");
            quota_use = response.optInt("quota_usable");

            //结合账户支付
            umf_use = response.optInt("umf_usable");

            taiyang = response.optInt("tai_usable");
        }


        // Empty texts are skipped so that the labels keep their layout text.
        if (!TextUtils.isEmpty(balance_info)) {
            TextView balance_infoTv = (TextView) findViewById(R.id.text2);
            balance_infoTv.setText(balance_info);
        }

        if (!TextUtils.isEmpty(ali_info)) {
            TextView ali_infoTv = (TextView) findViewById(R.id.text3);
            ali_infoTv.setText(ali_info);
        }

        if (!TextUtils.isEmpty(weixin_info)) {
            TextView weixin_infoTv = (TextView) findViewById(R.id.text4);
            weixin_infoTv.setText(weixin_info);
        }


        // Amounts are in cents: an order_pay of 2550 displays as ￥25.50.
        payMoney = order_pay;
        moneyTV.setText(String.format("￥%.2f", payMoney / 100d));

        // 默认方式，支付宝和微信
        int payType = 1;

        // The monthly row appears only when the account has a monthly limit; month_use then
        // decides whether it can be chosen.
        if (month_all > 0) {
            // 月付
            View layout2 = findViewById(R.id.layout2);
            layout2.setVisibility(View.VISIBLE);
            layout2.setOnClickListener(listener);
            TextView monthCanTv = (TextView) findViewById(R.id.tv00);
            // month_remaining is in cents, so 120000 is shown as ￥1200.00 of available limit.
            monthCanTv.setText(String.format("(可用额度￥%.2f)", month_remaining / 100d));
            // response cannot be null here, because month_all can only exceed 0 after it was read
            // from response.
            String month_info = response.optString("month_info");
            if (!TextUtils.isEmpty(month_info)) {
                TextView month_infoTv = (TextView) findViewById(R.id.text5);
                month_infoTv.setText(month_info);
            }


            // Only a usable monthly box gets changeListener, the active title colour and the icon.
            // Otherwise the row stays visible, and tapping it toasts the month_info text.
            if (month_use > 0) {
                payType = 3;
                monthCheck.setOnCheckedChangeListener(changeListener);
                TextView monthTv = (TextView) findViewById(R.id.tv_title);
                monthTv.setTextColor(getResources().getColor(R.color.text_565656));
                ImageView monthImgView = (ImageView) findViewById(R.id.img1);
                monthImgView.setImageResource(R.mipmap.icon_monthpay);
                monthCheck.setEnabled(true);
            } else {
                monthCheck.setEnabled(false);
            }
        }


        // 企业额度支付
        if (quota_all > 0) {
            // Follows the monthly pattern. quota_all reveals the row, and quota_use enables it and
            // makes quota (4) the default over monthly (3).
            View layout4 = findViewById(R.id.layout4);
            layout4.setVisibility(View.VISIBLE);
            layout4.setOnClickListener(listener);
            TextView quotaCanTv = (TextView) findViewById(R.id.tv05);
            quotaCanTv.setText(String.format("(可用额度￥%.2f)", quota_remaining / 100d));
            String quota_info = response.optString("quota_info");
            if (!TextUtils.isEmpty(quota_info)) {
                TextView quota_infoTv = (TextView) findViewById(R.id.tv06);
                quota_infoTv.setText(quota_info);
            }

            if (quota_use > 0) {
                payType = 4;
                quotaCheck.setOnCheckedChangeListener(changeListener);
                TextView quotaTv = (TextView) findViewById(R.id.tv04);
                quotaTv.setTextColor(getResources().getColor(R.color.text_565656));
                ImageView quotaImgView = (ImageView) findViewById(R.id.img2);
                quotaImgView.setImageResource(R.mipmap.icon_monthpay);
                quotaCheck.setEnabled(true);
            } else {
                quotaCheck.setEnabled(false);
            }
        }

        //结合账户支付
        if (umf_use == 1) {

            // umf_use must equal exactly 1 here, while the monthly and quota flags accept any
            // value above 0.
            String umf_name = response.optString("umf_name");
            String umf_info = response.optString("umf_info");
            View layout = findViewById(R.id.layout5);
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(listener);
            // Once shown, the umf box keeps its layout enabled state and gets changeListener. Its
            // row toggles it without an enabled check.
            umfCheck.setOnCheckedChangeListener(changeListener);
            if (!TextUtils.isEmpty(umf_info)) {
                TextView umf_infoTv = (TextView) findViewById(R.id.tv08);
                umf_infoTv.setText(umf_info);
            }
            if (!TextUtils.isEmpty(umf_name)) {
                TextView umf_nameTv = (TextView) findViewById(R.id.tv07);
                umf_nameTv.setText(umf_name);
            }


            // umf becomes the default only when Alipay, WeChat and quota are all unusable. With
            // month_use 1 and those three off, payType goes from 3 to 6.
            if (aliEnable != 1 && wxEnable != 1 && quota_use == 0) {
                payType = 6;
            }
        }


        // Prepaid overrides every earlier default: with month_usable 1 and balance_usable 1,
        // payType ends at 2.
        if (balance_use > 0) {
            ToastUtil.showShortText("预付款金额足够，默认使用预付款");
            payType = 2;
            preCheck.setOnCheckedChangeListener(changeListener);
            TextView prepayTV = (TextView) findViewById(R.id.text1);
            prepayTV.setTextColor(getResources().getColor(R.color.text_565656));
            ImageView prepayImgView = (ImageView) findViewById(R.id.img0);
            prepayImgView.setImageResource(R.mipmap.icon_prepay);
            preCheck.setEnabled(true);
        } else {
            preCheck.setEnabled(false);
        }

        // Alipay and WeChat are disabled unless their flag is exactly 1. Unchecking here undoes a
        // preselection made in initView.
        if (aliEnable != 1) {
            aliCheck.setChecked(false);
            aliCheck.setEnabled(false);
            TextView tv = (TextView) findViewById(R.id.tv01);
            tv.setTextColor(getResources().getColor(R.color.text_B7B7B7));
        } else {
            // Only a usable box gets changeListener, so only it unchecks the others when ticked.
            aliCheck.setOnCheckedChangeListener(changeListener);
        }

        if (wxEnable != 1) {
            wxCheck.setChecked(false);
            wxCheck.setEnabled(false);
            TextView tv = (TextView) findViewById(R.id.tv02);
            tv.setTextColor(getResources().getColor(R.color.text_B7B7B7));
        } else {
            wxCheck.setOnCheckedChangeListener(changeListener);
        }

        // Credit is the last default that can override all earlier choices. With credit 1 and
        // balance_usable 1, credit is still preselected.
        if (credit == 1) {
            // 账期支付
            payType = 5;
            View layout3 = findViewById(R.id.layout3);
            layout3.setVisibility(View.VISIBLE);
            layout3.setOnClickListener(listener);
            creditCheck.setOnCheckedChangeListener(changeListener);
            creditCheck.setEnabled(true);


        }

        // 泰摇
        if (taiyang == 1) {
            // The row is shown, enabled and given changeListener only when tai_usable is exactly
            // 1.
            View layout6 = findViewById(R.id.layout6);
            layout6.setVisibility(View.VISIBLE);
            layout6.setOnClickListener(listener);
            taiCheck.setOnCheckedChangeListener(changeListener);
            taiCheck.setEnabled(true);
            // With no other usable method, tai becomes the default.
            if (payType == 1 && aliEnable != 1 && wxEnable != 1) {
                // Because payType must still be 1, tai never replaces a monthly, quota, umf,
                // prepaid or credit default.
                payType = 7;
            }
            String tai_info = response.optString("tai_info");
            if (!TextUtils.isEmpty(tai_info)) {
                TextView tai_infoTv = (TextView) findViewById(R.id.tv10);
                tai_infoTv.setText(tai_info);
            }
        }
        // All boxes are cleared first, so the switch leaves exactly one checked, whether or not
        // that box has changeListener attached.
        preCheck.setChecked(false);
        wxCheck.setChecked(false);
        monthCheck.setChecked(false);
        aliCheck.setChecked(false);
        creditCheck.setChecked(false);
        quotaCheck.setChecked(false);
        umfCheck.setChecked(false);
        taiCheck.setChecked(false);


        switch (payType) {
            case 1:
                // payType 1, the value left when no block changed it, selects the WeChat box.
                wxCheck.setChecked(true);
                break;
            case 2:
                preCheck.setChecked(true);
                break;
            case 3:
                monthCheck.setChecked(true);
                break;
            case 4:
                quotaCheck.setChecked(true);
                break;
            case 5:
                creditCheck.setChecked(true);
                break;
            case 6:
                umfCheck.setChecked(true);
                break;
            case 7:
                taiCheck.setChecked(true);
                break;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code UMFPAYResult and a "success" result goes on to
        // paySuccess. Any other outcome leaves the page as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UMFPAYResult:
                    String result = data.getStringExtra("result");
                    if ("success".equals(result)) {
                        paySuccess();
                    }
                    break;
            }
        }
    }

    // 支付核心方法
    private void submitPay() {
        // The first checked box in this order wins. With none checked, for example after the user
        // unticks the selected row, only a toast shows.
        if (preCheck.isChecked()) {
            prePay();
        } else if (aliCheck.isChecked()) {
            aliPay();
        } else if (wxCheck.isChecked()) {
            wxPay();
        } else if (monthCheck.isChecked()) {
            monthPay();
        } else if (creditCheck.isChecked()) {
            creditPay();
        } else if (quotaCheck.isChecked()) {
            quotaPay();
        } else if (umfCheck.isChecked()) {
            umfPay();
        } else if (taiCheck.isChecked()) {
            taiPay();
        } else {
            ToastUtil.showShortText("请至少选择一种支付方式");
        }
    }

    /**
     * ALIPAY and WXPAY are myHandler message codes. UMFPAYResult is the request code passed by
     * umfPay and matched in onActivityResult.
     */
    private final int ALIPAY = 100;
    private final int WXPAY = 101;
    private final int UMFPAYResult = 102;

    /**
     * Drives the polling that confirms payment. Each ALIPAY or WXPAY message triggers one more
     * server check. onDestroy removes both message types, and a check answered after that posts
     * one more that stops here, so the loop stops with the page.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages delivered after the page is finishing or destroyed are dropped here, which
            // ends the loop.
            if (isPageGone()) {
                return;
            }
            switch (msg.what) {
                case ALIPAY:
                    aliCheckPay();
                    break;
                case WXPAY:
                    wxCheckPay();
                    break;
            }

        }
    };

    /**
     * 服务器再次请求支付宝的金额是否成功到账
     */
    private void aliCheckPay() {
        // Created on first use and reused, so repeated polls show one dialog rather than stacking
        // new ones.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(PayOrderActivity.this, R.style.loadingDialog);
        }
        loadingDialog.setHintText("支付结果确认中...");
        loadingDialog.show();
        // Made non-cancelable so the user cannot dismiss it while confirmation runs.
        loadingDialog.setCancelable(false);
        String token = SPManager.getInstance().getUserToken();
        // Each reply ends either in paySuccess or in one more check 1000 ms later. Polling lasts
        // until the server reports error 120006 or the page is gone.
        OKHttpUtils.buyAlipay(token, orderID, orderType, new MyResultCallback<JSONObject>() {


            @Override
            public void onFail(JSONObject response, int error, String msg) {
                // Only error 120006 ends the loop with paySuccess. A normal response just
                // schedules another check.
                if (error == 120006) {
                    // 支付宝已经支付
                    paySuccess();
                } else {
                    ToastUtil.showShortText(msg);
                    // Other errors toast the message and keep polling, so a failing server shows a
                    // toast about once a second.
                    myHandler.sendEmptyMessageDelayed(ALIPAY, 1000);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                myHandler.sendEmptyMessageDelayed(ALIPAY, 1000);
            }
        });
    }

    /**
     * 服务器再次请求支微信的金额是否成功到账
     */
    private void wxCheckPay() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(PayOrderActivity.this, R.style.loadingDialog);
        }
        loadingDialog.setHintText("支付结果确认中...");
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        String token = SPManager.getInstance().getUserToken();
        // This is the same buyWeixin call that wxPay uses to start a payment. Here the reply body
        // is ignored and the call only serves as a check.
        OKHttpUtils.buyWeixin(token, orderID, orderType, new MyResultCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                myHandler.sendEmptyMessageDelayed(WXPAY, 1000);
            }

            @Override
            public void onFail(JSONObject response, int error, String msg) {
                if (error == 120006) {
                    // 微信已经支付
                    paySuccess();
                } else {
                    // Unlike aliCheckPay, other errors retry without a toast.
                    myHandler.sendEmptyMessageDelayed(WXPAY, 1000);
                }
            }
        });
    }


    private void prePay() {
        String token = SPManager.getInstance(PayOrderActivity.this).getUserToken();
        // A normal reply counts as paid at once, so prepaid needs no polling. Failure only toasts
        // the server message and leaves the selection as it is.
        OKHttpUtils.balancePay(token, orderID, orderType, new MyResultCallback<JSONObject>(PayOrderActivity.this, "支付中...", true, true) {


            @Override
            public void onResponse(JSONObject response) {
                paySuccess();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
        // Saved as soon as the request is sent, before any reply arrives. Any value other than 1
        // makes initView preselect WeChat on the next visit.
        SPManager.getInstance(PayOrderActivity.this).savePayType(3);
    }

    private void aliPay() {
        // ZhifubaoPay reports through this listener. onSuccess and onPayLoadding both start server
        // polling, and onFail opens the failure dialog.
        ZhifubaoPay pay_alipay = new ZhifubaoPay();
        pay_alipay.setOnPayListener(new ZhifubaoPay.OnPayListener() {
            @Override
            public void onSuccess() {
                aliCheckPay();
                // 统计支付
                MobclickAgent.onEvent(PayOrderActivity.this, "Settlement_Successful_payment_Ali");
            }


            @Override
            public void onFail(String title, String msg) {
                payFail(title, msg);
            }

            @Override
            public void onPayLoadding(String msg) {
                aliCheckPay();
            }
        });
        pay_alipay.buyAlipay(orderID, orderType, this);
        // 统计支付方式
        MobclickAgent.onEvent(this, "Settlement_payment_method_Alipay");
        // Stores 1, the one value initView maps to Alipay.
        SPManager.getInstance(PayOrderActivity.this).savePayType(1);
    }

    private void wxPay() {
        // Created lazily with PayConstant.WENXIN_APPID and kept for later attempts.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, PayConstant.WENXIN_APPID);
        }
        String token = SPManager.getInstance().getUserToken();
        // The server returns the signed order fields. The page forwards them to the WeChat SDK
        // only when all six text fields are present.
        OKHttpUtils.buyWeixin(token, orderID, orderType, new MyResultCallback<JSONObject>(PayOrderActivity.this, "微信支付...") {

            @Override
            public void onResponse(JSONObject response) {
                String appid = response.optString("appid");
                String partnerid = response.optString("partnerid");
                String prepayid = response.optString("prepayid");
                String noncestr = response.optString("noncestr");
                // timestamp is read as an int and converted to the string that PayReq.timeStamp
                // holds.
                int timestamp = response.optInt("timestamp");
                String package_2 = response.optString("package");
                String sign = response.optString("sign");

                // Fields are checked in order and the first empty one is named in the failure
                // dialog; a missing prepayid shows "prepayid为空".
                if (TextUtils.isEmpty(appid)) {
                    payFail("服务器错误", "appid为空");
                } else if (TextUtils.isEmpty(partnerid)) {
                    payFail("服务器错误", "partnerid为空");
                } else if (TextUtils.isEmpty(prepayid)) {
                    payFail("服务器错误", "prepayid为空");
                } else if (TextUtils.isEmpty(noncestr)) {
                    payFail("服务器错误", "noncestr为空");
                } else if (TextUtils.isEmpty(package_2)) {
                    payFail("服务器错误", "package为空");
                } else if (TextUtils.isEmpty(sign)) {
                    payFail("服务器错误", "sign为空");
                } else {
                    PayReq req = new PayReq();
                    req.appId = appid;
                    req.partnerId = partnerid;
                    req.prepayId = prepayid;
                    req.nonceStr = noncestr;
                    req.timeStamp = String.valueOf(timestamp);
                    req.packageValue = package_2;
                    req.sign = sign;
                    // Hands the assembled request to the WeChat app through the SDK.
                    wxApi.sendReq(req);
                }
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                payFail("服务器错误", msg);
            }
        });

        // 统计支付方式
        MobclickAgent.onEvent(this, "Settlement_payment_method_wechat");
        // Stores 0, so the next visit preselects WeChat.
        SPManager.getInstance(PayOrderActivity.this).savePayType(0);
        // A static listener in PayConstance, replaced on every wxPay call. Result 0 starts server
        // polling; -2 shows "用户取消" when errorMsg is empty; any other code shows a WeChat error.
        PayConstance.wxPayResultListener = new IntStrResultListener() {
            @Override
            public void result(int result, String errorMsg) {
                if (result == 0) {
                    // Only the success branch clears the static listener. After a cancel or an
                    // error it stays set until the next wxPay replaces it.
                    PayConstance.wxPayResultListener = null;
                    // 向服务器确认支付结果
                    wxCheckPay();
                } else if (result == -2) {
                    String content = TextUtils.isEmpty(errorMsg) ? "用户取消" : errorMsg;
                    payFail("支付失败", content);
                } else {
                    String content = TextUtils.isEmpty(errorMsg) ? "微信服务器返回错误" : errorMsg;
                    payFail("支付失败", content);
                }
            }
        };
    }

    private void monthPay() {
        String token = SPManager.getInstance(PayOrderActivity.this).getUserToken();
        // Like prePay, a normal reply counts as paid, and a failure only toasts the server
        // message.
        OKHttpUtils.monthPay(token, orderID, orderType, new MyResultCallback<JSONObject>(PayOrderActivity.this, "支付中...", true, true) {

            @Override
            public void onResponse(JSONObject response) {
                paySuccess();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
        // Any stored value other than 1, this 4 included, preselects WeChat in initView.
        SPManager.getInstance(PayOrderActivity.this).savePayType(4);
    }

    private void creditPay() {
        String token = SPManager.getInstance(PayOrderActivity.this).getUserToken();
        // Credit payment settles on the server reply in the same way as prePay and monthPay.
        OKHttpUtils.creditPay(token, orderID, orderType, new MyResultCallback<JSONObject>(PayOrderActivity.this, "支付中...", true, true) {

            @Override
            public void onResponse(JSONObject response) {
                paySuccess();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
        SPManager.getInstance(PayOrderActivity.this).savePayType(5);
    }

    private void quotaPay() {
        String token = SPManager.getInstance(PayOrderActivity.this).getUserToken();
        // Quota payment also settles on one server reply, with no polling.
        OKHttpUtils.quotaPay(token, orderID, orderType, new MyResultCallback<JSONObject>(PayOrderActivity.this, "支付中...", true, true) {

            @Override
            public void onResponse(JSONObject response) {
                paySuccess();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
        SPManager.getInstance(PayOrderActivity.this).savePayType(6);
    }

    private void umfPay() {
        // Payment for this route happens in UmfPayActivity, which receives only the order id, and
        // no pay type is saved. The outcome returns through onActivityResult under UMFPAYResult.
        Intent intent = new Intent(this, UmfPayActivity.class);
        intent.putExtra("orderId", orderID);
        startActivityForResult(intent, UMFPAYResult);
    }

    private void taiPay() {
        String token = SPManager.getInstance(PayOrderActivity.this).getUserToken();
        // A normal reply only submits the order. payWithTaiFinish then tells the user to finish
        // paying on a computer, instead of reporting a payment.
        OKHttpUtils.taiPay(token, orderID, orderType, new MyResultCallback<JSONObject>(PayOrderActivity.this, "支付中...", true, true) {

            @Override
            public void onResponse(JSONObject response) {
                payWithTaiFinish();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
        SPManager.getInstance(PayOrderActivity.this).savePayType(7);
    }

    /**
     * 支付成功
     */
    private void paySuccess() {
        // A check answered after the user left the page has no page to show its dialog on.
        if (isPageGone()) {
            // In that case only a toast reports the success; no dialog or result follows.
            ToastUtil.showShortText("订单支付成功");
            return;
        }
        // Closes the confirmation dialog left open by the polling checks.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // When returning to the caller, the static refresh flags in Constants are set and
        // "success" is sent back with RESULT_OK before finishing.
        if (backToPreAct) {
            ToastUtil.showShortText("订单支付成功");
            Constants.needRefreshOrderDetail = true;
            Constants.needRefreshOrderList = true;
            Constants.needRefreshAllOrderList = true;
            Constants.needRefreshUnpayOrderList = true;
            Intent intent = new Intent();
            intent.putExtra("result", "success");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Dialog result 1 opens the home page. Any other value opens the order list at tab 2,
            // whereas payWithTaiFinish uses tab 1.
            PaySuccessDialog dialog = new PaySuccessDialog(PayOrderActivity.this, new IntResultListener() {
                @Override
                public void result(int result) {
                    if (result == 1) {
                        // 跳转到首页
                        toMainPage();
                    } else {
                        toOrderListPage(2);
                    }

                }
            });
            dialog.show();
        }
    }

    /**
     * 泰摇支付完成结束
     */
    private void payWithTaiFinish() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Same two exits as paySuccess. The caller still receives "success" although payment is
        // still due on a computer.
        if (backToPreAct) {
            ToastUtil.showShortText("订单提交成功，请到电脑端完成支付");
            Constants.needRefreshOrderDetail = true;
            Constants.needRefreshOrderList = true;
            Constants.needRefreshAllOrderList = true;
            Constants.needRefreshUnpayOrderList = true;
            Intent intent = new Intent();
            intent.putExtra("result", "success");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            PaySuccessDialog dialog = new PaySuccessDialog(PayOrderActivity.this, new IntResultListener() {
                @Override
                public void result(int result) {
                    if (result == 1) {
                        // 跳转到首页
                        toMainPage();
                    } else {

                        toOrderListPage(1);
                    }

                }
            });
            // The title and the red message are replaced so that the shared success dialog reads
            // as a submission.
            dialog.setTitle("提交成功");
            dialog.setMsgRed("请登录电脑端完成支付");
            dialog.show();
        }
    }

    /**
     * True once the page is finishing or destroyed, when no dialog can be shown on it.
     */
    private boolean isPageGone() {
        // isDestroyed exists only from API 17, so a SDK_INT above JELLY_BEAN (16) guards the call.
        // Older devices rely on isFinishing alone.
        return isFinishing() || (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed());
    }

    /**
     * 支付失败
     */
    private void payFail(String title, String msg) {
        if (isPageGone()) {
            // Without a usable page, the failure is reported only as a toast of msg.
            ToastUtil.showShortText(msg);
            return;
        }

        // 显示支付失败对话框
        if (payFailDialog == null) {
            payFailDialog = new BtBaseDialog(PayOrderActivity.this, R.style.loadingDialog);
        }

        // With title "支付失败" and msg "用户取消", the title shows 支付失败 on one line and 用户取消 on the next.
        if (TextUtils.isEmpty(msg)) {
            payFailDialog.getTitle_text().setText(title);
        } else {
            payFailDialog.getTitle_text().setText(title + "\n" + msg);
        }

        payFailDialog.getLeftBtn().setText("以后再付");
        // 以后再付 either returns "cancel" to the caller with RESULT_OK or opens the order list at tab
        // 1. In both cases this page finishes.
        payFailDialog.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payFailDialog.dismiss();
                if (backToPreAct) {
                    Intent intent = new Intent();
                    intent.putExtra("result", "cancel");
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    toOrderListPage(1);
                }
            }
        });
        payFailDialog.getRightBtn().setText("继续支付");
        // 继续支付 reruns submitPay with whichever box is still checked, so the same method is tried
        // again.
        payFailDialog.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payFailDialog.dismiss();
                submitPay();
            }
        });
        payFailDialog.show();
    }

    /**
     * 跳转到首页
     */
    private void toMainPage() {
        // Unlike toOrderListPage, this does not finish the pay page.
        Intent in = new Intent(this, FirstPageActivity.class);
        startActivity(in);
    }

    /**
     * 跳转到订单列表页面并结束此页面
     *
     * @param index 订单列表的标签页
     */
    private void toOrderListPage(int index) {
        Intent intent = new Intent();
        intent.setClass(PayOrderActivity.this, MyOrdersActivity.class);
        intent.putExtra("index", index);
        startActivity(intent);
        // Finishing removes this pay page from the back stack behind the order list.
        finish();
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Row taps toggle their box. Tapping the selected row unchecks it, leaving none
            // selected, so submitPay then shows its toast.
            switch (v.getId()) {
                case R.id.left:
                    finish();
                    break;
                case R.id.layout:
                    // Disabled methods answer with a toast instead of toggling.
                    if (preCheck.isEnabled()) {
                        preCheck.setChecked(!preCheck.isChecked());
                    } else {
                        ToastUtil.showShortText("预付款不可用，请选择其他支付方式");
                    }
                    break;
                case R.id.layout0:
                    if (aliCheck.isEnabled()) {
                        aliCheck.setChecked(!aliCheck.isChecked());
                    } else {
                        ToastUtil.showShortText("支付宝不可用，请选择其他支付方式");
                    }
                    break;
                case R.id.layout1:
                    if (wxCheck.isEnabled()) {
                        wxCheck.setChecked(!wxCheck.isChecked());
                    } else {
                        ToastUtil.showShortText("微信支付不可用，请选择其他支付方式");
                    }

                    break;
                case R.id.layout2:
                    if (monthCheck.isEnabled()) {
                        monthCheck.setChecked(!monthCheck.isChecked());
                    } else {
                        // For a disabled monthly row, the server's month_info text is shown as the
                        // reason.
                        TextView month_infoTv = (TextView) findViewById(R.id.text5);
                        ToastUtil.showShortText(month_infoTv.getText().toString());
                    }

                    break;
                case R.id.layout3:

                    // The credit, umf and tai rows toggle without an enabled check. Their rows
                    // only become visible and clickable when the server allows the method.
                    creditCheck.setChecked(!creditCheck.isChecked());


                    break;
                case R.id.layout4:
                    if (quotaCheck.isEnabled()) {
                        quotaCheck.setChecked(!quotaCheck.isChecked());
                    } else {
                        TextView quota_infoTv = (TextView) findViewById(R.id.tv06);
                        ToastUtil.showShortText(quota_infoTv.getText().toString());
                    }

                    break;

                case R.id.layout5:
                    umfCheck.setChecked(!umfCheck.isChecked());
                    break;

                case R.id.layout6:
                    taiCheck.setChecked(!taiCheck.isChecked());
                    break;

                case R.id.btn_confirm:
                    submitPay();
                    break;
            }
        }
    };

    /**
     * Gives single-choice behaviour: when a box with this listener turns checked, the other seven
     * are unchecked. Those unchecks fire this listener again with isChecked false, which does
     * nothing, so the calls do not recurse.
     */
    private CheckBox.OnCheckedChangeListener changeListener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking alone changes nothing, so no other box is selected in its place.
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.checkbox:
                        aliCheck.setChecked(false);
                        wxCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;
                    case R.id.checkbox0:
                        wxCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        preCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;
                    case R.id.checkbox1:
                        aliCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        preCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;
                    case R.id.checkbox2:
                        aliCheck.setChecked(false);
                        wxCheck.setChecked(false);
                        preCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;
                    case R.id.checkbox3:
                        aliCheck.setChecked(false);
                        wxCheck.setChecked(false);
                        preCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;


                    case R.id.checkbox4:
                        aliCheck.setChecked(false);
                        wxCheck.setChecked(false);
                        preCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;

                    case R.id.checkbox5:
                        aliCheck.setChecked(false);
                        wxCheck.setChecked(false);
                        preCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        taiCheck.setChecked(false);
                        break;

                    case R.id.checkbox6:
                        aliCheck.setChecked(false);
                        wxCheck.setChecked(false);
                        preCheck.setChecked(false);
                        monthCheck.setChecked(false);
                        quotaCheck.setChecked(false);
                        creditCheck.setChecked(false);
                        umfCheck.setChecked(false);
                        break;
                }
            }
        }
    };
}
