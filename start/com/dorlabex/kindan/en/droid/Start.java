package com.dorlabex.kindan.en.droid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs MainActivity under Robolectric, the app's host here, with the stand-in game
 * server up, and prints what the screen shows. It does the host's part and no more.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static GameServerStandIn server;

    /**
     * The host's part: a device ANDROID_ID, the phone-state permission granted, Play services
     * installed, the billing service bound (none when null) and the game server up.
     */
    static void prepareHost(IInAppBillingService.Stub billingService) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "3f2a9c41d07b5e68");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        if (billingService != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "InAppBillingService"), billingService);
        }
        if (server == null) {
            server = new GameServerStandIn(MainActivity.baseUrl);
        }
    }

    @Test
    public void start() throws Exception {
        prepareHost(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.getWebView();
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        for (int id : new int[] { R.id.progressBar, R.id.screen, R.id.header }) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (activity.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        server.stop();
        server = null;
    }
}
