/*
 * Sits between the game WebView and the app. Each URL the page navigates to is offered first to
 * the BillingManager, then to the shared ActivityListeners, then checked for the minigame and
 * movie markers. Only a URL none of them claims loads normally. Page start hides the loading view
 * through setLoadingVisible(false); page finish runs hideLoading, then the script bridge, then the
 * listeners. The activity must pass its activity results through handleActivityResult and call
 * destroy at the end, because the BillingManager created here keeps billing state until it is
 * disposed.
 */
package com.dorlabex.kindan.en.droid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlabex.kindan.en.droid.billing.BillingManager;
import com.dorlabex.kindan.en.droid.lifecycle.ActivityListeners;

/**
 * Routes the game WebView's URLs to billing, the listeners, the minigame and the tutorial movie,
 * and runs the page script bridge on each finished page.
 */
public class AppWebViewClient extends WebViewClient {

    private final MainActivity activity;
    private final BillingManager billingManager;
    private final JavaScriptInterface javaScriptInterface;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
        this.billingManager = new BillingManager(activity);
        this.javaScriptInterface = new JavaScriptInterface(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Billing is asked first, so a URL it claims never reaches the listeners or the marker
        // checks below.
        if (billingManager.handleUrlLoading(view, url)) {
            return true;
        }
        if (ActivityListeners.getInstance().shouldOverrideUrl(activity, view, url)) {
            return true;
        }
        // The markers are substring matches anywhere in the URL, so a query parameter containing
        // MINIGAME_START opens the minigame just as a path would.
        if (url.contains("MINIGAME_START")) {
            activity.openAdvertise();
            return true;
        }
        if (url.contains("MOVIE=ON")) {
            activity.openMovie();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.setLoadingVisible(false);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.hideLoading();
        javaScriptInterface.onPageFinished(url);
        ActivityListeners.getInstance().onPageFinished(view, url);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        billingManager.dispose();
    }
}
