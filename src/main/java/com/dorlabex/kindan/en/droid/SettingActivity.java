/*
 * Stores the push switch in a private SharedPreferences file named after this class and exposes it
 * through the static isPushEnabled, which FcmTokenRegistrar reads when building its request. The
 * switch is set from the stored value before its listener is attached, so opening the screen does
 * not trigger a registration.
 */
package com.dorlabex.kindan.en.droid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.dorlabex.kindan.en.droid.fcm.FcmTokenRegistrar;
import com.dorlabex.kindan.en.droid.misc.MyApplication;

/**
 * The settings screen: the push notification switch, kept in SharedPreferences (on by default).
 * A change registers the push token again with the new setting.
 */
public class SettingActivity extends Activity {
    private static final String KEY_PUSH = "push";

    private static SharedPreferences getPrefs() {
        return MyApplication.getContext().getSharedPreferences(
                SettingActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static boolean isPushEnabled() {
        // A missing key counts as enabled, so a fresh install reports push as on until the user
        // turns it off.
        return getPrefs().getBoolean(KEY_PUSH, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        CompoundButton pushSwitch = findViewById(R.id.pushSwitch);
        pushSwitch.setChecked(isPushEnabled());
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously before register runs, so the registration reads the
                // new value rather than the old one.
                getPrefs().edit().putBoolean(KEY_PUSH, isChecked).commit();
                FcmTokenRegistrar.register();
            }
        });
    }
}
