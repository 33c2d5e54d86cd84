/*
 * Posts a purchase's signed data and signature, with the device UUID, to the server in the
 * background and reports the result to a listener on the UI thread. An I/O or JSON failure is
 * replaced by a built error reply, so the listener gets an "ERROR" outcome instead of an
 * exception. The reply's fields other than "rc" are turned into a URL under the base URL, which
 * the caller loads as the next page.
 */
package com.dorlabex.kindan.en.droid.billing;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.billing2.Purchase;
import com.dorlabex.kindan.en.droid.net.BasicNameValue;
import com.dorlabex.kindan.en.droid.net.HttpHelper;
import com.dorlabex.kindan.en.droid.net.NameValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePostTask extends AsyncTask<Void, Void, JSONObject> {
    private static final String LOG_TAG = PurchasePostTask.class.getSimpleName();

    private Activity activity;

    private String url;
    private Purchase purchase;
    private PurchasePostListener listener;

    public PurchasePostTask(Activity a, String url, Purchase p, PurchasePostListener resultListener) {
        super();
        this.activity = a;
        this.url = url;
        this.purchase = p;
        this.listener = resultListener;
    }

    /**
     * Mimics a server reply: rc "ERROR" plus route fields, giving a URL like baseUrl +
     * "r?_p=actions&_r=coin_purchase_error". The key order follows the JSON object's iteration.
     */
    private JSONObject buildErrorResponse() {

        try {

            JSONObject json = new JSONObject();
            json.put("rc", "ERROR");
            json.put("_p", "actions");
            json.put("_r", "coin_purchase_error");

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sends the purchase's original JSON and signature unchanged, so the server can check the
     * signature against the signed data.
     */
    private JSONObject postPurchase() throws IOException, JSONException {

        List<NameValue> postParams = new ArrayList<NameValue>();

        postParams.add(new BasicNameValue("uuid", MainActivity.getUuid()));
        postParams.add(new BasicNameValue("signed_data", purchase.getOriginalJson()));
        postParams.add(new BasicNameValue("signature", purchase.getSignature()));

        return HttpHelper.post(url, postParams);
    }

    @Override
    protected JSONObject doInBackground(Void... arg0) {
        try {
            return postPurchase();
        } catch (IOException | JSONException e) {
            return buildErrorResponse();
        }
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        super.onPostExecute(result);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String rc = result.optString("rc");
                listener.onPostResult("OK".equals(rc), purchase, buildQueryUrl(result));
            }
        });
    }

    /**
     * Changes the passed object by removing "rc", then joins the remaining fields as key=value
     * pairs. For example {"rc":"OK","_p":"views","_r":"done"} gives baseUrl +
     * "r?_p=views&_r=done", in the object's key order. Values are appended as they are, without
     * URL encoding.
     */
    public static String buildQueryUrl(JSONObject result) {
        result.remove("rc");

        StringBuilder sb = new StringBuilder();
        sb.append(MainActivity.baseUrl);
        sb.append("r?");
        @SuppressWarnings("rawtypes")
        Iterator i = result.keys();

        while (i.hasNext()) {
            String key = (String) i.next();
            String value = result.optString(key);
            sb.append(key);
            sb.append("=");
            sb.append(value);
            sb.append("&");
        }

        // Removes the trailing "&"; if no keys remain, this removes the "?" instead, leaving
        // baseUrl + "r".
        sb.deleteCharAt(sb.length() - 1);

        String rv = sb.toString();

        return rv;
    }

    public interface PurchasePostListener {
        public void onPostResult(boolean success, Purchase p, String url);
    }
}
