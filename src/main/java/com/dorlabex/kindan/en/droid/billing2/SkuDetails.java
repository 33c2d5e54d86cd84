/*
 * Parses one product-details JSON string, keeping the raw text for toString and the productId that
 * Inventory uses as its key.
 */
package com.dorlabex.kindan.en.droid.billing2;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String json;
    String productId;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        // Malformed JSON makes the constructor throw JSONException, so no object is built.
        JSONObject jo = new JSONObject(json);
        productId = jo.optString("productId");
        jo.optString("type");
        jo.optString("price");
        jo.optString("title");
        jo.optString("description");
    }

    public String getProductId() { return productId; }

    @Override
    public String toString() { return "SkuDetails:" + json; }
}
