package com.dorlabex.kindan.en.droid.fcm;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.SettingActivity;
import com.dorlabex.kindan.en.droid.adv.AdvRequestTask;
import com.dorlabex.kindan.en.droid.net.BasicNameValue;
import com.dorlabex.kindan.en.droid.net.NameValue;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers this install's push token and the push setting with the game server.
 */
public class FcmTokenRegistrar {
    private FcmTokenRegistrar() {
    }

    /**
     * Posts off the UI thread; the server's reply is not needed.
     */
    public static void register() {
        String token = FirebaseInstanceId.getInstance().getToken();
        List<NameValue> pst = new ArrayList<NameValue>();
        pst.add(new BasicNameValue("uuid", MainActivity.getUuid()));
        pst.add(new BasicNameValue("token", token));
        pst.add(new BasicNameValue("push", SettingActivity.isPushEnabled() ? "1" : "0"));
        String url = MainActivity.baseUrl + "r?_r=fcm_token_android";

        new AdvRequestTask().execute(url, pst);
    }
}
