package com.pritanor.android.location;

public final class LocationHolder {
    private TrackingInfo trackingInfo;

    /**
     * Set the trackingInfo to {@link #trackingInfo}
     *
     * @param trackingInfo The trackingInfo
     */
    public final void setTrackingInfo(TrackingInfo trackingInfo) {

        this.trackingInfo = trackingInfo;
    }

    private LocationInfo locationInfo;

    /**
     * Get the trackingInfo from {@link #trackingInfo}
     *
     * @return The trackingInfo
     */
    public final TrackingInfo getTrackingInfo() {

        return this.trackingInfo;
    }

    /**
     * Get the locationInfo from {@link #locationInfo}
     *
     * @return The locationInfo
     */
    public final LocationInfo getLocationInfo() {

        return this.locationInfo;
    }

    /**
     * Set the locationInfo to {@link #locationInfo}
     *
     * @param locationInfo The locationInfo
     */
    public final void setLocationInfo(LocationInfo locationInfo) {

        this.locationInfo = locationInfo;
    }
}
