/*
 * Keeps impression and click counts for one ad in SharedPreferences and reports them to the
 * server. Each record call first reloads the stored state, so objects for the same ID stay in step
 * through the preferences file. Until the server has answered an init request, both counts stay at
 * -1: impressions only trigger that request and clicks are dropped. Once a day at most, an
 * impression also posts the current counts. A server reply carrying the expected "rc" value
 * overwrites both counts with the server's numbers. Each request runs on a new thread that starts
 * an `AdvRequestTask`.
 */
package com.dorlabex.kindan.en.droid.adv;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.misc.MyApplication;
import com.dorlabex.kindan.en.droid.net.BasicNameValue;
import com.dorlabex.kindan.en.droid.net.NameValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AdvStorage {

    // Fixed prefix so the stored preferences file keeps its name.
    private static final String prefsName =
            "a_2" + MainActivity.baseUrl.hashCode();

    private long advId;
    /**
     * -1 in either counter marks "not yet initialized by the server"; `hasCounts` treats both as
     * required.
     */
    private long imps = -1;
    private long clicks = -1;
    /**
     * Time of the last sync post; replaced by the stored value whenever a stored one exists.
     */
    private Date lastPost = new Date();

    public AdvStorage(long advID) {
        super();
        this.advId = advID;
    }

    private boolean isExpired() {
        long df = new Date().getTime() - lastPost.getTime();
        // 86400000 ms is 24 × 60 × 60 × 1000, so a sync is due once more than a day has passed
        // since `lastPost`.
        boolean expired = df > 86400000;
        return expired;
    }

    private boolean hasCounts() {
        if (imps != -1L && clicks != -1L)
            return true;
        else
            return false;
    }

    /**
     * Current field values serve as defaults, so with no stored entry for this ID the in-memory
     * state is kept unchanged.
     */
    private void loadFromPrefs() {
        Context c = MyApplication.getContext();
        SharedPreferences p = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        advId = p.getLong(prefKey("advID"), advId);
        imps = p.getLong(prefKey("imps"), imps);
        clicks = p.getLong(prefKey("clicks"), clicks);
        long lastPostMS = p.getLong(prefKey("lastPost"), lastPost.getTime());
        lastPost = new Date(lastPostMS);
    }

    private void saveToPrefs() {
        SharedPreferences p = MyApplication.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();

        e.putLong(prefKey("advID"), advId);
        e.putLong(prefKey("imps"), imps);
        e.putLong(prefKey("clicks"), clicks);
        e.putLong(prefKey("lastPost"), lastPost.getTime());
        e.commit();
    }

    /**
     * Returns true only when it sent an init request because the counts were unknown. The reply is
     * checked for rc "OK" and then supplies the starting counts.
     */
    private boolean requestInit() {
        if (hasCounts())
            return false;

        String project_token = MainActivity.projectToken;
        String uuid = MainActivity.getUuid();
        List<NameValue> pst = new ArrayList<NameValue>();
        pst.add(new BasicNameValue("token", project_token));
        pst.add(new BasicNameValue("uuid", uuid));
        pst.add(new BasicNameValue("id", "" + advId));
        String url = MainActivity.baseUrl + "r?_r=advs_init";

        sendRequest(url, pst, "OK");
        return true;
    }

    private void syncToServer() {
        if (!isExpired())
            return;

        // Updated before the request is sent, and `recordImpression` saves it right after. A
        // failed post therefore still waits a full day before the next try.
        lastPost = new Date();

        String project_token = MainActivity.projectToken;
        String uuid = MainActivity.getUuid();
        List<NameValue> pst = new ArrayList<NameValue>();
        pst.add(new BasicNameValue("token", project_token));
        pst.add(new BasicNameValue("uuid", uuid));
        pst.add(new BasicNameValue("id", "" + advId));
        pst.add(new BasicNameValue("imps", "" + imps));
        pst.add(new BasicNameValue("clicks", "" + clicks));
        String url = MainActivity.baseUrl + "r?_r=advs_post";

        sendRequest(url, pst, "SYNC");
    }

    /**
     * The impression that triggers the init request is not counted. The counts are incremented
     * only after the server has supplied them. An expired `lastPost` makes this call also post the
     * counts, including this increment.
     */
    public void recordImpression() {
        synchronized (this) {
            loadFromPrefs();

            if (requestInit()) {
                return;
            }

            imps++;
            syncToServer();
            saveToPrefs();
        }
    }

    /**
     * Clicks arriving before the server has supplied counts are dropped. Clicks never trigger a
     * sync on their own; they are sent with the next due impression sync.
     */
    public void recordClick() {
        synchronized (this) {
            loadFromPrefs();
            if (!hasCounts())
                return;

            clicks++;
            saveToPrefs();
        }
    }

    @Override
    public String toString() {
        return "AdvStorage [advID=" + advId + ", imps=" + imps
                + ", clicks=" + clicks + ", lastPost=" + lastPost + "]";
    }

    /**
     * Ignores network failures (null) and replies whose "rc" differs, for example "OK" for init
     * and "SYNC" for posts. On a match, `optLong` gives 0 for a missing field, so an incomplete
     * reply resets that counter to 0.
     */
    final void onSyncResponse(JSONObject response, String checkResponse) {
        if (response == null)
            return;

        String rc = response.optString("rc");
        if (!checkResponse.equals(rc))
            return;

        synchronized (this) {
            imps = response.optLong("imps");
            clicks = response.optLong("clicks");
            saveToPrefs();
        }
    }

    private void sendRequest(String url, List<NameValue> params, String checkResponse) {
        // The new thread only starts the task; the POST itself runs in
        // `AdvRequestTask.doInBackground`.
        new Thread(new AdvStorageSender(this, checkResponse, url, params)).start();
    }

    class AdvStorageSender implements Runnable {
        final AdvStorage s;
        final String expectedRc;
        final String url;
        final List<NameValue> params;

        AdvStorageSender(AdvStorage s, String expectedRc, String url, List<NameValue> params) {
            super();
            this.s = s;
            this.expectedRc = expectedRc;
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            new SendResultTask(this).execute(url, params);
        }

        class SendResultTask extends AdvRequestTask {
            final AdvStorageSender sender;

            SendResultTask(AdvStorageSender sender) {
                super();
                this.sender = sender;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                // Routes the server reply back to the owning storage together with the "rc" value
                // this request expects.
                sender.s.onSyncResponse(response, expectedRc);
            }
        }
    }

    /**
     * Makes keys unique per ad inside the shared preferences file: "imps" for ad 42 becomes
     * "imps42".
     */
    private String appendAdvId(String key) {
        return key + advId;
    }

    private String prefKey(String key) {
        return appendAdvId(key);
    }
}
