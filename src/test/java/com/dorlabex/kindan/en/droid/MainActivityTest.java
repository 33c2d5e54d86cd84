/*
 * Drives MainActivity through Robolectric and checks several behaviours: what its WebView loads at
 * launch, from a url extra and on new intents, the user agent and mixed-content setting, the
 * phone-state permission flow, the footer buttons, the back and menu keys, the Play services
 * dialog on resume, and the calls made to lifecycle listeners. The tests act on the activity and
 * WebView held in the main and webView fields. ActivityListeners is a shared singleton, so the
 * listeners a test adds are cleared after every test.
 */
package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.dorlabex.kindan.en.droid.lifecycle.ActivityLifecycleListener;
import com.dorlabex.kindan.en.droid.lifecycle.ActivityListeners;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void launchLoadsBaseUrlWithProjectUserAgent() {
        launch();
        assertEquals(MainActivity.baseUrl, lastUrl());
        // The limit of four keeps the WebView's default agent, which itself holds spaces, whole in
        // agent[3] after the app's three tokens.
        String[] agent = webView.getSettings().getUserAgentString().split(" ", 4);
        assertEquals("kindan_en_droid", agent[0]);
        // The prefix is the ANDROID_ID that Start.prepareHost sets, in upper case, then two
        // underscores and upper-case hex, 48 characters at most.
        assertTrue(agent[1], agent[1].matches("3F2A9C41D07B5E68__[0-9A-F]+") && agent[1].length() <= 48);
        assertEquals(MainActivity.getUuid(), agent[1]);
        assertEquals("1.0", agent[2]);
        assertTrue(agent[3].startsWith("Mozilla/"));
        // An https page may not load http subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void launchLoadsUrlExtraOfTheGameHostOnly() {
        String page = MainActivity.baseUrl + "r?_r=my_page";
        Application app = RuntimeEnvironment.getApplication();
        launch(new Intent(app, MainActivity.class).putExtra("url", page));
        assertEquals(page, lastUrl());

        // A url on another host is not followed, and the activity falls back to its base URL.
        launch(new Intent(app, MainActivity.class).putExtra("url", "http://elsewhere.test/r"));
        assertEquals(MainActivity.baseUrl, lastUrl());
    }

    /**
     * idle() lets the work that the click posts run before the caller asserts.
     */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Robolectric shows no permission prompt, so the answer for READ_PHONE_STATE is handed to the
     * activity directly, with request code 8765.
     */
    private void answerPermission(int grant) {
        main.onRequestPermissionsResult(8765, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { grant });
    }

    @Test
    public void permissionAskedAtLaunchIsAnswered() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        // With the permission denied at launch, the activity builds no WebView yet and waits for
        // the answer.
        assertNull(main.getWebView());
        // The shadow is granted first so the permission state agrees with the answer delivered
        // next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The WebView exists only after the grant, so the field is read again before the URL
        // check.
        webView = main.getWebView();
        assertEquals(MainActivity.baseUrl, lastUrl());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial shows the grant_needed message, and its positive button closes the app.
        assertEquals(main.getString(R.string.grant_needed), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void footerButtons() {
        launch();
        main.findViewById(R.id.back).performClick();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        main.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        main.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The top button returns to the base URL from any other page.
        webView.loadUrl(MainActivity.baseUrl + "r?_r=my_page");
        main.findViewById(R.id.top).performClick();
        assertEquals(MainActivity.baseUrl, lastUrl());
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        launch();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.finish_app), latestDialogMessage());
        // The negative button keeps the activity open, and the positive one below finishes it.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuKeyOpensSettings() {
        launch();
        main.openOptionsMenu();
        // Opening the options menu starts SettingActivity once the looper is idle.
        idle();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newIntentLoadsItsGameUrl() {
        launch();
        String page = MainActivity.baseUrl + "r?_r=gacha_top";
        main.onNewIntent(new Intent().putExtra("url", page));
        assertEquals(page, lastUrl());
        main.onNewIntent(new Intent());
        assertEquals(page, lastUrl());
    }

    @Test
    public void resumeShowsPlayServicesDialogOnlyWhenMissing() {
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        // Play services are present at launch, so no dialog appears. Removing the gms package and
        // resuming again makes the dialog show.
        shadowOf(main.getPackageManager()).deletePackage("com.google.android.gms");
        main.onResume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Adds a listener that records the name of each call it gets and gives the receiver.
     */
    private static void addListener(List<String> calls, BroadcastReceiver receiver) {
        // Every call on the proxy is recorded by method name. getReceiver returns the given
        // receiver, methods returning boolean answer false, and all others answer null.
        ActivityListeners.getInstance().addListener((ActivityLifecycleListener) Proxy.newProxyInstance(
                MainActivityTest.class.getClassLoader(), new Class<?>[] { ActivityLifecycleListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("getReceiver") ? receiver
                            : method.getReturnType() == boolean.class ? false : null;
                }));
    }

    @After
    public void removeListeners() throws Exception {
        // The singleton's private listeners list is emptied by reflection after each test, so
        // proxies added here collect no calls from later tests' activities.
        Field listeners = ActivityListeners.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ActivityListeners.getInstance())).clear();
    }

    @Test
    public void listenersFollowTheLifecycle() {
        List<String> calls = new ArrayList<String>();
        addListener(calls, null);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // Exact equality also shows that no other listener method, getReceiver included, is called
        // between create and stop.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop"), calls);
    }

    @Test
    public void installReferrerReachesListenersReceivers() {
        final List<Intent> received = new ArrayList<Intent>();
        addListener(new ArrayList<String>(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must register AccelaInstallReceiver for the install-referrer broadcast. The
        // receiver is then called directly, and the listener's receiver must get the intent
        // exactly once.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(referrer)
                .stream().anyMatch(r -> r instanceof AccelaInstallReceiver));
        new AccelaInstallReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
        assertEquals(1, received.size());
    }
}
