/*
 * Runs one minigame round across screens through a single shared instance. start fetches a new
 * session in the background while the advertise screen shows a loading state, and on success that
 * screen starts the game. finish then records the score in the session, saves it and loads the end
 * URL in the main web view. Only one round is tracked at a time, because start and finish both
 * clear the session and activity fields.
 */
package com.dorlabex.kindan.en.droid.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.R;
import com.dorlabex.kindan.en.droid.minigame.ringo.AdvertiseActivity;
import com.dorlabex.kindan.en.droid.misc.MiscUtils;
import com.dorlabex.kindan.en.droid.net.HttpHelper;

public class MinigameController {
    private static final MinigameController instance = new MinigameController();

    private final String logTag = toString();

    private GameSession session;

    private
    AdvertiseActivity activity;

    private MinigameController() {
    }

    public static MinigameController getInstance() {
        return instance;
    }

    private void reset() {
        session = null;
        activity = null;
    }

    /**
     * reset runs first, so starting again before a finish discards the earlier session.
     */
    public void start(AdvertiseActivity activity) {
        reset();
        this.activity = activity;
        activity.setLoading(true);

        String uuid =
            MainActivity.getUuid();
        String url =
            MainActivity.baseUrl + "r?_r=minigame_start_android&uuid=" + uuid;
        new StartGameTask().execute(url);
    }

    /**
     * Does nothing unless a start response produced a session; the session is saved before the end
     * URL is loaded.
     */
    public void finish(MainActivity activity, int result) {
        if (session == null) {
            return;
        }

        session.setResult(result);
        session.save(activity);

        String url =
            session.buildEndUrl();

        activity.clearWebView();
        activity.getWebView().loadUrl(url);

        // Clearing the session here turns a second finish for the same round into a no-op.
        reset();
    }

    private void showNetworkError(Activity activity) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity);
        builder.setTitle(MiscUtils.getString(R.string.network_error));
        builder.setMessage(MiscUtils.getString(R.string.minigame_error_message));
        builder.setPositiveButton(MiscUtils.getString(R.string.ok), null);
        builder.create().show();
    }

    public class StartGameTask
        extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(
            final String... url
        ) {
            // Any exception becomes a null result, as does a non-success status, which
            // getForString reports as null; onPostExecute treats both as a network error.
            try {
                return
                    HttpHelper.getForString(url[0]);

            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(
            String result
        ) {
            // The activity is captured before reset clears the field, so it can still be used
            // below.
            final AdvertiseActivity activity =
                MinigameController.this.activity;

            // リクエスト終了。
            reset();

            // If the activity field was already cleared, the response is dropped with no UI
            // change.
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideLoading();
                }
            });

            // The session is set after reset, so it stays available for finish. A failed request, or
            // a response without a nonzero id, shows the error dialog instead.
            session =
                result == null ? null : GameSession.fromResponse(result);
            if (session == null) {
                showNetworkError(activity);
                return;
            }

            activity.startGame();
        }
    }


}
