/*
 * Checks push registration. Launch sends the Firebase token to Start.server with push on as "1",
 * keyed by the app's UUID. The switch in SettingActivity shows the stored choice and sends "0" or
 * "1" when toggled.
 */
package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    private String[] registered() {
        return Start.server.pushTokens.get(MainActivity.getUuid());
    }

    private CompoundButton openSettings() {
        return (CompoundButton) Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.pushSwitch);
    }

    @Test
    public void launchRegistersTheTokenWithPushOn() throws Exception {
        // Cleared so the wait below sees this launch's registration rather than an earlier test's.
        Start.server.pushTokens.clear();
        launch();
        await(() -> registered() != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registered()[0]);
        assertEquals("1", registered()[1]);
    }

    @Test
    public void pushSwitchIsKeptAndReachesTheServer() throws Exception {
        launch();
        CompoundButton pushSwitch = openSettings();
        assertTrue(pushSwitch.isChecked());
        pushSwitch.performClick();
        await(() -> "0".equals(registered()[1]));

        // A new settings screen reads the choice back, so it opens unchecked.
        pushSwitch = openSettings();
        assertFalse(pushSwitch.isChecked());
        pushSwitch.performClick();
        await(() -> "1".equals(registered()[1]));
    }
}
