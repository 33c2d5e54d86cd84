/*
 * Connects the app's WebView pages to in-app billing. Page URLs reach `handleUrlLoading`, which
 * may show a "coin disabled" page, refresh the inventory or start a purchase for a product ID
 * taken from the URL. A finished or already owned purchase whose payload matches the marker is
 * posted to the server by `PurchasePostTask`. The server's answer becomes a URL that is loaded in
 * the main WebView; on success the coin is reported to `ActivityListeners` and the purchase is
 * consumed. The `purchaseInProgress` flag and `isAsyncInProgress` keep these steps from
 * overlapping. After `dispose` the helper is null and most entry points return early.
 */
package com.dorlabex.kindan.en.droid.billing;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.billing2.IabHelper;
import com.dorlabex.kindan.en.droid.billing2.IabResult;
import com.dorlabex.kindan.en.droid.billing2.Inventory;
import com.dorlabex.kindan.en.droid.billing2.Purchase;
import com.dorlabex.kindan.en.droid.lifecycle.ActivityListeners;
import com.dorlabex.kindan.en.droid.misc.MiscUtils;

import java.util.List;

public class BillingManager {

    // Fixed value so payloads of earlier purchases still verify.
    private static final String PAYLOAD_MARKER =
            "ThisIsSamplePayload_com.dorlabex.kindan.en.droid.b.a_2";

    private static final String TAG = BillingManager.class.getSimpleName();
    private static final String baseUrl = MainActivity.baseUrl;
    private MainActivity activity;

    private IabHelper iabHelper;
    /**
     * Set once billing setup succeeds; until then, requests for the donation top page are
     * redirected.
     */
    private boolean setupDone;
    /**
     * True from the start of a server post until its listener runs; blocks inventory queries so an
     * owned purchase is not posted twice.
     */
    private boolean purchaseInProgress;

    public BillingManager(MainActivity a) {
        this.activity = a;

        iabHelper = new IabHelper(activity, MainActivity.publicKey);
        iabHelper.enableDebugLogging(false);

        // Setup finishes asynchronously, and the first inventory check happens only after it
        // succeeds.
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                String target = TAG;
                if (!result.isSuccess()) {
                    logError("Problem setting up in-app billing: " + result);
                    return;
                }
                target = TAG;

                setupDone = true;

                checkInventory();
            }
        });
    }

    /**
     * Skips the query while a post or another helper operation is running; the query is not
     * queued, so a skipped check waits for the next matching URL.
     */
    private void checkInventory() {
        if (isDisposed())
            return;

        if (isPurchaseBusy())
            return;

        if (iabHelper.isAsyncInProgress()) {
            return;
        }

        iabHelper.queryInventoryAsync(inventoryListener);
    }

    /**
     * Reads "tr", "id" and "c" from the server's result URL. For example "...r?tr=1&id=5&c=120"
     * reports coin 5 with price 120. An empty "tr", or an ID or price that is not positive,
     * reports nothing.
     */
    private void trackCoin(String purchaseUrl) {
        if (isDisposed())
            return;

        if (purchaseUrl == null)
            return;

        String msg = "coin tracking... " + purchaseUrl;
        Uri uri = Uri.parse(purchaseUrl);
        String tracked = uri.getQueryParameter("tr");
        int coinId = MiscUtils.parseInt(uri.getQueryParameter("id"), 0);
        int price = MiscUtils.parseInt(uri.getQueryParameter("c"), 0);

        if (MiscUtils.isEmpty(tracked))
            return;

        if (coinId <= 0)
            return;

        if (price <= 0)
            return;

        ActivityListeners.getInstance()
                .onActivityResult(activity,
                        coinId, price);

        msg = "coin tracked: coin ID = " +
                coinId + ", price = " + price;
    }

    private boolean isDisposed() {
        return iabHelper == null;
    }

    private boolean isPurchaseBusy() {
        if (isDisposed())
            return false;

        if (purchaseInProgress)
            return true;

        if (iabHelper.isAsyncInProgress()) {
            return true;
        }

        return false;
    }

    /**
     * Inventory is rechecked only for the donation top page, the coin confirm view, or any URL
     * containing CHECK_INVENTORY=true.
     */
    private void checkInventoryIfNeeded(String url) {
        if (url == null)
            return;

        if (url.contains("r?_r=donation_top") || url.contains("r?_p=views&_r=coin_confirm") ||
                url.contains("CHECK_INVENTORY=true")) {
            String msg = "checkingInventry: " + url;
            checkInventory();
        }
    }

    /**
     * The payload marker is attached so that `verifyPurchase` accepts the resulting purchase
     * later. 4323 is the request code that `handleActivityResult` passes back to the helper. The
     * loading indicator is shown only when the flow is actually launched.
     */
    public void launchPurchase(String sku) {

        String msg = "requestPurchase: sku = " + sku;

        String payload = PAYLOAD_MARKER;

        if (iabHelper.isAsyncInProgress()) {
            return;
        }

        iabHelper.launchPurchaseFlow(activity, sku, 4323, purchaseListener, payload);
        setLoadingIndicator(true);
    }

    /**
     * Takes everything after "COIN_PURCHASE?id=" as the SKU, for example
     * "...COIN_PURCHASE?id=coin_100" gives "coin_100". Any text following it, query parameters
     * included, stays part of the SKU.
     */
    private String extractProductId(String url) {
        if (url == null)
            return null;

        int i = url.indexOf("COIN_PURCHASE?id=");
        if (i < 0)
            return null;

        String productId = url.substring(i + "COIN_PURCHASE?id=".length());

        String msg = "productID = " + productId;

        return productId;
    }

    /**
     * True only for the donation top page while billing setup has not succeeded.
     */
    private boolean isDonationTop(String url) {
        if (url == null)
            return false;

        if (url.indexOf("r?_r=donation_top") < 0)
            return false;

        return !setupDone;
    }

    /**
     * Returns true only when the helper consumed this activity result as part of a purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        String msg = "onActivityResult(" + requestCode + "," + resultCode + "," + data;
        if (isDisposed())
            return false;

        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts at most one owned in-app purchase per query: the first whose payload verifies. Other
     * owned purchases wait for a later inventory check after this one is consumed.
     */
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            String target = TAG;

            if (isDisposed())
                return;

            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            target = TAG;

            List<String> allPurchases = inventory.getAllOwnedSkus("inapp");

            Purchase p = null;

            for (String sku : allPurchases) {
                p = inventory.getPurchase(sku);
                if (verifyPurchase(p)) {
                    target = TAG;
                    String msg = "We have Purchase. posting it: " + p;
                    startPostPurchase(p);
                    break;
                }
            }

            target = TAG;
            return;
        }
    };

    /**
     * A purchase counts as authentic here only when its developer payload equals the fixed marker.
     */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return PAYLOAD_MARKER.equals(payload);
    }

    /**
     * Hides the loading indicator before any check, so it is cleared on failures too. Only "inapp"
     * purchases are posted.
     */
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            String target = TAG;
            String msg = "Purchase finished: " + result + ", purchase: " + purchase;

            setLoadingIndicator(false);

            // if we were disposed of in the meantime, quit.
            if (isDisposed())
                return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                return;
            }

            if (!verifyPurchase(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                return;
            }

            target = TAG;

            if ("inapp".equals(purchase.getItemType())) {
                target = TAG;
                startPostPurchase(purchase);
            }
        }
    };

    /**
     * The flag is set before the task runs and cleared in `mHttpPostTaskListener`.
     */
    private void startPostPurchase(Purchase p) {

        String msg = "------- startPostPurchase: " + p;
        if (isDisposed())
            return;

        String url = baseUrl + "r?_r=donation_android";

        PurchasePostTask pt = new PurchasePostTask(activity, url, p,
                mHttpPostTaskListener);

        purchaseInProgress = true;

        pt.execute();
    }

    /**
     * The server's result page is loaded even when the post failed, so the user sees the error
     * page. The purchase is consumed only after a successful post, and only if no other helper
     * operation is running; an unconsumed purchase is found again by the next inventory check.
     */
    private PurchasePostTask.PurchasePostListener mHttpPostTaskListener = new PurchasePostTask.PurchasePostListener() {
        @Override
        public void onPostResult(boolean success, Purchase purchase, String url) {

            String msg = "------- mHttpPostTaskListener.listen: " + success;

            msg = purchase.toString();

            msg = TAG;

            purchaseInProgress = false;

            if (isDisposed())
                return;

            activity.getWebView().loadUrl(url);

            if (!success)
                return;

            trackCoin(url);

            if (iabHelper.isAsyncInProgress()) {
                return;
            }

            iabHelper.consumeAsync(purchase, consumeListener);
        }
    };

    /**
     * The result is only logged on failure; nothing retries the consumption here.
     */
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            String target = TAG;
            String msg = "Consumption finished. Purchase: " + purchase + ", result: " + result;

            if (isDisposed())
                return;

            if (result.isSuccess()) {
                msg = TAG;
            } else {
                logError("Error while consuming: " + result);

            }
            msg = TAG;
        }
    };

    /**
     * Safe to call twice: the helper is disposed once, and the null helper makes later callbacks
     * return early.
     */
    public void dispose() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        activity = null;
    }

    /**
     * The indicator is shown via `setLoadingVisible(true)` but hidden via `hideLoading()`.
     */
    void setLoadingIndicator(boolean visible) {
        if (isDisposed())
            return;

        if (visible) {
            activity.setLoadingVisible(true);
        } else {
            activity.hideLoading();
        }
    }

    void logError(String msg) {
        Log.e(TAG, "**** BillingManager Error: " + msg);
    }

    /**
     * Returns true when the URL was handled here. The donation top redirect is checked first, then
     * any needed inventory refresh, then a purchase launch. A purchase URL that also triggers an
     * inventory check may be dropped by `launchPurchase` while that query is running.
     */
    public boolean handleUrlLoading(WebView v, String url) {
        if (isDonationTop(url)) {
            v.loadUrl(baseUrl + "r?_p=views&_r=coin_disabled");
            return true;
        }

        checkInventoryIfNeeded(url);

        String productId = extractProductId(url);
        if (productId != null) {
            launchPurchase(productId);
            return true;
        }

        return false;
    }
}
