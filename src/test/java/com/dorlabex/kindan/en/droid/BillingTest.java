package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;

import gameserver.GameServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BillingTest extends AppTest {
    /**
     * The payload the app is expected to send with a buy request. The second half of
     * paidPurchaseIsPostedShownAndConsumed shows that a purchase with another payload is not
     * posted.
     */
    private static final String MARKER = "ThisIsSamplePayload_com.dorlabex.kindan.en.droid.b.a_2";

    /**
     * The billing stand-in, made paid by the test: it owns what the test gives it.
     */
    static class PaidBilling extends BillingServiceStandIn {
        /**
         * volatile because getPurchases runs on IabHelper's worker thread while the test thread
         * polls the count.
         */
        volatile int inventoryQueries;
        String[] lastBuy;
        PendingIntent lastBuyIntent;

        PaidBilling() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Adds an owned purchase under its token and returns its JSON, which the test also uses as
         * the purchase data it answers with. It is synchronized together with getPurchases and
         * owns.
         */
        synchronized String own(String token, String payload) throws Exception {
            String json = new JSONObject().put("productId", "coin_100")
                    .put("developerPayload", payload).put("purchaseToken", token).toString();
            owned.put(token, new String[] { "coin_100", json, "signature-" + token });
            return json;
        }

        synchronized boolean owns(String token) {
            return owned.containsKey(token);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // Records the sku and payload and keeps the PendingIntent, so a test can build the
            // purchase screen the app would have opened.
            lastBuy = new String[] { sku, developerPayload };
            Bundle bundle = super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            lastBuyIntent = bundle.getParcelable("BUY_INTENT");
            return bundle;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            // Counts page requests. Setup's own query makes the count 1, which launchAndSetUp
            // waits for.
            inventoryQueries++;
            return super.getPurchases(apiVersion, packageName, type, continuationToken);
        }
    }

    private PaidBilling billing;

    @Override
    protected PaidBilling billingService() {
        billing = new PaidBilling();
        return billing;
    }

    private void launchAndSetUp() throws Exception {
        launch();
        // Setup's inventory query is the sign that billing is ready; the extra idle runs whatever
        // its listener posted.
        await(() -> billing.inventoryQueries == 1);
        idle();
    }

    /**
     * Returns whether the client claimed the URL, meaning the app handled it instead of letting
     * the WebView load it.
     */
    private boolean load(String page) {
        return client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + page);
    }

    /**
     * RESPONSE_CODE 0 is OK, so the outcome rests on the result code and the JSON. The request
     * code has to match the one the purchase flow started with, because IabHelper ignores results
     * with other codes.
     */
    private void answerPurchase(int resultCode, String json) {
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "signature");
        main.onActivityResult(4323, resultCode, data);
    }

    @Test
    public void setUpChecksInventoryAndKeepsTheCoinPage() throws Exception {
        launchAndSetUp();
        // With billing working the coin page is not claimed, but loading it starts a second
        // inventory query.
        assertFalse(load("r?_r=donation_top"));
        await(() -> billing.inventoryQueries == 2);
    }

    @Test
    public void failedSetUpDisablesTheCoinPage() {
        // Binding a null service makes setup report billing unavailable, after which the coin page
        // is redirected to coin_disabled.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), null);
        launch();
        assertTrue(load("r?_r=donation_top"));
        assertEquals(MainActivity.baseUrl + "r?_p=views&_r=coin_disabled", lastUrl());
    }

    @Test
    public void unpaidPurchaseHidesTheIndicatorAndPostsNothing() throws Exception {
        launchAndSetUp();
        // Hiding the indicator first gives the visibility checks below a known starting state.
        main.hideLoading();
        int posted = Start.server.purchases.size();
        assertTrue(load("COIN_PURCHASE?id=coin_100"));
        assertEquals("coin_100", billing.lastBuy[0]);
        assertEquals(MARKER, billing.lastBuy[1]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.screen).getVisibility());

        Activity screen = Robolectric.buildActivity(BillingServiceStandIn.PurchaseScreen.class,
                shadowOf(billing.lastBuyIntent).getSavedIntent()).create().get();
        main.onActivityResult(4323, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        // The sleep and idle give any background post time to run, so an unchanged count means
        // nothing was posted.
        Thread.sleep(200);
        idle();
        assertEquals(posted, Start.server.purchases.size());
    }

    @Test
    public void paidPurchaseIsPostedShownAndConsumed() throws Exception {
        launchAndSetUp();
        final String json = billing.own("token-paid", MARKER);
        load("COIN_PURCHASE?id=coin_100");
        answerPurchase(Activity.RESULT_OK, json);
        await(() -> !billing.owns("token-paid"));
        assertTrue(Start.server.purchases.contains(json));
        assertEquals(MainActivity.baseUrl + "r?_p=views&_r=coin_complete", lastUrl());

        // The same flow with a foreign payload: the purchase data comes back OK, yet it must not
        // reach the server.
        String other = billing.own("token-other", "another payload");
        load("COIN_PURCHASE?id=coin_100");
        answerPurchase(Activity.RESULT_OK, other);
        Thread.sleep(200);
        idle();
        assertFalse(Start.server.purchases.contains(other));
    }

    @Test
    public void failedPostShowsErrorAndIsPostedAgainLater() throws Exception {
        launchAndSetUp();
        String json = billing.own("token-retry", MARKER);
        // With the server stopped, the inventory check's post fails, the app is sent to the
        // purchase error page, and the purchase stays owned. The finally block installs a new
        // server whatever happens.
        Start.server.stop();
        try {
            load("r?_r=event&CHECK_INVENTORY=true");
            await(() -> (MainActivity.baseUrl + "r?_p=actions&_r=coin_purchase_error").equals(lastUrl()));
            assertTrue(billing.owns("token-retry"));
        } finally {
            Start.server = new GameServerStandIn(MainActivity.baseUrl);
        }
        // After this load the still-owned purchase is posted and consumed, which the await and
        // assertion below check.
        load("r?_p=views&_r=coin_confirm");
        await(() -> !billing.owns("token-retry"));
        assertTrue(Start.server.purchases.contains(json));
    }

    @Test
    public void inventoryChecksWaitWhileAPostIsUnderWay() throws Exception {
        launchAndSetUp();
        billing.own("token-busy", MARKER);
        load("r?_r=donation_top");
        load("r?_r=donation_top");
        // Spins until the main looper has a queued task, meaning a worker thread has posted, and
        // runs only that task. The next load therefore happens before the rest of the work that
        // task leads to.
        for (long end = System.currentTimeMillis() + 5000;
                shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        load("r?_r=donation_top");
        await(() -> !billing.owns("token-busy"));
        // Setup made one query and the first donation_top load made another; the second and third
        // loads added none.
        assertEquals(2, billing.inventoryQueries);
    }
}
