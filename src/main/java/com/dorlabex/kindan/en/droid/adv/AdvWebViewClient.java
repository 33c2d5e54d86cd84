/*
 * Makes the ad WebView open web links outside the app instead of navigating inside itself.
 */
package com.dorlabex.kindan.en.droid.adv;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlabex.kindan.en.droid.misc.MiscUtils;

public class AdvWebViewClient extends WebViewClient {

    private static final String LOG_TAG = AdvWebViewClient.class.getSimpleName();

    private Activity activity;

    public AdvWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only http and https URLs are passed to `MiscUtils.openUrl` and reported as handled.
        // Other schemes fall back to the default WebView behaviour.
        if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
            MiscUtils.openUrl(activity, url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
