/*
 * Checks that AdvStorage takes the counts from a sync answer only when its rc equals the code
 * given as expected. Also checks that BasicNameValue pairs compare by name and value rather than
 * by hash code.
 */
package com.dorlabex.kindan.en.droid.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlabex.kindan.en.droid.MainActivity;
import com.dorlabex.kindan.en.droid.net.BasicNameValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvStorageTest {

    @Test
    public void onlyTheExpectedRcReplacesTheCounts() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                "a_2" + MainActivity.baseUrl.hashCode(), Context.MODE_PRIVATE);
        // Storage for ad 9 reads and writes keys ending in 9, such as imps9.
        AdvStorage storage = new AdvStorage(9);
        JSONObject answer = new JSONObject().put("rc", "SYNC").put("imps", 4).put("clicks", 1);

        // rc SYNC against an expected OK stores nothing. With SYNC expected, the 4 impressions are
        // written.
        storage.onSyncResponse(answer, "OK");
        assertEquals(-1, prefs.getLong("imps9", -1));
        storage.onSyncResponse(answer, "SYNC");
        assertEquals(4, prefs.getLong("imps9", -1));
    }

    @Test
    public void postedPairsAreEqualOnlyWithTheSameNameAndValue() {
        assertEquals(new BasicNameValue("id", "Aa"), new BasicNameValue("id", "Aa"));
        // "Aa" and "BB" have the same hash code.
        assertNotEquals(new BasicNameValue("id", "Aa"), new BasicNameValue("id", "BB"));
    }
}
