/*
 * Hosts the main screen's four bottom tabs (home, group-buy categories, cart, account) and
 * switches one fragment container among them, while also running the startup jobs: the cart badge,
 * the account-status check, the update check, ads and Umeng in-app messages. The current tab is
 * held in index (0 to 3) and is set from taps, from intent extras in onNewIntent and from saved
 * state. Each tab change clears every footer label's selected state, selects one label and
 * switches the fragment. Two broadcast receivers are registered in onCreate and unregistered in
 * onDestroy: one refreshes the cart badge and one sends the user to login. Factory users (user
 * type "1") get no visible tab bar and start on the account page.
 */
package com.quaravik.tuan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseFragmentActivity;
import com.quaravik.tuan.bean.AdInfo;
import com.quaravik.tuan.dialog.AdvertiseDialog;
import com.quaravik.tuan.dialog.SingleDialog;
import com.quaravik.tuan.dialog.UpdateProDialog;
import com.quaravik.tuan.fragment.FristPageFragment;
import com.quaravik.tuan.fragment.MyAccountFragment;
import com.quaravik.tuan.fragment.ShoppingFragment;
import com.quaravik.tuan.fragment.TuanGouPageFragment;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.KbLog;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ScreenSizeUtil;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.inapp.IUmengInAppMsgCloseCallback;
import com.umeng.message.inapp.InAppMessageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class FirstPageActivity extends MyBaseFragmentActivity implements View.OnClickListener, MyAccountFragment.onShowRedNumListener {


    /**
     * Footer tab labels, plus the cart count badge that refreshShoppingInfo fills.
     */
    private TextView shangcheng_text, category_text, gouwuche_text, my_text, shoppingCount_text;
    private View downguide_mymsg_image;

    /**
     * Currently selected tab: 0 home, 1 category, 2 cart, 3 account; saved and restored across
     * recreation.
     */
    private int index;


    /**
     * Permissions still missing from the last checkRequiredPermission run; shared state that each
     * check clears and refills before checkDownPermission reads it.
     */
    private ArrayList<String> permissionsList = new ArrayList<>();
    /**
     * Request code that marks the storage request made for the update download, so
     * onRequestPermissionsResult can tell it apart from fragment requests.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_DOWN = 123;

    private Context mContext;


    private UpdateProDialog mUpdateProDialog;
    /**
     * Set in onCreate before findView and initData, because both branch on it to hide the tab bar
     * and pick the first tab.
     */
    private boolean isFactory = false;

    private void initUmengAppMsg() {
        //展示卡片消息
        IUmengInAppMsgCloseCallback callback = new IUmengInAppMsgCloseCallback() {
            @Override
            public void onClose() {
                KbLog.i("InAppMessageManager", "card message close");
            }
        };
        // Shows the Umeng card message registered under the "main" label; the close callback only
        // logs.
        InAppMessageManager.getInstance(this).showCardMessage(this, "main", callback);
    }

    //跳转到登陆界面
    private class ToLoginPageAction extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(FirstPageActivity.this, LoginActivity.class));
            finish();
        }
    }

    //弹出对话框到登陆界面
    private void toLoginPage() {
        // Single-button dialog whose only button runs the full logout below.
        SingleDialog dialog = new SingleDialog(FirstPageActivity.this);
        dialog.getLeftBtn("我知道了").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        dialog.getMsgTextView().setText("您的用户状态出现变化,请重新登录");
        dialog.show();
    }


    //登出
    private void logout() {
        // Opens login first, then clears the session; the alias is removed using the stored login
        // phone, which is read before userLogout runs.
        Intent intent = new Intent(FirstPageActivity.this, LoginActivity.class);
        startActivity(intent);

        PushAgent mPushAgent = PushAgent.getInstance(FirstPageActivity.this);
        mPushAgent.deleteAlias(SPManager.getInstance(FirstPageActivity.this).getLoginPhone(), "BTEG_ACCOUNT", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
            }
        });
        SPManager.getInstance(FirstPageActivity.this).userLogout();
        // Finishes every tracked activity and empties the cart so nothing from the old account
        // stays on the stack.
        AppManager.getAppManager().finishAllActivity();
        ShoppingManager.getInstance(FirstPageActivity.this).clearGouwuChe();
        finish();
    }


    public AdvertiseDialog mAdvertiseDialog;
    private ArrayList<AdInfo> adInfoList;

    /**
     * Fetches home-page ads only when a token is stored; an empty token skips the request
     * entirely.
     */
    private void showAd() {
        String token = SPManager.getInstance(FirstPageActivity.this).getUserToken();
        if (TextUtils.isEmpty(token))
            return;
        OKHttpUtils.getMainPageAds(token, new MyResultCallback<JSONArray>(FirstPageActivity.this, false) {
            @Override
            public void onResponse(JSONArray array) {
                // A null or empty array leaves any earlier ad list and dialog untouched.
                if (array == null)
                    return;
                int length = array.length();
                if (length == 0)
                    return;
                // The list is reused across calls: created on first use, otherwise cleared before
                // refilling.
                if (adInfoList == null) {
                    adInfoList = new ArrayList<>();
                } else {
                    adInfoList.clear();
                }
                for (int i = 0; i < length; i++) {
                    JSONObject ad = array.optJSONObject(i);
                    AdInfo adInfo = new AdInfo();
                    adInfo.setName(ad.optString("name"));
                    adInfo.setType(ad.optInt("type"));
                    adInfo.setBrandId(ad.optInt("brand_id"));
                    adInfo.setImageUrl(ad.optString("img_url"));
                    adInfo.setUrl(ad.optString("url"));
                    adInfoList.add(adInfo);
                }
                // Each element yields one entry, so a non-empty array always gives a non-empty
                // list and opens the dialog.
                if (adInfoList.size() > 0)
                    showAdDialog();
            }

            @Override
            public void onFail(JSONArray response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    private void showAdDialog() {
        // The dialog is built once, from the list held at that time, and later calls only show it
        // again if it is hidden.
        if (mAdvertiseDialog == null) {
            mAdvertiseDialog = new AdvertiseDialog.Builder(this).setAdInfos(adInfoList).build();
        }
        if (!mAdvertiseDialog.isShowing()) {
            mAdvertiseDialog.show();
        }
    }

    //记录被系统缓存的故选项
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tab index is stored; onRestoreInstanceState reads it back under the same key.
        outState.putInt("index", index);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int savedIndex = savedInstanceState.getInt("index");
        // Rebuilds the tab only when the restored index differs from the current one, so an
        // unchanged tab is not switched twice.
        if (savedIndex != this.index) {
            index = savedIndex;
            initSelect();
            if (savedIndex == 1) {
                setSelect(category_text);
                categorySec();
            } else if (savedIndex == 2) {
                setSelect(gouwuche_text);
                shoppingSec();
            } else if (savedIndex == 3) {
                setSelect(my_text);
                swtichFragment(MyAccountFragment.class, null);
            } else {
                setSelect(shangcheng_text);
                swtichFragment(FristPageFragment.class, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: isFactory must be known before findView and initData, and initData
        // sets mContext, which refreshShoppingInfo and checkUpdate then use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_firstpage_layout);
        PushAgent.getInstance(this).onAppStart();
        // Called for its effect only; the returned height is discarded.
        ScreenSizeUtil.getScreenHeight(this);
        ShoppingManager.getInstance(this);
        isFactory = "1".equals(SPManager.getInstance(this).getUserType());
        findView();
        initData();
        initReceive();
        refreshShoppingInfo();
        checkUpdate();
        showAd();
        //创建一个加入购物车的动画效果
        animation_viewGroup = this.createAnimLayout();
        fullScreen(this);
        // Handles any deep-link extras from the launching intent once the home screen exists.
        initIntent(getIntent());
        initUmengAppMsg();
    }

    private void initIntent(Intent intentData) {
        //界面跳转的参数
        int indexKey = intentData.getIntExtra("pageIndex", 0);
        // pageIndex defaults to 0, which only opens a page when an h5_url extra is present, so a
        // plain launch goes nowhere.
        switch(indexKey) {
            case 0://打开H5页面
                String h5_url = intentData.getStringExtra("h5_url");
                if (!TextUtils.isEmpty(h5_url)) {
                    Intent webIntent = new Intent(this, WebViewActivity.class);
                    webIntent.putExtra("url", h5_url);
                    // The user token is attached only when the page's scheme and host match the
                    // API host.
                    if (isAppHostUrl(h5_url)) {
                        webIntent.putExtra("token", SPManager.getInstance(this).getUserToken());
                    }
                    startActivity(webIntent);
                }
                break;
            case 1://我的订单页面 获取订单列表数据
                startActivity(new Intent(this, MyOrdersActivity.class));
                break;
            case 2:
                Intent couponIntent = new Intent(FirstPageActivity.this, WebViewActivity.class);
                String token = SPManager.getInstance(FirstPageActivity.this).getUserToken();
                // Builds the coupon list page on the API host, passing the token both in the URL
                // fragment and as an extra.
                String url = String.format("%sapp/index.html#/couponlist?token=%s",OKHttpUtils.getHost(),token);
                couponIntent.putExtra("token", token);
                couponIntent.putExtra("url",url);
                startActivity(couponIntent);
                break;
            case 3://订单详情
                String orderId = intentData.getStringExtra("orderId");
                if (!TextUtils.isEmpty(orderId)) {
                    Intent intent = new Intent(this, OrderDetailsActivity.class);
                    intent.putExtra("orderId", orderId);
                    // Order type falls back to 1 when the intent carries no "type" extra.
                    intent.putExtra("orderType", intentData.getIntExtra("type", 1));
                    startActivity(intent);
                }
                break;
            default:break;
        }
    }

    /**
     * Compares scheme and host case-insensitively and returns false when either URI lacks a host
     * or the target lacks a scheme; for example, an https URL on the API host matches, while the
     * same host over http does not.
     */
    private boolean isAppHostUrl(String url) {
        Uri target = Uri.parse(url);
        Uri appHost = Uri.parse(String.valueOf(OKHttpUtils.getHost()));
        return target.getHost() != null && appHost.getHost() != null
                && target.getHost().equalsIgnoreCase(appHost.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(appHost.getScheme());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An "exit" extra sends the user to login and finishes this activity; otherwise the deep
        // link runs first and then the tab is reselected.
        if(intent != null){
            boolean isExit = intent.getBooleanExtra("exit", false);
            if (isExit) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }else{
                initIntent(intent);
                // The tab comes from the "index" extra, separate from "pageIndex". When it is
                // missing, the home tab is selected, or the account page for a factory user.
                index = intent.getIntExtra("index",isFactory ? 3 : 0);
                // Same index-to-tab mapping as onClick and onRestoreInstanceState; any value
                // outside 1 to 3 falls to the home tab.
                if (index == 1) {
                    initSelect();
                    setSelect(category_text);
                    categorySec();
                } else if(index == 2){
                    initSelect();
                    setSelect(gouwuche_text);
                    shoppingSec();
                }else if(index == 3){
                    initSelect();
                    setSelect(my_text);
                    swtichFragment(MyAccountFragment.class,null);
                }else{
                    initSelect();
                    setSelect(shangcheng_text);
                    swtichFragment(FristPageFragment.class,null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the account on every resume, so a status change made on the server is caught as
        // soon as the user comes back.
        getAccountData();
    }

    /**
     * Listens for the "shoppingmanager_action" broadcast so the badge follows cart changes made on
     * other screens.
     */
    private class ShoppingMangerReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshShoppingInfo();
        }
    }


    public void findView() {

        shangcheng_text = (TextView)findViewById(R.id.ys_xs_downguide_shangchengtextView);
        category_text = (TextView)findViewById(R.id.ys_xs_downguide_categorytextView);
        gouwuche_text = (TextView)findViewById(R.id.ys_xs_downguide_gouwuchetextView);
        my_text = (TextView)findViewById(R.id.ys_xs_downguide_mytextView);
        shoppingCount_text = (TextView) findViewById(R.id.ys_xs_downguide_gouwuchecount_textView);
        findViewById(R.id.bomview0).setOnClickListener(this);//商城
        findViewById(R.id.bomview1).setOnClickListener(this);//分类
        findViewById(R.id.bomview2).setOnClickListener(this);//购物车
        findViewById(R.id.bomview3).setOnClickListener(this);//我的
        downguide_mymsg_image = findViewById(R.id.ys_xs_downguide_mymsg_image);

        // Factory users lose all four tab buttons; other users get the first three shown, while
        // the account button keeps whatever visibility the layout gives it.
        if(isFactory){

            findViewById(R.id.bomview0).setVisibility(View.GONE);//商城
            findViewById(R.id.bomview1).setVisibility(View.GONE);//分类
            findViewById(R.id.bomview2).setVisibility(View.GONE);//购物车
            findViewById(R.id.bomview3).setVisibility(View.GONE);//我的
        }else{
            findViewById(R.id.bomview0).setVisibility(View.VISIBLE);//商城
            findViewById(R.id.bomview1).setVisibility(View.VISIBLE);//分类
            findViewById(R.id.bomview2).setVisibility(View.VISIBLE);//购物车
        }


    }




    //选中商城界面
    private void initData() {

        mContext = this;

        // The container id must be set before the first switch, since every tab change swaps
        // fragments inside it.
        setFragmentConrainerId(R.id.firstPage_framelayout);
        initSelect();
        // The first tab here matches the default that onNewIntent uses: account for factory users,
        // home for everyone else.
        if (isFactory) {
            setSelect(my_text);
            swtichFragment(MyAccountFragment.class, null);
        } else {
            setSelect(shangcheng_text);
            swtichFragment(FristPageFragment.class, null);
        }
    }


    //团购分类
    private void categorySec() {
        swtichFragment(TuanGouPageFragment.class, null);
    }


    //购物车
    private void shoppingSec() {
        swtichFragment(ShoppingFragment.class, null);
    }


    @Override
    public void onClick(View v) {
        // Each branch records the tab in index before switching, so a later save and restore can
        // return to it.
        switch (v.getId()) {
            case R.id.bomview0:
                index = 0;
                initSelect();
                setSelect(shangcheng_text);
                swtichFragment(FristPageFragment.class, null);
                break;
            case R.id.bomview1:
                index = 1;
                initSelect();
                setSelect(category_text);
                categorySec();
                break;
            case R.id.bomview2:
                index = 2;
                initSelect();
                setSelect(gouwuche_text);
                shoppingSec();
                break;
            case R.id.bomview3:
                index = 3;
                initSelect();
                setSelect(my_text);
                swtichFragment(MyAccountFragment.class, null);
                break;
            default:
                break;
        }
    }

    private void selectFragment(TextView text, Class<?> fragmentClass) {
        initSelect();
        setSelect(text);
        swtichFragment(fragmentClass, null);
    }


    //脚标的颜色
    private void initSelect() {

        // Clears all four labels so that exactly one is selected after the following setSelect.
        shangcheng_text.setSelected(false);
        category_text.setSelected(false);
        gouwuche_text.setSelected(false);
        my_text.setSelected(false);
    }

    private void setSelect(TextView text) {
        text.setSelected(true);
    }


    //是否在动画的标志
    private boolean isClean = false;
    /**
     * Message 0 arrives after the last running fly-to-cart animation ends; it empties the
     * animation layer, ignores any failure there and resets isClean.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        animation_viewGroup.removeAllViews();
                    } catch (Exception e) {

                    }

                    isClean = false;
                    break;


                default:
                    break;
            }
        }
    };

    /**
     * 在动画viewGroup里面加载view
     **/
    private void doAnim(Drawable drawable, int[] start_location) {
        if (!isClean) {
            setAnim(drawable, start_location);
        } else {
            try {
                animation_viewGroup.removeAllViews();
                isClean = false;
                setAnim(drawable, start_location);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isClean = true;
            }
        }
    }

    @Override
    public void onFragmentPagerChange(String className) {
        super.onFragmentPagerChange(className);
    }


    private FrameLayout animation_viewGroup;


    /**
     * 创建动画层中的FrameLayout
     **/
    private FrameLayout createAnimLayout() {
        // Adds a full-size transparent layer to the window's decor view, so the flying image draws
        // above all activity content.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        FrameLayout animLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);

        return animLayout;
    }

    /**
     * 在原有的holder中添加需要移动的view
     **/
    private View addViewToAnimLayout(final ViewGroup vg, final View view,
                                     int[] location) {
        // The start location is used as left and top margins, giving a 90 dp square placed at the
        // touched item's window position.
        int x = location[0];
        int y = location[1];
        vg.addView(view);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dip2px(this, 90), dip2px(this, 90));
        lp.leftMargin = x;
        lp.topMargin = y;
        // Padding is in raw pixels, unlike the dp-sized box.
        view.setPadding(5, 5, 5, 5);
        view.setLayoutParams(lp);

        return view;
    }


    private int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: with density 3.0, 90 dp gives 270.5, truncated to 270.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    private int AnimationDuration = 500;

    /**
     * 设置动画
     */
    private void setAnim(Drawable drawable, int[] start_location) {
        // Shrinks from 1.5 times size to nothing, pivoting near the view's top-left corner (10
        // percent in on each axis).
        Animation mScaleAnimation = new ScaleAnimation(1.5f, 0f, 1.5f, 0f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
        mScaleAnimation.setDuration(AnimationDuration);
        mScaleAnimation.setFillAfter(true);

        ImageView iview = new ImageView(this);
        if (drawable == null) {
            iview.setImageDrawable(getResources().getDrawable(R.mipmap.xinshui_logo));
        } else {
            iview.setImageDrawable(drawable);
        }

        final View view = addViewToAnimLayout(animation_viewGroup, iview,
                start_location);
        view.setAlpha(0.6f);
        int[] end_location = new int[2];

        // The cart label's window position is the target; endY is the vertical distance from the
        // start point to that label.
        gouwuche_text.getLocationInWindow(end_location);// 这是获取购物车图标的X以及Y坐标

        int endX = end_location[0];

        int endY = end_location[1] - start_location[1];// 动画位移的y坐标

        // 计算位移
        if (start_location[0] > endX) {
            endX = endX - endX;
        }
        Animation mTranslateAnimation = new TranslateAnimation(0, endX, 0, endY);// 动画

        Animation mRotateAnimation = new RotateAnimation(0f, 180f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(AnimationDuration);
        mTranslateAnimation.setDuration(AnimationDuration);
        AnimationSet mAnimationSet = new AnimationSet(true);

        // This set duration is applied to the three child animations, so the effective run is 800
        // ms rather than their 500 ms.
        mAnimationSet.setDuration(800);
        mAnimationSet.setFillAfter(true);

        mAnimationSet.addAnimation(mRotateAnimation);
        mAnimationSet.addAnimation(mScaleAnimation);
        mAnimationSet.addAnimation(mTranslateAnimation);

        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Counts animations in flight so the layer is cleared only when the last one
                // finishes, not when one of several overlapping ones does.
                number++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                number--;
                // The final end marks the layer for cleaning and posts message 0 to the handler,
                // which removes the finished views.
                if (number == 0) {
                    isClean = true;
                    myHandler.sendEmptyMessage(0);
                }

            }
        });

        view.startAnimation(mAnimationSet);

    }

    /**
     * Running count of fly-to-cart animations, raised at start and lowered at end.
     */
    private int number = 0;//动画的个数

    @Override
    public void onLowMemory() {

        // Drops any leftover animation views to free memory, leaving isClean false afterwards.
        isClean = true;//设置切换动画可以进行了
        try {
            animation_viewGroup.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isClean = false;//设置切换动画可以进行了
        super.onLowMemory();
    }


    private ToLoginPageAction tologinreceive;

    //进行注册
    private void initReceive() {

        // Both receivers are kept in fields so onDestroy can unregister the same instances.
        shopingreceive = new ShoppingMangerReceive();
        IntentFilter shoppingmanagerfilter = new IntentFilter();
        shoppingmanagerfilter.addAction("shoppingmanager_action");
        registerReceiver(shopingreceive, shoppingmanagerfilter);
        tologinreceive = new ToLoginPageAction();
        IntentFilter tologin = new IntentFilter();
        tologin.addAction("com.quaravik.tuan.login_page_action");
        registerReceiver(tologinreceive, tologin);

    }

    private ShoppingMangerReceive shopingreceive;

    @Override
    public void onShowRedNum(int count) {

        // The account fragment reports its unread count; any positive value shows the dot and zero
        // or less hides it.
        downguide_mymsg_image.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from initReceive; each receiver is registered exactly once, in
        // onCreate.
        unregisterReceiver(shopingreceive);
        unregisterReceiver(tologinreceive);

    }

    /**
     * 刷新购物车的数目
     */
    private void refreshShoppingInfo() {

        // Example: 0 hides the badge; 42 shows "42" at 12 sp; 150 shows "99+" at the smaller 9 sp
        // so it fits.
        int count = ShoppingManager.getInstance(mContext).getGoodsNum();
        if (count == 0) {
            shoppingCount_text.setVisibility(View.INVISIBLE);
        } else {
            shoppingCount_text.setVisibility(View.VISIBLE);
            if (count > 99) {
                shoppingCount_text.setTextSize(9f);
                shoppingCount_text.setText("99+");
            } else {
                shoppingCount_text.setTextSize(12f);
                shoppingCount_text.setText("" + count);
            }
        }
        // When the home tab is showing, the home fragment is also told to refresh its page.
        if (shangcheng_text.isSelected()) {
            Fragment fragment = getLastFragment();
            if (fragment instanceof FristPageFragment) {
                FristPageFragment lastFragment = (FristPageFragment) fragment;
                lastFragment.jsActionPage();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 10086 is the request code used to open the unknown-app-sources settings; returning
            // with OK retries the download permission check.
            if (requestCode == 10086) {
                checkDownPermission();
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    //退出键
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // The first Back press shows a hint and stamps the time; a second press within 2000 ms
            // ends the process, and a later one just shows the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtil.showLongText(getResources().getString(R.string.exitmsg));
                exitTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * 网络请求
     */
    private void getAccountData() {

        // Skipped when there is no stored token, so a logged-out session makes no request.
        String token = SPManager.getInstance(FirstPageActivity.this).getUserToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        OKHttpUtils.userinfocheck(token, 0, new MyResultCallback<JSONObject>(FirstPageActivity.this, false) {
            @Override
            public void onResponse(JSONObject response) {
                SPManager mSPManager = SPManager.getInstance(FirstPageActivity.this);
                String checkPass = mSPManager.getUserCheckPass();
                // The default address in the response is cached locally whenever present.
                JSONObject jsonObject = response.optJSONObject("address_default");
                if(jsonObject != null){//地址信息 要进行本地存储
                    mSPManager.saveAddressInfo(jsonObject.toString());
                }
                // The status check runs only when a check code was stored earlier; an empty stored
                // code means there is nothing to compare against.
                if (!TextUtils.isEmpty(checkPass)) {
                    /*检测码*/
                    String check_status = response.optString("check_status");
                    // A changed check_status forces a new login; the new code is stored first so
                    // the next check compares against it.
                    if (!checkPass.equals(check_status)) {
                        ToastUtil.showShortText("您的用户身份已变更,请重新登录.");
                        Intent intent = new Intent(FirstPageActivity.this, LoginActivity.class);
                        startActivity(intent);
                        mSPManager.saveUserCheckPass(check_status);
                        ShoppingManager.getInstance(FirstPageActivity.this).clearGouwuChe();
                        finish();
                    }
                }
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                // Status 1002 logs the user out and clears the cart; any other failure only shows
                // the server message.
                boolean shouldLoginOut = status == 1002;
                if (shouldLoginOut) {
                    //需要退出登录
                    Intent intent = new Intent(FirstPageActivity.this, LoginActivity.class);
                    startActivity(intent);
                    ShoppingManager.getInstance(FirstPageActivity.this).clearGouwuChe();
                    finish();
                } else {
                    ToastUtil.showShortText(msg);
                }
            }

        });

    }

    /*==========================================升级APP=========================================*/
    /**
     * 检查是否有版本更新
     */
    public void checkUpdate() {
        // Example: installed code 10, latest 12, stable 11, required 10 sets the new-version flag
        // and shows a forced update, since 10 is not above 10. An installed code of -1 suppresses
        // both checks.
        MyResultCallback<JSONObject> callback = new MyResultCallback<JSONObject>(mContext, false) {
            @Override
            public void onResponse(JSONObject response) {
                int versionCode = AppUtils.getVersionCode(mContext);
                int code = response.optInt("version_lastest");

                if (code > versionCode && versionCode != -1) { // 说明有版本更新
                    AppUtils.newVersion = true;
                }
                // The dialog appears only when the stable version is newer; a newer latest version
                // alone only raises the flag.
                if (response.optInt("version_stable") > versionCode && versionCode != -1) {
                    int version_require = response.optInt("version_require");
                    boolean mustUpdate = false;
                    if (versionCode <= version_require) {
                        mustUpdate = true;
                    }
                    showDialog(mustUpdate, response);
                }

            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        };

        String token = SPManager.getInstance(FirstPageActivity.this).getUserToken();
        // Sent even with an empty token, unlike the ad and account requests.
        OKHttpUtils.updateVersion(token, callback);
    }

    private void showDialog(boolean mustUpdate, JSONObject response) {
        String msg = response.optString("description");
        String url = response.optString("url");
        // Stored in a field because the permission callbacks start the download through this same
        // dialog.
        mUpdateProDialog = new UpdateProDialog(mContext, R.style.loadingDialog);
        mUpdateProDialog.getBtn_ok().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button does not download directly; it goes through the storage
                // permission check first.
                checkDownPermission();
            }
        });

        mUpdateProDialog.showWithNewVersion(mustUpdate, response.optString("version_name"), msg, url);
    }

    /**
     * 检测写权限
     */
    private void checkDownPermission() {
        // Runtime permissions apply only from API 23; older devices start the download at once.
        // mUpdateProDialog must already exist, which holds when the call comes from its button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionsArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            checkRequiredPermission(FirstPageActivity.this, permissionsArray);
            // Only the still-missing permissions are requested, under the download request code
            // that onRequestPermissionsResult watches for.
            if (permissionsList.size() > 0) {

                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_PERMISSIONS_DOWN);

            } else {
                mUpdateProDialog.startDownApp();
            }

        } else {
            mUpdateProDialog.startDownApp();
        }
    }

    /**
     * 应用市场更新
     */
    public void navigateToMarket(String marketPkg) {
        try {
            // An empty package name leaves any store free to handle the market URI; a non-empty
            // one limits it to that store.
            Uri uri = Uri.parse("market://details?id=com.quaravik.tuan");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
            // If no activity resolves, a toast is shown instead of starting; the catch handles a
            // handler that resolves but then fails to launch.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                ToastUtil.showShortText("您未安装应用市场");
            }


        } catch (ActivityNotFoundException e) {
            KbLog.e("navigateToMarket: no market app installed");
        }


    }

    /**
     * 开启安装未知应用权限设置
     */
    private void startInstallPermissionSettingActivity() {
        // Opens this app's own entry in the unknown-sources settings, with a result code that
        // onActivityResult watches for.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 10086);
    }


    /**
     * 检测所需权限是否已授予
     */
    private void checkRequiredPermission(final Activity activity, String[] permissionsArray) {
        // Clearing first keeps missing permissions from an earlier call from being counted again.
        permissionsList.clear();
        for (String permission : permissionsArray) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any request code other than the download one came from a fragment and is passed to every
        // non-null attached fragment.
        if (REQUEST_CODE_ASK_PERMISSIONS_DOWN != requestCode) {//转发给Fragment处理
            final List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty result array, as when the request is interrupted, does nothing and leaves
            // the dialog waiting.
            if (grantResults.length > 0) {
                boolean requestResult = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        requestResult = false;
                    }

                }

                // Any single denial means no download; the user is then asked either to retry or
                // to open settings.
                if (requestResult) {
                    mUpdateProDialog.startDownApp();
                } else {
                    requestResult = true;

                    for (String permission : permissions) {
                        // If the system will not show a rationale for a permission, it can no
                        // longer be requested in-app, so the user is sent to the app's settings
                        // page instead.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            requestResult = false;
                        }
                    }
                    if (requestResult) {
                        showAlertDialog("为了下载新版本,需要开启文件读写", "取消", "开启授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying repeats the missing-permission check and request from
                                // the beginning.
                                checkDownPermission();
                            }
                        });


                    } else {
                        String msg = "请在-应用设置-权限-中，允许冰团网使用存储权限";
                        showAlertDialog(msg, "取消", "手动授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this package's details screen in system settings, where
                                // storage access can be granted by hand.
                                Uri packageURI = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                startActivity(intent);
                            }
                        });

                    }
                }
            }
        }
    }

}
