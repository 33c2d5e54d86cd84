/*
 * Callbacks that a component implements to follow the main activity's lifecycle and its web view;
 * shouldOverrideUrl returns true to claim a URL, which stops ActivityListeners from asking later
 * listeners.
 */
package com.dorlabex.kindan.en.droid.lifecycle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.webkit.WebView;

public interface ActivityLifecycleListener {
    BroadcastReceiver getReceiver();
    void onActivityResult(Activity activity, int requestCode, int resultCode);
    void onCreate(Bundle savedInstanceState, Activity mainActivity);
    void onPageFinished(WebView view, String url);
    boolean shouldOverrideUrl(Activity activity, WebView view, String url);
    void onPause(Activity activity);
    void onResume(Activity activity);
    void onStart(Activity activity);
    void onStop(Activity activity);
}
