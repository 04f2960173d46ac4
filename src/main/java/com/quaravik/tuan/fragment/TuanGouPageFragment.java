package com.quaravik.tuan.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BTBaseFragment;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.SPManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 分类 tab: the app's H5 page "<host>app/index.html#/category?token=<token>".
 */
public class TuanGouPageFragment extends BTBaseFragment {

    private WebView mWebView;

    @Override
    public int getRootViewLayout() {
        return R.layout.fragment_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreatedData(Bundle savedInstanceState) {
        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        String token = SPManager.getInstance(getContext()).getUserToken();
        mWebView.loadUrl(String.format("%sapp/index.html#/category?token=%s", OKHttpUtils.getHost(), token));
    }

    @Override
    public void onDestroyView() {
        mWebView.destroy();
        super.onDestroyView();
    }
}
