package com.quaravik.tuan.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Shows one web page from the "url" extra. A "token" extra is handed to the page as the cookie
 * token on the url's host. Back walks the page's history first, then closes the screen.
 */
public class WebViewActivity extends MyBaseActivity {

    private WebView mWebView;

    @Override
    public int getBaseLayout() {
        return R.layout.act_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("");
        addBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        String url = getIntent().getStringExtra("url");
        String token = getIntent().getStringExtra("token");

        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open inside this screen, so back can return to the page they came from.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The cookie is set for the url itself, so it belongs to the page's own host.
        if (!TextUtils.isEmpty(token)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, "token=" + token);
            cookieManager.flush();
        }
        mWebView.loadUrl(url);
    }

    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
