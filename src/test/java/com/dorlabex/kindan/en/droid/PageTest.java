/*
 * Checks how MainActivity reacts as pages finish and as page scripts call the jsif bridge. This
 * covers the header ad shown or hidden by route, answers about installed apps, ad links opened
 * outside, and ad impression and click counts kept in preferences and synced with Start.server. It
 * also covers the ad timer on pause and resume, and which routes leave the WebView for the
 * purchase, minigame or movie screens.
 */
package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import com.dorlabex.kindan.en.droid.adv.AdvManager;
import com.dorlabex.kindan.en.droid.minigame.ringo.AdvertiseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PageTest extends AppTest {

    private WebView adView() {
        // The ad WebView is found by its tag inside the header.
        return (WebView) main.findViewById(R.id.header).findViewWithTag("advWebView");
    }

    private void finishPage(String url) {
        // Feeds the main WebView's client the started and finished events that a real load would
        // send.
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
    }

    @Test
    public void headerAdFollowsThePage() {
        launch();
        View header = main.findViewById(R.id.header);
        // On gacha_top the header shows, the screen view is hidden, the ad view loads the advs
        // route, and the page is asked for its app list.
        finishPage(MainActivity.baseUrl + "r?_r=gacha_top");
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.screen).getVisibility());
        assertEquals(MainActivity.baseUrl + "r?_r=advs", shadowOf(adView()).getLastLoadedUrl());
        assertEquals("javascript:jsif.procApp(getAppListAndroid())", lastUrl());

        // love_anim hides the header and blanks the ad view, and the base URL below hides the
        // header as well.
        finishPage(MainActivity.baseUrl + "r?_r=love_anim&x=1");
        assertEquals(View.GONE, header.getVisibility());
        assertEquals("about:blank", shadowOf(adView()).getLastLoadedUrl());

        finishPage(MainActivity.baseUrl + "r?_r=gacha_top");
        finishPage(MainActivity.baseUrl);
        assertEquals(View.GONE, header.getVisibility());

        finishPage(MainActivity.baseUrl + "r?_r=gacha_top");
        // The page's setValue changes the header only after idle(), so the bridge hands the change
        // to the main looper. "false" shows the header and "true" hides it.
        pageScript().setValue("false");
        idle();
        assertEquals(View.VISIBLE, header.getVisibility());
        pageScript().setValue("true");
        idle();
        assertEquals(View.GONE, header.getVisibility());
    }

    private JavaScriptInterface pageScript() {
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsif");
    }

    @Test
    public void procAppAnswersWhichAppsAreInstalled() {
        launch();
        PackageInfo app = new PackageInfo();
        app.packageName = "a.installed.app";
        shadowOf(main.getPackageManager()).installPackage(app);
        finishPage(MainActivity.baseUrl + "r?_r=my_page");

        // Answers come in the order asked, 1 for installed and 0 otherwise. An empty list loads no
        // script at all.
        pageScript().procApp("a.installed.app,not.installed");
        idle();
        assertEquals("javascript:procApp('1,0')", lastUrl());
        webView.loadUrl("about:blank");
        pageScript().procApp("");
        idle();
        assertEquals("about:blank", lastUrl());
    }

    @Test
    public void adLinksOpenOutsideTheApp() {
        launch();
        WebView ad = adView();
        // Web links return true and open an ACTION_VIEW intent outside the app. A market link
        // returns false and starts nothing.
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://ads.test/a"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.test/a", opened.getDataString());

        assertFalse(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "market://details?id=x"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adCountsAreInitialisedKeptAndSynced() throws Exception {
        launch();
        AdvManager adv = main.getAdvManager();
        final String key = MainActivity.getUuid() + "/7";
        Start.server.advCounts.put(key, new long[] { 5, 2 });
        // Counts live in preferences named a_2 plus the base URL's hash code, under keys suffixed
        // by the ad id.
        final SharedPreferences prefs = main.getSharedPreferences(
                "a_2" + MainActivity.baseUrl.hashCode(), Context.MODE_PRIVATE);

        // Trace: this click comes before the counts are loaded and is not kept. The first
        // impression loads the server's 5 impressions and 2 clicks. The next impression and click
        // give 6 and 3 locally, while the server still holds 5.
        adv.incrementClicks("7");
        assertEquals(-1, prefs.getLong("clicks7", -1));
        adv.incrementImps("7");
        await(() -> prefs.getLong("imps7", -1) == 5);
        adv.incrementImps("7");
        adv.incrementClicks("7");
        assertEquals(6, prefs.getLong("imps7", -1));
        assertEquals(3, prefs.getLong("clicks7", -1));
        assertEquals(5, Start.server.advCounts.get(key)[0]);

        // Moving the last post two days back makes a sync due, so the next impression, 7, is
        // posted with the 3 clicks.
        prefs.edit().putLong("lastPost7", System.currentTimeMillis() - 2 * 86400000L).commit();
        adv.incrementImps("7");
        await(() -> Start.server.advCounts.get(key)[0] == 7);
        assertEquals(3, Start.server.advCounts.get(key)[1]);

        // An id that is not a number is posted under ad id 0.
        adv.incrementImps("not a number");
        await(() -> Start.server.advCounts.containsKey(MainActivity.getUuid() + "/0"));
    }

    @Test
    public void pauseAndResumeStopAndRestartTheAdTimer() {
        launch();
        // Pausing stops the ad page's interval, and resuming restarts it.
        main.onPause();
        assertEquals("javascript:stopInterval()", shadowOf(adView()).getLastLoadedUrl());
        main.onResume();
        assertEquals("javascript:resetInterval()", shadowOf(adView()).getLastLoadedUrl());
    }

    @Test
    public void routing() {
        launch();
        // A coin purchase keeps the WebView on its page and starts an intent sender with request
        // code 4323.
        assertTrue(client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "COIN_PURCHASE?id=coin_100"));
        assertEquals(MainActivity.baseUrl, lastUrl());
        assertEquals(4323, shadowOf(main).getLastIntentSenderRequest().requestCode);

        assertTrue(client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=MINIGAME_START"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AdvertiseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4321, started.requestCode);

        assertTrue(client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=tutorial&MOVIE=ON"));
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MovieActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4322, started.requestCode);

        // An ordinary route is left for the WebView to load.
        assertFalse(client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=my_page"));
    }
}
