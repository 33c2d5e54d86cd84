/*
 * Taps on the apple view raise the score and refresh its text. onCreate hands the activity to
 * MinigameController.start, while the timed round only begins when the public startGame is called.
 * startGame then posts timeUp, which returns the score after GAME_TIME_MS. setLoading and
 * hideLoading toggle the loading view, and onDestroy removes a pending timeUp.
 */
package com.dorlabex.kindan.en.droid.minigame.ringo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlabex.kindan.en.droid.R;
import com.dorlabex.kindan.en.droid.game.MinigameController;

/**
 * The apple minigame: the player taps the apple as often as they can within a fixed time. When
 * the time is up it answers RESULT_OK with the int extra "score"; back leaves without a score.
 */
public class AdvertiseActivity extends Activity {
    /**
     * In milliseconds, so a round lasts 10 seconds.
     */
    public static final long GAME_TIME_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int score;

    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK, new Intent().putExtra("score", score));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertise);

        findViewById(R.id.apple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score++;
                showScore();
            }
        });
        MinigameController.getInstance().start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeUp keeps it from calling setResult and finish on a destroyed
        // activity, for example after back is pressed mid-round.
        handler.removeCallbacks(timeUp);
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void hideLoading() {
        setLoading(false);
    }

    public void startGame() {
        // The score is reset here, so taps counted before the round starts do not reach the
        // result.
        score = 0;
        showScore();
        findViewById(R.id.apple).setVisibility(View.VISIBLE);
        handler.postDelayed(timeUp, GAME_TIME_MS);
    }

    private void showScore() {
        ((TextView) findViewById(R.id.score)).setText(getString(R.string.score, score));
    }
}
