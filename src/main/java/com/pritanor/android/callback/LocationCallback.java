package com.pritanor.android.callback;

import android.location.Location;

/**
 * Callback for location related operations
 *
 */
public interface LocationCallback {
    /**
     * Location Callback when showing location successful fetch
     *
     * @param location Fetched location
     */
    void onLocationFetchSuccess(Location location);

    /**
     * Location callback on location fetching error
     *
     * @param throwable Error on retrieving location
     */
    void onLocationFetchFailed(Throwable throwable);
}
