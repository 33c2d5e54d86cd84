/*
 * Holds one minigame round's state (the server's game id, its challenge string and the player's
 * score) and moves it between the start URL, SharedPreferences and the end URL. fromResponse
 * builds a session from the id and c query parameters. save and writeTo store the three values in
 * a private preferences file named after the class, and load and readFrom read them back.
 * buildEndUrl reports the score, either as a hash of challenge and score or, when hashing fails,
 * as the raw values. A gameId of 0 means there is no session, so load and fromResponse return null
 * for it.
 */
package com.dorlabex.kindan.en.droid.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.misc.Encryption;
import com.dorlabex.kindan.en.droid.misc.Logger;
import com.dorlabex.kindan.en.droid.misc.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class GameSession {
    /**
     * Object.toString gives the class name plus an identity hash, so each instance logs under its
     * own tag.
     */
    private final String logTag = toString();
    private long gameId;
    private String challenge;
    private int result;

    /**
     * Returns Encryption.encrypt's output for the challenge and score, or null after logging any
     * of the caught exceptions; buildEndUrl takes null as the cue to send the values unhashed.
     */
    private String computeHash(String challenge, String result) {
        try {
            return
                Encryption.encrypt(challenge, result);
        } catch (InvalidKeyException e) {
            Logger.error(logTag, "failed to encrypt", e);
        } catch (IllegalBlockSizeException e) {
            Logger.error(logTag, "failed to encrypt", e);
        } catch (BadPaddingException e) {
            Logger.error(logTag, "failed to encrypt", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(logTag, "failed to encrypt", e);
        } catch (NoSuchPaddingException e) {
            Logger.error(logTag, "failed to encrypt", e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error(logTag, "failed to encrypt", e);
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, "failed to encrypt", e);
        }

        return null;
    }

    /**
     * readFrom falls back to the new object's zero id when no id is stored, so an empty or cleared
     * file yields null.
     */
    public static GameSession load(Activity activity) {
        SharedPreferences pref =
            activity.getSharedPreferences(GameSession.class.getSimpleName(), Context.MODE_PRIVATE);
        GameSession session =
            new GameSession();
        session.readFrom(pref);
        if (session.gameId == 0) {
            return null;
        }
        return
            session;
    }

    public void writeTo(SharedPreferences pref) {
        SharedPreferences.Editor editor =
            pref.edit();

        editor.putLong("id", gameId);
        editor.putString("challenge", challenge);
        editor.putInt("result", result);

        // commit writes synchronously, so the values are stored before finish goes on to load the
        // end URL.
        editor.commit();
    }

    public static void clear(Activity activity) {
        SharedPreferences.Editor editor =
            activity
                .getSharedPreferences(GameSession.class.getSimpleName(), Context.MODE_PRIVATE)
                .edit();
        // Removes every key in the file; load returns null afterwards.
        editor.clear();
        editor.commit();
    }

    /**
     * Example: with gameId 42 and result 7, the fallback URL ends in id=42&r=7&c= followed by the
     * challenge, while the hashed form ends in id=42&hash= followed by the hash.
     */
    public String buildEndUrl() {
        String baseUrl =
            MainActivity.baseUrl;
        String resultString = Integer.toString(result);

        String hash =
            computeHash(challenge, resultString);

        if (hash != null) {
            return baseUrl +
                "r?_r=minigame_end_android&id=" + gameId +
                "&hash=" + hash;
        } else {
            return baseUrl +
                "r?_r=minigame_end_android&id=" + gameId +
                "&r=" + result +
                "&c=" + challenge;
        }
    }

    public static GameSession fromResponse(String urlString) {
        GameSession session =
            new GameSession();

        Uri uri = Uri.parse(urlString);
        // 0L is the fallback handed to MiscUtils.parseLong, and a resulting id of 0 makes this
        // method return null; a missing c parameter leaves challenge null.
        session.gameId =
            MiscUtils.parseLong(uri.getQueryParameter("id"), 0L);
        session.challenge =
            uri.getQueryParameter("c");

        if (session.gameId == 0) {
            return null;
        }

        return session;
    }

    /**
     * Each key falls back to the field's current value, so a missing key leaves that field
     * unchanged.
     */
    public void readFrom(SharedPreferences pref) {
        this.gameId =
            pref.getLong("id", this.gameId);
        this.challenge =
            pref.getString("challenge", this.challenge);
        this.result =
            pref.getInt("result", this.result);
    }

    public void save(Activity activity) {
        SharedPreferences pref =
            activity.getSharedPreferences(GameSession.class.getSimpleName(), Context.MODE_PRIVATE);
        writeTo(pref);
    }

    public void setResult(int result) {
        this.result = result;
    }
}
