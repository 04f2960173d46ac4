/*
 * Hosts the H5 mall in a WebView. onCreatedData enables JavaScript and DOM storage, keeps links
 * inside the WebView, and loads getHost() plus a hash route chosen by getPage(), which subclasses
 * override to reuse this setup. jsActionPage pushes the cart count into the loaded page.
 * onDestroyView destroys the WebView and clears the field that jsActionPage checks.
 */
package com.quaravik.tuan.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BTBaseFragment;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 商城 tab: the app's H5 mall page, "<host>app/index.html#/index?token=<token>". The other H5 tabs
 * show their own page of it.
 */
public class FristPageFragment extends BTBaseFragment {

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
                // Returning false lets this WebView load each link itself instead of handing it to
                // another app.
                return false;
            }
        });
        String token = SPManager.getInstance(getContext()).getUserToken();
        // The host is read at load time, so a server change applies the next time this view is
        // created.
        mWebView.loadUrl(String.format("%sapp/index.html#/%s?token=%s", OKHttpUtils.getHost(), getPage(), token));
    }

    protected String getPage() {
        return "index";
    }

    /**
     * Tells the page the cart's new total, e.g. "javascript:setShoppingCount(3)". Does nothing
     * before the page's view exists.
     */
    public void jsActionPage() {
        if (mWebView == null) {
            return;
        }
        int count = ShoppingManager.getInstance(getContext()).getGoodsNum();
        mWebView.loadUrl("javascript:setShoppingCount(" + count + ")");
    }

    @Override
    public void onDestroyView() {
        mWebView.destroy();
        mWebView = null;
        super.onDestroyView();
    }
}
