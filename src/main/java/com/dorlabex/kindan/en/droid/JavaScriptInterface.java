/*
 * Links the loaded page to the activity. After each page load, onPageFinished sets the ad banner
 * from the URL and then asks the page's own scripts for more data through javascript: URLs. The
 * page answers by calling setValue and procApp on this object, which is registered as "jsif".
 * Those calls arrive on a WebView background thread rather than the UI thread, so all view and
 * WebView work they trigger is posted back to the UI thread.
 */
package com.dorlabex.kindan.en.droid;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.dorlabex.kindan.en.droid.misc.MiscUtils;

class JavaScriptInterface {
    private final String tag = toString();
    private final MainActivity activity;

    public JavaScriptInterface(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The native URL check runs first. The page's mustHideAd() can then only hide the banner
     * further, because setValue acts on "true" alone and never shows it.
     */
    private void controllAd(String pageUrl) {
        int visibility = mustHideAd(pageUrl) ? View.GONE : View.VISIBLE;
        setVisibilityForAdBanner(visibility);

        // [hide | show] active ad line banner.
        activity.getWebView().loadUrl("javascript:jsif.setValue(mustHideAd())");
    }

    private void controllApp() {
        activity.getWebView().loadUrl("javascript:jsif.procApp(getAppListAndroid())");
    }

    private void loadUrlOnUIThread(final String url) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWebView().loadUrl(url);
            }
        });
    }

    /**
     * Returns true for the base URL itself or for any URL containing one of the listed _r= route
     * markers. For example, baseUrl + "r?_r=my_page" hides the banner, while a null or empty URL
     * leaves it shown.
     */
    private boolean mustHideAd(String pageUrl) {
        if (MiscUtils.isEmpty(pageUrl)) {
            return false;
        }

        if (MainActivity.baseUrl.equals(pageUrl)) {
            return true;
        }

        if (pageUrl.indexOf("_r=scenario_top") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=love_anim") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=gacha_anim") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=renzoku_top") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=prologue") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=demo") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=kisekae_movie") >= 0) {
            return true;
        }

        if (pageUrl.indexOf("_r=my_page") >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Registers this object before the scripts below call jsif, then updates the ad state and the
     * installed-app state in that order.
     */
    public void onPageFinished(String pageUrl) {
        activity.getWebView().addJavascriptInterface(this, "jsif");
        controllAd(pageUrl);
        controllApp();
    }

    @JavascriptInterface
    public void procApp(String csvAppList) {
        if (MiscUtils.isEmpty(csvAppList)) {
            return;
        }

        // Builds one flag per package, in list order. For "a,b" with only b installed the result
        // is "0,1"; the trailing comma is removed before the string is handed to the page's
        // procApp.
        StringBuilder results = new StringBuilder();
        String[] ar = csvAppList.split(",");
        for (String packageName : ar) {
            results.append(MiscUtils.isInstalled(packageName) ? "1" : "0");
            results.append(",");
        }
        results.deleteCharAt(results.length() - 1);
        loadUrlOnUIThread("javascript:procApp('" + results.toString() + "')");
    }

    @JavascriptInterface
    public void setValue(String str) {
        if (!"true".equals(str)) {
            return;
        }

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibilityForAdBanner(View.GONE);
            }
        });
    }

    /**
     * Returns early when the visibility is unchanged, so the ad manager reloads or unloads only on
     * a real transition.
     */
    private void setVisibilityForAdBanner(int visibility) {
        View adBannerView = activity.findViewById(R.id.header);
        if (visibility == adBannerView.getVisibility()) {
            return;
        }

        adBannerView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            activity.getAdvManager().reloadAdv();
        } else {
            activity.getAdvManager().unloadAdv();
        }
    }
}
