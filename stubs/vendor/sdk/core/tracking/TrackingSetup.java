package vendor.sdk.core.tracking;

import android.app.Activity;

/**
 * Stand-in for the ad-tracking SDK, which no registry serves: starting it does nothing.
 */
public class TrackingSetup {
    private TrackingSetup() {
    }

    public static void start(Activity activity) {
    }
}
