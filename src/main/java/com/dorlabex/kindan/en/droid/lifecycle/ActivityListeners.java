/*
 * Forwards each activity and web view callback to the registered listeners in registration order,
 * through one shared instance that itself implements the listener interface. Only
 * shouldOverrideUrl can stop early; every other callback reaches all listeners. getReceivers
 * gathers their broadcast receivers for the activity to register.
 */
package com.dorlabex.kindan.en.droid.lifecycle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class ActivityListeners
    implements ActivityLifecycleListener
{

    private static final ActivityListeners instance =
        new ActivityListeners();

    /**
     * Registration order is call order, and a listener added twice is called twice.
     */
    private final List<ActivityLifecycleListener> listeners =
        new ArrayList<ActivityLifecycleListener>();

    private ActivityListeners() {
    }

    public static ActivityListeners getInstance() {
        return instance;
    }

    public void addListener(final ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode);
        }
    }

    @Override
    public void onPause(final Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onResume(final Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onStop(final Activity mainActivity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onStop(mainActivity);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState, final Activity mainActivity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onCreate(savedInstanceState, mainActivity);
        }
    }

    /**
     * Only non-null receivers are collected, so the list is empty when no listener has one.
     */
    public List<BroadcastReceiver> getReceivers() {
        final List<BroadcastReceiver> l =
            new ArrayList<BroadcastReceiver>();

        for (ActivityLifecycleListener listener : listeners) {
            final BroadcastReceiver receiver =
                listener.getReceiver();
            if (receiver == null) {
                continue;
            }

            l.add(receiver);
        }

        return l;
    }

    @Override
    public void onStart(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onStart(activity);
        }
    }

    @Override
    public BroadcastReceiver getReceiver() {
        // 集約しただけなので、null
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrl(Activity activity, WebView view, String url) {
        for (ActivityLifecycleListener listener : listeners) {
            if (listener.shouldOverrideUrl(activity, view, url)) {
                return true;
            }
        }

        return false;
    }

}
