package com.ts.transer.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ts.transer.R;
import com.ts.transer.utils.MarketUtils;

/**
 * Shows the web page of the String extra "url" under the title of the String extra "title"
 * (the user policy and privacy terms).
 */
public class ActivityDefaultWeb extends ActivityBase {
    private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and title setters must run before super.onCreate, which reads them once.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_defaultweb);
        LinearLayout contentLayout = findViewById(R.id.layout);

        super.SetContentLayout(contentLayout);
        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        String title = getIntent().getStringExtra("title");
        super.setTopTitle(title != null ? title : "");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        MarketUtils.setStatusBarColor(this, R.color.white);

        webview = findViewById(R.id.webview);
        // Links open inside this screen instead of leaving for a browser.
        webview.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webview.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back in the page history first, then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview != null && webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
