/*
 * Registration step that shows the role choice (dealer or factory) first and then the agreement
 * page. Picking a role hides the choice panel, builds a WebView inside content_agreement and loads
 * the agreement page. Tapping agree forwards the activity's own launch Intent to
 * CompleteInfoActivity, adding isDealers, isReg and the token that was received.
 */
package com.quaravik.tuan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BTBase2Activity;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class RegChooseRoleActivity extends BTBase2Activity implements View.OnClickListener {

    private RelativeLayout rl_choose_role;
    private RelativeLayout rl_agree_content;

    private RelativeLayout content_agreement;
    private LinearLayout ll_agree_top;
    private Button btn_agree,btn_dealer,btn_factory;
    private TextView tv_agree_title;
    private ProgressBar progressBar;
    /**
     * This is the same view as content_agreement; both fields are looked up from the same id.
     */
    private RelativeLayout webParentView;
    private String token;
    /**
     * Stays true unless the factory button was tapped, so tapping agree without choosing a role
     * would report a dealer.
     */
    private boolean isDealers=true;//是经销商

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        initView();
        // Read after initView, but that is fine because the token is only needed when agree is
        // tapped.
        token = getIntent().getStringExtra("token");
    }

    /**初始化视图*/
    private void initView() {
        rl_choose_role=(RelativeLayout) findViewById(R.id.rl_choose_role);
        rl_agree_content=(RelativeLayout) findViewById(R.id.rl_agree_content);

        content_agreement=(RelativeLayout) findViewById(R.id.content_agreement);
        ll_agree_top=(LinearLayout) findViewById(R.id.ll_agree_top);
        btn_agree=(Button) findViewById(R.id.btn_agree);
        btn_dealer=(Button) findViewById(R.id.btn_dealer);
        btn_factory=(Button) findViewById(R.id.btn_factory);

        tv_agree_title=(TextView) findViewById(R.id.tv_agree_title);
        progressBar=(ProgressBar) findViewById(R.id.progressBar);
        webParentView = (RelativeLayout) findViewById(R.id.content_agreement);
        btn_agree.setOnClickListener(this);
        btn_dealer.setOnClickListener(this);
        btn_factory.setOnClickListener(this);
        // The choice panel is shown first and the agreement views are hidden.
        chooseRoleView();
    }

    private void chooseRoleView(){
        rl_choose_role.setVisibility(View.VISIBLE);
        ll_agree_top.setVisibility(View.GONE);
        rl_agree_content.setVisibility(View.GONE);
    }
    /**显示协议内容 isDealers true是经销商*/
    @SuppressLint("SetJavaScriptEnabled")
    private void showAgreementView(boolean isDealers) {
        rl_choose_role.setVisibility(View.GONE);
        ll_agree_top.setVisibility(View.VISIBLE);
        rl_agree_content.setVisibility(View.VISIBLE);
        // Built with the application context and added at index 0, so it is drawn behind any
        // existing children of the container.
        WebView mWebview = new WebView(getApplicationContext());
        mWebview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webParentView.addView(mWebview, 0);
        WebSettings mWebSettings = mWebview.getSettings();
        //自适应屏幕
        mWebSettings.setUseWideViewPort(true);
        // 支持js的使用
        mWebSettings.setJavaScriptEnabled(true);
        // 允许js所以打开弹窗
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //禁止页面上的缩放
        mWebSettings.setSupportZoom(false);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebSettings.setLoadWithOverviewMode(true);
        String url;
        // Both roles load this same page.
        url = String.format(OKHttpUtils.Server_Url + "reg_jxs.html");
        mWebview.loadUrl(url);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops every navigation started from the page, so links inside the
                // agreement do not open.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dealer:
                showAgreementView(true);
                isDealers =true;
                break;
            case R.id.btn_factory:
                showAgreementView(false);
                isDealers =false;
                break;
            case R.id.btn_agree:
                //同意协议成功，跳转到填写资料页面
                Intent intent =getIntent();
                intent.putExtra("isDealers", isDealers);
                intent.putExtra("isReg",true);
                intent.putExtra("token",token);
                intent.setClass(this,CompleteInfoActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
