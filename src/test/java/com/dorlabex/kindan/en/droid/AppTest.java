/*
 * Base for Robolectric tests of the app. Before each test it prepares the host with the billing
 * service returned by billingService, which subclasses may override. launch then builds and sets
 * up a MainActivity and keeps its WebView. Helpers drain the main looper, poll conditions that
 * depend on background threads, and read the WebView's last URL, its AppWebViewClient and the
 * visible alert dialog.
 */
package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs each test on a host prepared as the start prepares it, with the app's own MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity main;
    protected WebView webView;

    /**
     * The billing service that the host binds; none when null.
     */
    protected IInAppBillingService.Stub billingService() {
        // Overriding this changes the service for the whole test, because prepareHost asks for it
        // before the test body runs.
        return new BillingServiceStandIn(RuntimeEnvironment.getApplication());
    }

    @Before
    public void prepareHost() throws Exception {
        Start.prepareHost(billingService());
    }

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle below then runs
        // the tasks those steps posted to the main looper.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = main.getWebView();
        idle();
        return main;
    }

    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the UI thread's tasks until the condition holds, as background work finishes.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls about every 10 ms for up to 5 seconds, running posted UI tasks before each check.
        // Results from worker threads only show up once their posted runnables run, and a
        // condition still false at the end fails the test.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected AppWebViewClient client() {
        return (AppWebViewClient) shadowOf(webView).getWebViewClient();
    }

    protected static CharSequence latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing, so a test
        // can tell a visible message from none.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
    }
}
