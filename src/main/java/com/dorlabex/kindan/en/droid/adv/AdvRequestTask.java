/*
 * Performs one HTTP POST off the UI thread and hands the JSON reply to `onPostExecute`, which
 * subclasses override. The caller passes the URL as the first argument and a `List<NameValue>` of
 * form fields as the second.
 */
package com.dorlabex.kindan.en.droid.adv;

import android.os.AsyncTask;

import com.dorlabex.kindan.en.droid.net.HttpHelper;
import com.dorlabex.kindan.en.droid.net.NameValue;

import java.util.List;

import org.json.JSONObject;

public class AdvRequestTask extends AsyncTask<Object, Void, JSONObject> {

    private static final String LOG_TAG = AdvRequestTask.class.getSimpleName();

    @SuppressWarnings("unchecked")
    @Override
    protected JSONObject doInBackground(Object... params) {
        try {
            // Both casts depend on that argument order; a wrong type throws here and, like a
            // network error, is caught below.
            return HttpHelper.post((String) params[0], (List<NameValue>) params[1]);
        } catch (Throwable e) {
            // Any failure is reported as a null response.
            return null;
        }
    }
}
