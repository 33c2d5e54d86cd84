package com.dorlabex.kindan.en.droid.misc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.CRC32;

public class MiscUtils {
    private MiscUtils() {
    }

    public static String getString(int resId) {
        return MyApplication.getContext().getString(resId);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * CRC-32 of the text's UTF-8 bytes, as upper-case hex digits.
     */
    public static String computeChecksum(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(Charset.forName("UTF-8")));
        return Long.toHexString(crc.getValue()).toUpperCase(Locale.US);
    }

    public static boolean isInstalled(String packageName) {
        try {
            MyApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the fallback when the text is null or not a number.
     */
    public static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Opens the URL outside the app, in whatever handles ACTION_VIEW for it.
     */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
