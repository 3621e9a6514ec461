/*
 * Checks that LocationTracker's fetchLastLocation reports a failure from the fused location client
 * through the listener's onLocationFetchFailed, as an ApiException, and leaves the success
 * callback uncalled.
 */
package com.pritanor.android.location;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.pritanor.android.callback.LocationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    /**
     * Written by the listener when its callback runs on the main looper, and read by the test
     * thread after each idle.
     */
    private Location fetched;
    private Throwable failure;

    @Test
    public void fetchLastLocationReportsTheFusedClientsFailure() throws Exception {
        LocationCallback listener = new LocationCallback() {
            @Override
            public void onLocationFetchSuccess(Location location) {
                fetched = location;
            }

            @Override
            public void onLocationFetchFailed(Throwable throwable) {
                failure = throwable;
            }
        };

        new LocationTracker.LocationTrackerBuilder(RuntimeEnvironment.getApplication())
                .setListener(listener)
                .build()
                .fetchLastLocation();

        // the fused client connects on Play services' own handler thread; its task reports on the main looper
        for (int i = 0; i < 100 && failure == null; i++) {
            // Polls for at most 100 rounds of 50 ms, about five seconds, and stops as soon as a
            // failure arrives. Sleeping gives the other thread time to work, and idling runs
            // whatever it posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(failure instanceof ApiException);
        assertNull(fetched);
    }
}
