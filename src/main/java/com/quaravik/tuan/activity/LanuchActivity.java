/*
 * Splash screen that decides where the app opens. Shortly after creation its handler runs push,
 * deep-link and logging setup, then asks the server for a start-up ad. Offline, failed or
 * timed-out requests go straight on; an ad image is shown with a skip label that counts down once
 * a second. All paths end in checkLogin, which opens the login screen when no token is stored and
 * the main page otherwise, passing the ad's link along when the user tapped the ad. A deep link of
 * type goods opens that item's web page, both at start-up and when a new intent arrives.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.datacolapi.DataColApi;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.KbLog;
import com.quaravik.tuan.util.NetWorkUtil;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ScreenSizeUtil;
import com.quaravik.tuan.util.ShoppingManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.json.JSONObject;

public class LanuchActivity extends MyBaseActivity {

    /**
     * Message codes for the single handler: countdown tick, ad-request timeout, ad request and
     * one-off setup.
     */
    private final int NEXTSTEPT = 100;
    private final int TIMEOUT = 101;
    private final int REQUESTAD = 102;
    private final int ACTINIT = 103;

    private TextView tvPass;
    /**
     * Seconds left on the skip label; 7 unless the ad response supplies a positive delay_time.
     */
    private int timePass = 7;

    private String h5_url;  //启动推广点击响应地址

    public int getBaseLayout() {
        return R.layout.activity_lanuch;
    }

    public void onCreateData(Bundle savedInstanceState) {
        // Setup is posted at 111 ms and the ad request at 555 ms on the same handler, so setup
        // always runs first.
        myHandler.sendEmptyMessageDelayed(ACTINIT, 111);
        myHandler.sendEmptyMessageDelayed(REQUESTAD, 555);   //请求启动页广告

        TextView verTv = (TextView) findViewById(R.id.tv00);
        verTv.setText(String.format("冰团网v%s", "1.0.2"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent comes first so initScheme reads the new link rather than the one that started
        // the activity.
        initScheme();
    }

    private void initLog() {
        DataColApi.newInstance().setLogEnabled(false);
        DataColApi.newInstance().init(this, null, "helloAndroid",
                SPManager.getInstance(this).getUserToken());
    }

    private void initScheme() {
        Intent intent = getIntent();
        String scheme = intent.getDataString();

        if (!TextUtils.isEmpty(scheme)) {
            if (scheme != null && scheme.contains("quaravik")) {
                String[] arrays = scheme.split("quaravik://");
                if (arrays != null && arrays.length == 2) {
                    String value = arrays[1];
                    String type = "type";
                    String json = "value";
                    arrays = value.split("&");
                    for (String part : arrays) {
                        if (!TextUtils.isEmpty(part)) {
                            String[] tmp = part.split("=");
                            if (tmp != null && 2 == tmp.length) {
                                if (type.equals(tmp[0])) {
                                    type = tmp[1];
                                } else if (json.equals(tmp[0])) {
                                    json = tmp[1];
                                }
                            }
                        }
                    }
                    if ("goods".equals(type)) {
                        Intent newIt = new Intent(LanuchActivity.this, WebViewActivity.class);
                        String token = SPManager.getInstance(LanuchActivity.this).getUserToken();

                        final String goodsUrl = AppUtils.goodsDetailUrl(json, "0", token);
                        newIt.putExtra("token", token);
                        newIt.putExtra("url", goodsUrl);
                        startActivity(newIt);
                    }
                }

            }
        }

    }

    private void initPushUmeng() {
        KbLog.d("initPushUmeng");
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(false);
        SPManager spManager = SPManager.getInstance(this);
        String phone = spManager.getLoginPhone();
        // An alias is registered only when a login phone is stored.
        if (!TextUtils.isEmpty(phone)) {
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.setAlias(phone, "BTEG_ACCOUNT", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {

                }
            });
        }

    }

    private void requestStartAd() {
        // Without a network the ad step is skipped and navigation happens at once.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            checkLogin(null);
        } else {
            String token = SPManager.getInstance(this).getUserToken();
            String push = "umeng";
            String device_t = AppUtils.getPhoneToken(this);
            boolean pushEnable = AppUtils.isNotificationEnabled(getApplicationContext());

            OKHttpUtils.getStartAd(token, push, device_t, pushEnable, new MyResultCallback<JSONObject>() {

                @Override
                public void onFail(JSONObject response, int code, String desc) {
                    checkLogin(null);
                }

                @Override
                public void onResponse(JSONObject response) {
                    // On this path the pending TIMEOUT stays queued and fires at 5 s, before the
                    // 7-tick countdown reaches zero, so checkLogin runs then; no label updates
                    // because tvPass is still null.
                    if (null == response) {
                        myHandler.sendEmptyMessageDelayed(NEXTSTEPT, 1000);
                    } else {
                        // With a non-null response the timeout is cancelled, so the ad's own
                        // countdown decides when to move on.
                        myHandler.removeMessages(TIMEOUT);
                        handAdResponse(response);
                    }
                }
            });
            // Posted after the request starts; if nothing cancels it within 5 s, checkLogin runs.
            myHandler.sendEmptyMessageDelayed(TIMEOUT, 5000);
        }
    }

    private void handAdResponse(JSONObject response) {
        String imgUrl = response.optString("img_url");
        // An empty img_url means there is no ad, so navigation continues at once.
        if (TextUtils.isEmpty(imgUrl)) {
            checkLogin(null);
        } else {
            h5_url = response.optString("h5_url");
            int delay_time = response.optInt("delay_time");
            // A delay_time that is zero, negative or missing (optInt gives 0) falls back to 7
            // seconds.
            if (delay_time > 0) {
                timePass = delay_time;
            } else {
                timePass = 7;
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            int screenW = ScreenSizeUtil.getScreenWidth(this);
            int screenH = ScreenSizeUtil.getScreenHeight();

            float ratio = (float) (screenW) / (float) screenH;
            // 0.5625 is 9/16: a 1080x1920 screen (exactly 0.5625) or a narrower one pins the image
            // to the top at its own ratio, while a wider one such as 1080x1800 (0.6) stretches it
            // to fill.
            if (ratio <= 0.5625) {
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            imageView.setOnClickListener(clickListener);
            imageView.setVisibility(View.VISIBLE);

            findViewById(R.id.view).setVisibility(View.INVISIBLE);

            tvPass = (TextView) findViewById(R.id.text);
            tvPass.setOnClickListener(clickListener);
            tvPass.setVisibility(View.VISIBLE);
            tvPass.setText(String.format("跳过(%d)", timePass));
            AppUtils.imageShow(this, imgUrl, imageView, false);
            // The first tick comes one second later; with delay_time 3 the label shows 3, 2, 1, 0
            // and checkLogin runs on the third tick.
            myHandler.sendEmptyMessageDelayed(NEXTSTEPT, 1000);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both clicks cancel the pending tick first; skip drops the ad link so the main page
            // opens without it, while an image tap passes h5_url on.
            switch (view.getId()) {
                case R.id.text:
                    myHandler.removeMessages(NEXTSTEPT);
                    h5_url = null;
                    checkLogin(null);
                    break;

                case R.id.imageView:
                    myHandler.removeMessages(NEXTSTEPT);
                    checkLogin(h5_url);
                    break;
            }
        }
    };

    /**
     * Overrides dispatchMessage rather than handleMessage, calling super first; any code other
     * than the three named ones, REQUESTAD included, starts the ad request.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == NEXTSTEPT) {
                timePass--;
                if (tvPass != null) tvPass.setText(String.format("跳过(%d)", timePass));
                if (timePass < 1) {
                    checkLogin(null);
                } else {
                    myHandler.sendEmptyMessageDelayed(NEXTSTEPT, 1000);
                }
            } else if (msg.what == TIMEOUT) {
                checkLogin(null);
            } else if (msg.what == ACTINIT) {
                initPushUmeng();
                initScheme();
                initLog();
            } else {
                requestStartAd();   //启动页广告请求
            }
        }
    };

    private void checkLogin(String h5Url) {
        // Timeout, failure, skip, image tap and countdown end can all reach here; the first call
        // finishes the activity, so the isFinishing check makes any later call do nothing.
        myHandler.removeMessages(TIMEOUT);
        if (!isFinishing()) {
            SPManager spManager = SPManager.getInstance(this);
            String token = spManager.getUserToken();
            if (TextUtils.isEmpty(token)) {
                Intent loginActivity = new Intent(LanuchActivity.this, LoginActivity.class);
                startActivity(loginActivity);
            } else {
                //获取购物车
                ShoppingManager.getInstance(this);
                Intent firstAcitvity = new Intent(this, FirstPageActivity.class);
                // The ad link is forwarded only to a logged-in user; on the login path it is
                // dropped.
                if (!TextUtils.isEmpty(h5Url)) {
                    firstAcitvity.putExtra("h5_url", h5Url);
                }
                startActivity(firstAcitvity);
            }
            // Paired with finish so the splash screen leaves without a transition animation.
            overridePendingTransition(0, 0);   //切换时不使用动画
            finish();
        }
    }
}
