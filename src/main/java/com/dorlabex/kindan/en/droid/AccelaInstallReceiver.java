/*
 * Relays each received broadcast, with its context and intent unchanged, to the receivers copied
 * from ActivityListeners when this object was constructed.
 */
package com.dorlabex.kindan.en.droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlabex.kindan.en.droid.lifecycle.ActivityListeners;

import java.util.HashSet;
import java.util.Set;

/**
 * 受信したintentを登録済みのレシーバーに転送します。
 */
public class AccelaInstallReceiver extends BroadcastReceiver {

    private Set<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

    /**
     * Copied once here, so receivers registered later are never reached; the HashSet drops
     * duplicates and fixes no forwarding order.
     */
    public AccelaInstallReceiver() {
        receivers.addAll(ActivityListeners.getInstance().getReceivers());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(context, intent);
        }
    }
}
