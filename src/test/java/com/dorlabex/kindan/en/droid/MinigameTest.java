/*
 * Runs the minigame flow in three ways. The MINIGAME_START route opens AdvertiseActivity, and a
 * round of taps ends with the score sent back on a minigame_end_android URL, encrypted with a key
 * derived from the server's challenge. Failed or incomplete start answers give an error and no
 * game. Start.server is a shared static, so tests that stop or replace it put a fresh one back in
 * finally, leaving the server up for later tests.
 */
package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.dorlabex.kindan.en.droid.game.MinigameController;
import com.dorlabex.kindan.en.droid.game.GameSession;
import com.dorlabex.kindan.en.droid.minigame.ringo.AdvertiseActivity;

import gameserver.GameServerStandIn;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MinigameTest extends AppTest {

    /**
     * The route must be intercepted. Robolectric only records the activity started for result, so
     * it is built here from that intent.
     */
    private AdvertiseActivity openMinigame() {
        assertTrue(client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=MINIGAME_START"));
        return Robolectric.buildActivity(AdvertiseActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Reads the hash back as the server that issued the challenge does.
     */
    private static String decrypt(String challenge, String hash) throws Exception {
        // The hash is URL-safe Base64 of a 16-byte IV followed by AES-CBC ciphertext, and the key
        // is the 32-byte SHA-256 of the challenge, so AES-256. For 48 decoded bytes, bytes 0 to 15
        // are the IV and the 32 after them are two cipher blocks, from which doFinal strips the
        // PKCS5 padding.
        byte[] data = Base64.decode(hash, Base64.URL_SAFE);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(challenge.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

    @Test
    public void roundEndsWithTheEncryptedScore() throws Exception {
        launch();
        final AdvertiseActivity game = openMinigame();
        final View apple = game.findViewById(R.id.apple);
        // The apple appears once the start request is answered, and the loading view must be gone
        // by then.
        await(() -> apple.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, game.findViewById(R.id.loading).getVisibility());
        apple.performClick();
        apple.performClick();
        apple.performClick();
        // Three taps give a score of 3. Advancing the clock by the round length lets the round
        // timer end the activity with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdvertiseActivity.GAME_TIME_MS));
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());

        // 4321 is the minigame's request code. MainActivity turns the result into the end URL with
        // the round id and hash.
        main.onActivityResult(4321, Activity.RESULT_OK, shadowOf(game).getResultIntent());
        Uri end = Uri.parse(lastUrl());
        assertTrue(lastUrl().startsWith(MainActivity.baseUrl + "r?_r=minigame_end_android&id="));
        long id = Long.parseLong(end.getQueryParameter("id"));
        // The id picks the challenge the server issued for this round, and the decrypted score
        // matches the three taps. The score is also kept in GameSession's preferences.
        assertEquals("3", decrypt(Start.server.challenges.get(id), end.getQueryParameter("hash")));
        assertEquals(3, main.getSharedPreferences(GameSession.class.getSimpleName(),
                Context.MODE_PRIVATE).getInt("result", -1));
    }

    @Test
    public void failedStartRequestHidesLoadingAndShowsError() throws Exception {
        launch();
        // With the server stopped, the start request fails, so the error dialog appears and
        // loading is hidden.
        Start.server.stop();
        try {
            AdvertiseActivity game = openMinigame();
            await(() -> game.getString(R.string.minigame_error_message).equals(latestDialogMessage()));
            assertEquals(View.GONE, game.findViewById(R.id.loading).getVisibility());
        } finally {
            Start.server = new GameServerStandIn(MainActivity.baseUrl);
        }
    }

    @Test
    public void startAnswerWithoutIdShowsErrorAndNoGame() throws Exception {
        launch();
        Start.server.stop();
        try {
            // This answer carries a challenge but no id, which must count as a failed start: the
            // error shows and the apple never becomes visible.
            Start.server = new GameServerStandIn(MainActivity.baseUrl) {
                @Override
                protected String answer(String route, Map<String, String> query,
                        Map<String, String> form) throws JSONException {
                    return "minigame?c=abc";
                }
            };
            AdvertiseActivity game = openMinigame();
            await(() -> game.getString(R.string.minigame_error_message).equals(latestDialogMessage()));
            assertEquals(View.GONE, game.findViewById(R.id.apple).getVisibility());
        } finally {
            Start.server.stop();
            Start.server = new GameServerStandIn(MainActivity.baseUrl);
        }

        String shown = lastUrl();
        // Finishing the controller after that failed start changes neither the page nor the stored
        // result.
        MinigameController.getInstance().finish(main, 5);
        assertEquals(shown, lastUrl());
        assertFalse(main.getSharedPreferences(GameSession.class.getSimpleName(),
                Context.MODE_PRIVATE).contains("result"));
    }
}
