/*
 * Wraps the Play billing service that startSetup binds. The other calls go through the service
 * field that the connection callback fills, so setup has to have connected first. Inventory
 * queries and consumes run on a new thread and post their result through uiHandler. A purchase
 * starts with startIntentSenderForResult and completes when the activity passes its result into
 * handleActivityResult. The asyncInProgress flag is set when an operation starts and cleared when
 * its result is delivered. It is only reported through isAsyncInProgress; no method here checks
 * it. dispose unbinds and forgets the service and any pending purchase listener.
 */
package com.dorlabex.kindan.en.droid.billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, API version 3. Async work runs off the UI thread
 * and its listener is called on the UI thread. Only one async operation runs at a time.
 */
public class IabHelper {
    /**
     * Codes from 0 upward are the billing service's own responses, and negative codes are made
     * here for local failures. getResponseDesc picks its description table by the sign.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = IabHelper.class.getSimpleName();
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Each entry is "code:text", and getResponseDesc finds an entry by its "code:" prefix, so the
     * order of entries does not matter.
     */
    private static final String[] RESPONSE_DESCS = ("0:OK/1:User Canceled/2:Unknown/"
            + "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
            + "7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_DESCS = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/"
            + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response").split("/");

    private final Context context;
    /**
     * Bound to the main looper, so every listener posted through it runs on the UI thread,
     * whichever thread posted it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    /**
     * Set by the call that starts an operation. It is cleared on the UI thread just before the
     * operation's listener runs, or in handleActivityResult for a purchase.
     */
    private boolean asyncInProgress;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * requestCode and purchaseListener hold the pending purchase between launchPurchaseFlow and
     * handleActivityResult; a null purchaseListener means no purchase is pending.
     */
    private int requestCode;
    private PurchaseFinishedListener purchaseListener;

    /**
     * The key is not used here: the server checks each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept instead of the caller's, so the helper holds no
        // reference to a caller activity for binding and unbinding.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * The listener is called from onServiceConnected after a successful bind, or directly here if
     * bindService returns false. Its result code is BILLING_UNAVAILABLE, the service's
     * isBillingSupported answer, or IABHELPER_REMOTE_EXCEPTION.
     */
    public void startSetup(final SetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder. The billing test provokes this by
                // binding with no service, and the case is reported as billing unavailable.
                if (service == null) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Version 3 and the "inapp" type are the only ones this class uses, and a
                    // non-zero answer is passed on unchanged as the result code.
                    int response = service.isBillingSupported(3, context.getPackageName(),
                            ITEM_TYPE_INAPP);
                    listener.onSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
                                    : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes a later launchPurchaseFlow report billing unavailable
                // instead of calling a disconnected service.
                service = null;
            }
        };

        // setPackage pins the intent to the Play Store package, because binding a service needs an
        // explicit target.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // A failed bind leaves nothing to unbind, so the connection is dropped and dispose
            // will skip unbindService.
            serviceConnection = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * The worker reads the service field directly, so this needs a connected setup. The Inventory
     * is filled on the worker and is only handed over after the post, so the listener sees it
     * complete.
     */
    public void queryInventoryAsync(final QueryInventoryListener listener) {
        asyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A failure part-way through leaves the inventory holding the pages already
                    // read, and the listener receives it together with the error result.
                    result = queryPurchases(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread right before the listener runs, so a listener
                        // that starts a new operation sets the flag again after this.
                        asyncInProgress = false;
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned items. Each getPurchases call returns one page and possibly a
     * continuation token, and the loop stops when the token is null. For example, two pages take
     * two calls. A non-OK response on any page ends the query with that code.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP,
                    continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            logDebug("Owned items response: " + response);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index, so each purchase gets the
            // signature at its own position.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the purchase screen for result; its answer comes back through handleActivityResult
     * with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String payload) {
        // Every path either starts the purchase screen and returns, or sets failure and reports it
        // below. The pending state is only kept on the path that starts the screen.
        IabResult failure;
        try {
            if (service == null) {
                failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device.");
            } else {
                Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku,
                        ITEM_TYPE_INAPP, payload);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The pending state is stored before the screen starts, because
                    // handleActivityResult ignores every result while purchaseListener is null.
                    asyncInProgress = true;
                    this.requestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy item");
            }
        } catch (IntentSender.SendIntentException e) {
            // Undoes the pending state set above, so an activity result for this request code is
            // ignored later.
            asyncInProgress = false;
            purchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow");
        }
        // Reported after the caller has shown its loading indicator, so that it is hidden again.
        final IabResult result = failure;
        final PurchaseFinishedListener failed = listener;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The purchase passed is null on every failure.
                failed.onPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Returns false when the result is not for the purchase flow's request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving when no purchase is pending, returns
        // false and is left to the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before it runs, so a second delivery of the same
        // result finds purchaseListener null and returns false.
        asyncInProgress = false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra is read as OK, so the outcome then rests on resultCode and
        // the purchase data.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: " + resultCode + ", response " + response);

        // The checks run in order: cancel, other non-OK result codes, a non-OK service response,
        // missing data or signature, then parsing. Only the last branch hands over a Purchase. For
        // example, RESULT_OK with RESPONSE_CODE 7 reports code 7 with no purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
                    "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
        } else {
            try {
                listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Consumes by the purchase's token on a worker thread and, like the inventory query, needs the
     * connected service. The listener gets back the same Purchase it was given, with the service's
     * code or IABHELPER_REMOTE_EXCEPTION.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        asyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = service.consumePurchase(3, context.getPackageName(),
                            purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        asyncInProgress = false;
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * A second call finds serviceConnection null and does not unbind again. Clearing
     * purchaseListener makes any later activity result return false from handleActivityResult.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    public static String getResponseDesc(int code) {
        // Negative codes are looked up among the helper's own codes and the rest among the
        // service's. A code with no entry, such as 9, gives "9:Unknown".
        String[] descs = code < 0 ? HELPER_DESCS : RESPONSE_DESCS;
        for (String desc : descs) {
            if (desc.startsWith(code + ":")) {
                return desc;
            }
        }
        return code + ":Unknown";
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The listeners below other than SetupFinishedListener are called on the UI thread through
     * uiHandler. SetupFinishedListener runs inside onServiceConnected or directly inside
     * startSetup.
     */
    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
