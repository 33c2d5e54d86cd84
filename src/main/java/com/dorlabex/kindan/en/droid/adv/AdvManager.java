/*
 * Drives an advertisement WebView found inside the activity's header and counts its impressions
 * and clicks per ad ID. `setup` must run first: it looks up the view, enables JavaScript and
 * registers this object under the name "advManager" so page script can call `incrementImps` and
 * `incrementClicks`. Every lifecycle and load method does nothing until `setup` has found the
 * view. Each counter call goes through a cache that keeps one `AdvStorage` per numeric ad ID, so
 * repeated calls for the same ad share one object and its lock.
 */
package com.dorlabex.kindan.en.droid.adv;

import android.support.v4.util.LongSparseArray;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.R;
import com.dorlabex.kindan.en.droid.misc.MiscUtils;

public class AdvManager {

    private static final String TAG = AdvManager.class.getSimpleName();

    /**
     * One `AdvStorage` per parsed ad ID. Entries are added on first use and never removed, so each
     * distinct ID seen stays in memory for the life of this manager.
     */
    private LongSparseArray<AdvStorage> cache = new LongSparseArray<>();

    private WebView advWebView;

    public AdvManager() {
        super();
    }

    /**
     * Tells the page script to stop its timer before pausing the WebView itself; `onResume` runs
     * the same two steps in reverse order.
     */
    public void onPause() {
        if (!isEnabled())
            return;

        String js = "javascript:stopInterval()";
        advWebView.loadUrl(js);
        advWebView.onPause();
    }

    public void onResume() {
        if (!isEnabled())
            return;

        advWebView.onResume();
        String js = "javascript:resetInterval()";
        advWebView.loadUrl(js);
    }

    public void reloadAdv() {
        if (!isEnabled())
            return;

        // Reloads the ad page from the shared base URL, for example baseUrl + "r?_r=advs".
        String url = MainActivity.baseUrl + "r?_r=advs";
        advWebView.loadUrl(url);
    }

    public void unloadAdv() {
        if (!isEnabled())
            return;

        String aboutBlank = "about:blank";
        advWebView.loadUrl(aboutBlank);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setup(Activity a) {
        // Cleared first so a failed lookup below leaves the manager disabled instead of keeping a
        // view from an earlier activity.
        advWebView = null;

        View headerView =
                a.findViewById(R.id.header);

        if (headerView == null)
            return;

        // The WebView is found by its tag within the header view, not by an ID, so a layout
        // without that tag simply disables ads.
        View v = headerView.findViewWithTag("advWebView");
        if (v == null)
            return;

        advWebView = (WebView) v;

        advWebView.getSettings().setJavaScriptEnabled(true);
        advWebView.getSettings().setSupportZoom(false);
        advWebView.getSettings().setBuiltInZoomControls(false);
        advWebView.setVerticalScrollbarOverlay(true);
        // Exposes only the `@JavascriptInterface` methods of this object to page script, under the
        // name "advManager".
        advWebView.addJavascriptInterface(this, "advManager");
        advWebView.setWebViewClient(new AdvWebViewClient(a));
    }

    private boolean isEnabled() {
        return advWebView != null;
    }

    /**
     * Finds or creates the storage for an ad ID string. The string is parsed with 0L passed as the
     * default, so any ID text that maps to 0 shares the storage for ID 0.
     */
    private AdvStorage getStorageFromCache(String advID) {
        long advIDL = MiscUtils.parseLong(advID, 0L);
        AdvStorage s = cache.get(advIDL);
        if (s == null) {
            s = new AdvStorage(advIDL);
            cache.put(advIDL,s);
        }
        return s;
    }

    /**
     * Called from page script on the WebView's JavaScript thread, not the UI thread; `AdvStorage`
     * synchronizes its own updates.
     */
    @JavascriptInterface
    public void incrementImps(String advID) {
        getStorageFromCache(advID).recordImpression();
    }

    @JavascriptInterface
    public void incrementClicks(String advID) {
        getStorageFromCache(advID).recordClick();
    }
}
