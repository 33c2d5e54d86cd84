/*
 * Keeps the raw JSON and signature as received and pulls productId, developerPayload and
 * purchaseToken out of the JSON at construction.
 */
package com.dorlabex.kindan.en.droid.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from its purchase JSON. Throws JSONException when the text is not a
 * JSON object.
 */
public class Purchase {
    /**
     * The fields are package-private, so classes in this package can read and set them without the
     * getters.
     */
    String itemType;
    String sku;
    String developerPayload;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(originalJson);
        // A missing key does not throw, because optString returns a default instead, so only text
        // that is not a JSON object fails construction.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
