/*
 * Runs the account page: it shows the user's name, phone, avatar, order-count badges and coupon
 * text, and opens native screens or web pages whose URLs join the server host with the stored user
 * token. initView wires the click targets once. onResume shows the stored profile values, then
 * getAccountData fetches fresh ones; that response fills the fields onClick reads later (balances,
 * service numbers, shop title). The host activity must implement onShowRedNumListener, cast in
 * onAttach, to receive the new-coupon count. Updating runs checkUpdate, showDialog,
 * checkDownPermission, then the permission result, and ends in UpdateProDialog.startDownApp.
 */
package com.quaravik.tuan.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.activity.AboutUsActivity;
import com.quaravik.tuan.activity.AccountManageActivity;
import com.quaravik.tuan.activity.CompleteInfoActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.MyOrdersActivity;
import com.quaravik.tuan.activity.WebViewActivity;
import com.quaravik.tuan.base.BTBaseFragment;
import com.quaravik.tuan.dialog.UpdateProDialog;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.KbLog;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 个人账号界面
 */
public class MyAccountFragment extends BTBaseFragment implements View.OnClickListener {

    /**
     * Cached in onActivityCreated and refilled by getAccountData when null; while it is null the
     * default head image is shown instead of loading the avatar URL.
     */
    private Context context;
    private ImageView mIcon;
    private TextView mUserName;
    private TextView mPhoneNumber;
    private TextView unpayNumTv, unPendingTv, undeliveredTv, refundTv, mCouponNumTV;
    /**
     * Credit-quota amount from the user-info response; with month_account it picks the balance
     * page in onClick, and both stay 0 until a response arrives.
     */
    private int quota_account;
    /**
     * Call dialog built on the first tap of the service-phone entry and reused; only its message
     * is rebuilt on each show.
     */
    private AlertDialog dialog;
    /**
     * Set from service_call in the user-info response; while it is empty the call entry only shows
     * a toast.
     */
    private String serviceTel;
    private String serviceName;
    /**
     * The hosting activity, cast in onAttach; getAccountData passes it the new-coupon count.
     */
    private onShowRedNumListener listener;
    private int month_account;
    private TextView unReadMsgTv;
    private RelativeLayout rl_my_tg;
    private RelativeLayout rl_yhxy;
    private RelativeLayout rl_yszc;

    private UpdateProDialog mUpdateProDialog;
    private String shoptitle;
    /**
     * Reused buffer that checkRequiredPermission clears and refills with the permissions not yet
     * granted.
     */
    private ArrayList<String> permissionsList = new ArrayList<>();
    /**
     * Request code for the storage request; onRequestPermissionsResult matches it before starting
     * the download.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_DOWN = 124;
    /**
     * Filled from bingtuan_call and handed to the about screen as the "service" extra.
     */
    private String btServiceTel;

    @Override
    public int getRootViewLayout() {
        return R.layout.fragment_account;
    }

    @Override
    protected void onCreatedData(Bundle savedInstanceState) {
        initView();
    }

    /**
     * Finds every view, registers this fragment as the click listener and shows stored profile
     * values so the page is filled before the network reply.
     */
    private void initView() {
        mIcon = (ImageView) findViewById(R.id.icon);
        mIcon.setOnClickListener(this);
        mUserName = (TextView) findViewById(R.id.username);
        mPhoneNumber = (TextView) findViewById(R.id.number);
        mUserName.setOnClickListener(this);
        mPhoneNumber.setOnClickListener(this);
        mCouponNumTV = (TextView) findViewById(R.id.tv05);

        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.right).setOnClickListener(this);
        findViewById(R.id.view).setOnClickListener(this);
        findViewById(R.id.view0).setOnClickListener(this);
        findViewById(R.id.view1).setOnClickListener(this);
        findViewById(R.id.view2).setOnClickListener(this);
        findViewById(R.id.view3).setOnClickListener(this);
        findViewById(R.id.updateText).setOnClickListener(this);
        findViewById(R.id.lv_balance).setOnClickListener(this);
        findViewById(R.id.services_phone).setOnClickListener(this);
        findViewById(R.id.aboutUs).setOnClickListener(this);
        findViewById(R.id.coupon).setOnClickListener(this);
        unpayNumTv = (TextView) findViewById(R.id.tv00);
        unPendingTv = (TextView) findViewById(R.id.tv01);
        undeliveredTv = (TextView) findViewById(R.id.tv02);
        refundTv = (TextView) findViewById(R.id.tv03);
        unReadMsgTv = (TextView) findViewById(R.id.tv04);

        // The flag is set by checkUpdate when the server reports a newer version code, so this
        // marker shows only once such a check has found one.
        if (AppUtils.newVersion) {
            findViewById(R.id.tv06).setVisibility(View.VISIBLE);
        }

        // The return-request entry is forced visible while the btn entry is hidden, though onClick
        // still handles btn.
        View returnView = findViewById(R.id.view4);
        returnView.setVisibility(View.VISIBLE);
        returnView.setOnClickListener(this);

        findViewById(R.id.btn).setVisibility(View.GONE);

        View vipView = findViewById(R.id.vip);
        vipView.setVisibility(View.VISIBLE);
        vipView.setOnClickListener(this);
        mUserName.setText(SPManager.getInstance(getContext()).getUserName());
        mPhoneNumber.setText(SPManager.getInstance(getContext()).getLoginPhone());

        rl_my_tg = (RelativeLayout) findViewById(R.id.rl_my_tg);
        rl_my_tg.setOnClickListener(this);
        rl_yhxy = (RelativeLayout) findViewById(R.id.rl_yhxy);
        rl_yhxy.setOnClickListener(this);
        rl_yszc = (RelativeLayout) findViewById(R.id.rl_yszc);
        rl_yszc.setOnClickListener(this);

        // An empty stored URL, or a context not yet cached, falls back to the bundled head image.
        String avatar = SPManager.getInstance(getContext()).getHeadImgUrl();
        if (TextUtils.isEmpty(avatar) || context == null) {
            mIcon.setImageResource(R.mipmap.head);
        } else {
            AppUtils.imageShowRound(getActivity(), avatar, R.mipmap.head, mIcon);
        }

        SPManager spManager = SPManager.getInstance(context);
        String userType = spManager.getUserType();

        // Only the exact value "1" hides the promotion row; any other value, including null, shows
        // it.
        if ("1".equals(userType)) {
            rl_my_tg.setVisibility(View.GONE);
        } else {
            rl_my_tg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the context that the avatar checks and getAccountData rely on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
    }

    /**
     * The index selects the order tab; the callers pass 0 for all orders and 1 to 4 for the status
     * tabs named in their analytics events.
     */
    private void toOrderList(int index) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MyOrdersActivity.class);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Routes each tap by view id; most branches build a WebViewActivity intent carrying "url" and
     * usually "token" extras, while a few open native activities or dialogs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon:
            case R.id.left:
                Intent intent = new Intent(getContext(), CompleteInfoActivity.class);
                intent.putExtra("isReg", false);
                startActivity(intent);
                break;
            case R.id.right:
                Intent in = new Intent(getContext(), WebViewActivity.class);
                String token = SPManager.getInstance(getContext()).getUserToken();
                // The push flag is 1 when notifications are enabled and 0 otherwise, so the
                // message page knows the current notification state.
                int pushEnabled = AppUtils.isNotificationEnabled(getContext())?1:0;
                // The format adds no separator, so the host must end with a slash; with host H,
                // token T and push on, the URL is H +
                // "app/index.html#/messagelist?token=T&push=1".
                String url = String.format("%sapp/index.html#/messagelist?token=%s&push=%d", OKHttpUtils.getHost(), token, pushEnabled);
                in.putExtra("token", token);
                in.putExtra("url", url);
                startActivity(in);
                break;
            case R.id.view:
                toOrderList(0);
                MobclickAgent.onEvent(getContext(), "account_My_Order");
                break;
            case R.id.view0:
                toOrderList(1);
                MobclickAgent.onEvent(getContext(), "My_Order_Pending_payment");
                break;
            case R.id.view1:
                toOrderList(2);
                MobclickAgent.onEvent(getContext(), "My_Ordertobe_delivered");
                break;
            case R.id.view2:
                toOrderList(3);
                MobclickAgent.onEvent(getContext(), "My_Ordertobe_received");
                break;
            case R.id.view3:
                toOrderList(4);
                MobclickAgent.onEvent(getContext(), "My_Order_received");
                break;
            case R.id.view4:
                Intent in4 = new Intent(getContext(), WebViewActivity.class);
                String token4 = SPManager.getInstance(getContext()).getUserToken();
                String url4 = String.format("%sapp/index.html#/requirereturnlist?token=%s", OKHttpUtils.getHost(), token4);
                in4.putExtra("token", token4);
                in4.putExtra("url", url4);
                startActivity(in4);
                break;
            case R.id.username:
            case R.id.number:
            case R.id.btn:
                Intent manageIntent = new Intent(getContext(), AccountManageActivity.class);
                // shoptitle stays null until the first user-info response, so a tap before that
                // sends a null name.
                manageIntent.putExtra("name", shoptitle);
                startActivity(manageIntent);
                break;
            case R.id.rl_my_tg://我的推广
                Intent inMyTG = new Intent(getContext(), WebViewActivity.class);
                String tokenMyTG = SPManager.getInstance(getContext()).getUserToken();
                String urlMyTG = String.format("%sapp/index.html#/MyTG?token=%s", OKHttpUtils.getHost(), tokenMyTG);
                inMyTG.putExtra("token", tokenMyTG);
                inMyTG.putExtra("url", urlMyTG);
                startActivity(inMyTG);
                break;
            case R.id.rl_yhxy://用户协议
                Intent inyhxy = new Intent(getContext(), WebViewActivity.class);
                // The agreement and privacy pages are plain host-relative files and, unlike the
                // other web entries, get no token.
                String yhxy = String.format("%s%s", OKHttpUtils.getHost(), "reg_jxs.html");
                inyhxy.putExtra("url", yhxy);
                startActivity(inyhxy);
                break;
            case R.id.rl_yszc://隐私政策
                Intent inyszc = new Intent(getContext(), WebViewActivity.class);
                String yszc = String.format("%s%s", OKHttpUtils.getHost(), "privacypolicy.html");
                inyszc.putExtra("url", yszc);
                startActivity(inyszc);
                break;
            case R.id.lv_balance:
                Intent in5 = new Intent(getContext(), WebViewActivity.class);
                String token5 = SPManager.getInstance(getContext()).getUserToken();
                // Each flag is 1 only when its amount is positive. Example: month_account 5 and
                // quota_account 0 give userbanlance with month=1 and creditlimit=0, while both at
                // 0 give the prebanlance page instead.
                int whichBalanceType1 = 0, whichBalanceType2 = 0;
                if (month_account > 0) {
                    whichBalanceType1 = 1;
                }
                if (quota_account > 0) {
                    whichBalanceType2 = 1;
                }
                String url5;
                if (month_account > 0 || quota_account > 0) {
                    url5 = String.format("%sapp/index.html#/userbanlance?token=%s&month=%d&creditlimit=%d", OKHttpUtils.getHost(), token5, whichBalanceType1, whichBalanceType2);
                } else {
                    url5 = String.format("%sapp/index.html#/prebanlance?token=%s", OKHttpUtils.getHost(), token5);
                }
                in5.putExtra("url", url5);
                in5.putExtra("token", token5);
                startActivity(in5);
                break;
            case R.id.coupon:
                Intent in6 = new Intent(getContext(), WebViewActivity.class);
                String token6 = SPManager.getInstance(getContext()).getUserToken();
                String url6 = String.format("%sapp/index.html#/couponlist?token=%s", OKHttpUtils.getHost(), token6);
                in6.putExtra("token", token6);
                in6.putExtra("url", url6);
                startActivity(in6);
                break;
            case R.id.vip:
                Intent in7 = new Intent(getContext(), WebViewActivity.class);
                String token7 = SPManager.getInstance(getContext()).getUserToken();
                String url7 = String.format("%sapp/index.html#/vipindex?token=%s", OKHttpUtils.getHost(), token7);
                in7.putExtra("token", token7);
                in7.putExtra("url", url7);
                startActivity(in7);
                break;
            case R.id.services_phone:
                // Returning here skips the dialog entirely until a response supplies a number.
                if (TextUtils.isEmpty(serviceTel)) {
                    ToastUtil.showShortText("号码未知,无法拨打");
                    return;
                }
                // The positive button reads serviceTel when it is clicked, not when the dialog is
                // built, so a later response still changes the dialed number.
                if (dialog == null) {
                    dialog = new AlertDialog
                            .Builder(getContext())
                            .setTitle("呼叫")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    // Dashes are stripped, so "400-123-4567" becomes
                                    // "tel:4001234567"; ACTION_DIAL only opens the dialer with the
                                    // number and places no call.
                                    intent.setData(Uri.parse("tel:" + serviceTel.replace("-", "")));
                                    startActivity(intent);
                                }
                            })
                            .create();
                }
                // The message is rebuilt on each tap so it shows the latest serviceName and
                // serviceTel.
                dialog.setMessage("确定拨打" + serviceName + "配送服务电话" + serviceTel + "？");
                dialog.show();
                break;
            case R.id.aboutUs:
                Intent aboutIntent = new Intent(getContext(), AboutUsActivity.class);
                aboutIntent.putExtra("service", btServiceTel);
                startActivity(aboutIntent);
                break;
            case R.id.updateText:
                checkUpdate();
                break;
        }

    }

    /**
     * Asks the server for the latest version and compares it with the installed version code; a
     * newer one opens the update dialog, otherwise a toast reports the app is current.
     */
    private void checkUpdate() {
        final Context mContext = getActivity();
        MyResultCallback<JSONObject> callback = new MyResultCallback<JSONObject>(mContext, false) {
            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("version_lastest");
                int versionCode = AppUtils.getVersionCode(mContext);
                // A version code of -1 counts as unknown and ends in the up-to-date toast.
                // Example: installed 5 and latest 8 pass; version_require 6 makes the update
                // mandatory since 5 <= 6, while version_require 4 leaves it optional.
                if (code > versionCode && versionCode != -1) {
                    AppUtils.newVersion = true;
                    int version_require = response.optInt("version_require");
                    boolean mustUpdate = versionCode <= version_require;
                    showDialog(mustUpdate, response);
                } else {
                    ToastUtil.showShortText("当前已经是最新版本");
                }
            }
        };
        String token = SPManager.getInstance(getContext()).getUserToken();
        OKHttpUtils.updateVersion(token, callback);
    }

    /**
     * Builds a fresh update dialog on each call; its OK button goes through the storage permission
     * check before downloading from the response's URL.
     */
    private void showDialog(boolean mustUpdate, JSONObject response) {
        String msg = response.optString("description");
        String url = response.optString("url");
        mUpdateProDialog = new UpdateProDialog(getContext(), R.style.loadingDialog);
        mUpdateProDialog.getBtn_ok().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkDownPermission();
            }
        });
        // version_name, description and url are read with optString, so missing keys reach the
        // dialog as empty strings.
        mUpdateProDialog.showWithNewVersion(mustUpdate, response.optString("version_name"), msg, url);

    }


    /**
     * Shows the stored profile again, since another screen may have changed it, then refreshes
     * everything from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        mUserName.setText(SPManager.getInstance(getContext()).getUserName());
        mPhoneNumber.setText(SPManager.getInstance(getContext()).getLoginPhone());
        String avatar = SPManager.getInstance(getContext()).getHeadImgUrl();
        if (TextUtils.isEmpty(avatar) || context == null) {
            mIcon.setImageResource(R.mipmap.head);
        } else {
            AppUtils.imageShowRound(getActivity(), avatar, R.mipmap.head, mIcon);
        }
        getAccountData();
    }

    /**
     * Badge sizing by count: 0 or negative hides it, 7 shows "7" at size 12, 42 shows "42" at size
     * 10, and 150 shows "99+" at size 8.
     */
    private void setNumTv(TextView tv, int num) {
        if (num < 1) {
            tv.setVisibility(View.GONE);
        } else if (num < 10) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(num));
            tv.setTextSize(12f);
        } else if (num < 100) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(num));
            tv.setTextSize(10f);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText("99+");
            tv.setTextSize(8f);
        }
    }

    /**
     * Fetches the user's account info with the stored token and spreads the reply over the views,
     * the fields onClick reads, the host listener and the stored address.
     */
    private void getAccountData() {
        if (context == null) {
            context = getContext();
        }
        MyResultCallback<JSONObject> callback = new MyResultCallback<JSONObject>(context, false) {
            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }

            @Override
            public void onResponse(JSONObject result) {
                // The default address is saved only when the response holds that object; an absent
                // one leaves any earlier saved address in place.
                JSONObject jsonObject = result.optJSONObject("address_default");
                if (jsonObject != null) {
                    SPManager.getInstance().saveAddressInfo(jsonObject.toString());
                }
                // optInt yields 0 for missing keys, which onClick treats as no balance of that
                // kind.
                month_account = result.optInt("month_account");
                quota_account = result.optInt("quota_account");
                mUserName.setText(result.optString("name"));
                shoptitle = result.optString("title");
                mPhoneNumber.setText(result.optString("account"));
                int couponNum = result.optInt("coupon_count");
                // Example: coupon_count 3 shows "3张"; 0 or a missing key shows the no-coupon text.
                if (couponNum > 0) {
                    mCouponNumTV.setText(String.format("%d张", couponNum));
                } else {
                    mCouponNumTV.setText("无可用优惠券");
                }

                couponNum = result.optInt("coupon_new_count");
                // The new-coupon count, separate from coupon_count, goes to the host activity for
                // its red-dot display.
                listener.onShowRedNum(couponNum);
                btServiceTel = result.optString("bingtuan_call");
                serviceTel = result.optString("service_call");
                serviceName = result.optString("service_name");
                if (MyAccountFragment.this.context == null) {
                    MyAccountFragment.this.context = getContext();
                }
                // Each count goes through setNumTv, so missing keys read as 0 and hide their
                // badge.
                setNumTv(unpayNumTv, result.optInt("unpay_num"));
                setNumTv(unPendingTv, result.optInt("unPending_num"));
                setNumTv(undeliveredTv, result.optInt("undelivered_num"));
                setNumTv(refundTv, result.optInt("refund_num"));
                setNumTv(unReadMsgTv, result.optInt("un_read_msg_num"));
                String avatar = result.optString("img_url");
                if (TextUtils.isEmpty(avatar) || MyAccountFragment.this.context == null) {
                    mIcon.setImageResource(R.mipmap.head);
                } else {
                    AppUtils.imageShowRound(getActivity(), avatar, R.mipmap.head, mIcon);
                }
                //用户身份改变，需要重新登录
                String checkPass = SPManager.getInstance(getContext()).getUserCheckPass();
                // Runs only when a check status was stored earlier. A mismatch with check_status
                // opens login, saves the new status so the next comparison matches, clears the
                // cart and finishes the current activity.
                if (!TextUtils.isEmpty(checkPass)) {
                    String check_status = result.optString("check_status");
                    if (!checkPass.equals(check_status)) {
                        ToastUtil.showShortText("您的用户身份已变更,请重新登录.");
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        SPManager.getInstance(getActivity()).saveUserCheckPass(check_status);
                        ShoppingManager.getInstance(getActivity()).clearGouwuChe();
                        getActivity().finish();
                    }
                }
            }
        };
        // The request uses the stored token; the reply arrives in the callback above.
        OKHttpUtils.userinfo(SPManager.getInstance(getContext()).getUserToken(), 1, callback);
    }

    /**
     * Must be implemented by any activity hosting this fragment; it receives the new-coupon count
     * after each account refresh.
     */
    public interface onShowRedNumListener {
        void onShowRedNum(int couponNum);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the activity does not implement the listener.
        listener = (onShowRedNumListener) activity;
    }

    /**
     * 检查下载权限
     */
    private void checkDownPermission() {

        // From API 23 storage access needs a runtime grant; older devices start the download at
        // once.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissionsArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            checkRequiredPermission(getActivity(), permissionsArray);
            // Any missing permission is requested on the host activity with code 124; otherwise
            // the download starts right away.
            if (permissionsList.size() > 0) {
                getActivity().requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_PERMISSIONS_DOWN);
            } else {
                mUpdateProDialog.startDownApp();
            }
        } else {
            mUpdateProDialog.startDownApp();
        }

    }

    /**
     * 打开允许安装未知来源应用的设置页
     */
    private void startInstallPermissionSettingActivity() {
        // Opens the unknown-sources settings for this package with request code 10086, which
        // onActivityResult answers by rerunning checkDownPermission.
        Uri packageURI = Uri.parse("package:" + getContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 10086);
    }

    /**
     * Refills permissionsList with just the permissions the activity lacks, so an empty list means
     * all are granted.
     */
    private void checkRequiredPermission(final Activity activity, String[] permissions) {
        permissionsList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when a request is cancelled, does nothing.
        if (grantResults.length > 0) {
            boolean requestResult = true;
            // One denied entry is enough to fail the whole request.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    requestResult = false;
                }
            }
            // With all permissions granted, only the storage request code starts the download.
            if (requestResult) {
                //当所有请求的权限都被授权后
                if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_DOWN) {
                    mUpdateProDialog.startDownApp();
                }
            } else {//当有权限被拒绝
                // Rationale is true for a permission denied without "don't ask again"; one false
                // turns the flow into the settings-page prompt.
                boolean allRationale = true;
                for (String permission : permissions) {
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        allRationale = false;
                    }
                }
                if (allRationale) {//如果没有被拒绝权限的“不再提醒“选项
                    if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_DOWN) {
                        // Its positive button reruns checkDownPermission, which asks for the
                        // permission again.
                        showAlertDialog("为了下载新版本,需要开启文件读写", "取消", "开启授权",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkDownPermission();
                                    }
                                });

                    }
                } else {//只要拒绝权限时勾选“不再提醒“复选框
                    // When the system will no longer prompt, the dialog's button opens this app's
                    // details page in settings so the user can grant storage there.
                    String msg = "请在-应用设置-权限-中，允许示例商城使用存储权限";
                    showAlertDialog(msg, "取消", "手动授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            startActivity(intent);
                        }
                    });

                }
            }
        }
    }

    /**
     * Shared prompt for permission outcomes; the negative button only dismisses, and the positive
     * one runs the given listener.
     */
    private void showAlertDialog(String msg, String cancel, String ok, DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("系统提示");
        builder.setMessage(msg);
        builder.setPositiveButton(ok, listener);
        builder.setNegativeButton(cancel, null);
        builder.show();
    }


    /**
     * 打开对应包名的market app
     *
     * @param pkg 包名
     */
    public void navigateToMarket(String pkg) {
        // Opens this app's store page; a non-empty pkg limits the intent to that store app, and
        // the URI is the same whatever pkg is.
        try {
            Uri uri = Uri.parse("market://details?id=com.quaravik.tuan");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.addCategory(Intent.CATEGORY_BROWSABLE);
            goToMarket.setData(uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(pkg)) {
                goToMarket.setPackage(pkg);
            }
            // Checking resolveActivity first shows a toast instead of failing when no store app
            // can handle the intent; the catch also logs that case.
            if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
                startActivity(goToMarket);
            } else {
                ToastUtil.showShortText("您未安装应用市场");
            }
        } catch (ActivityNotFoundException e) {
            KbLog.e("navigateToMarket: no market app installed");
        }
    }

    /**
     * Only RESULT_OK with request code 10086 reruns the permission check; other results and codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10086://权限
                    checkDownPermission();
                    break;
            }
        }
    }
}
