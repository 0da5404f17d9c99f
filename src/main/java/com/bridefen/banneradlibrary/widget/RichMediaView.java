/*
 * A WebView that shows one stored ad. JavaScript and file access are enabled, and the constructor
 * loads the ad's html by file URL at once. A WebViewClient passes page start, finish and error on
 * to an optional UiListener. loadFailed is reset at each start and keeps the finish that follows
 * an error from being reported as a success. close hides the view and tells the listener.
 */
package com.bridefen.banneradlibrary.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridefen.banneradlibrary.domain.RichMediaBean;
import com.bridefen.banneradlibrary.expose.UiListener;

/**
 * Shows a stored ad: loads its html file, which loads its script, and the script its images, by
 * relative names from the ad's folder.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class RichMediaView extends WebView {

    private UiListener uiListener;

    // Set by a load error, so that the page's finish after it is not reported as a success.
    private boolean loadFailed;

    public RichMediaView(Context context, RichMediaBean bean) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
                if (uiListener != null) {
                    uiListener.onLoadStart(RichMediaView.this);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // In the order start, error, finish, the listener gets onLoadFailed and no
                // onLoadSuccess, which AdManagerTest traces.
                if (uiListener != null && !loadFailed) {
                    uiListener.onLoadSuccess(RichMediaView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                if (uiListener != null) {
                    uiListener.onLoadFailed(RichMediaView.this, new Exception(errorCode + " " + description + ": " + failingUrl));
                }
            }
        });
        loadUrl("file://" + bean.getHtmlPath());
    }

    public void setUiListener(UiListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Hides the ad and tells the host.
     */
    public void close() {
        // The WebView is hidden here, not destroyed.
        setVisibility(View.GONE);
        if (uiListener != null) {
            uiListener.onAdClosed(this);
        }
    }
}
