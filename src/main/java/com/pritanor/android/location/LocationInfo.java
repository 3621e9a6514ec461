package com.pritanor.android.location;

import kotlin.jvm.internal.Intrinsics;

public final class LocationInfo {
    private String sessionId = "";

    private String deviceId = "";

    private String userId = "";

    private String appVersion = "";

    private String osVersion = "";

    private String packageName = "";

    private String groupId = "";

    private String token = "";


    /**
     * Get the sessionId
     *
     * @return The sessionId
     */
    public final String getSessionId() {
        return this.sessionId;
    }

    /**
     * Get the deviceId
     *
     * @return The deviceId
     */
    public final String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Get the userId
     *
     * @return The userId
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * Get the token
     *
     * @return The token
     */
    public final String getToken() {
        return this.token;
    }

    /**
     * Get the appVersion
     *
     * @return The appVersion
     */
    public final String getAppVersion() {
        return this.appVersion;
    }

    /**
     * Get the osVersion
     *
     * @return The osVersion
     */
    public final String getOsVersion() {
        return this.osVersion;
    }

    /**
     * Get the packageName
     *
     * @return The packageName
     */
    public final String getPackageName() {
        return this.packageName;
    }

    /**
     * Get the groupId
     *
     * @return The groupId
     */
    public final String getGroupId() {
        return this.groupId;
    }

    /**
     * Set the sessionId
     *
     * @param sessionId The sessionId
     */
    public final void setSessionId(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "<set-?>");
        this.sessionId = sessionId;
    }

    /**
     * Set the deviceId
     *
     * @param deviceId The deviceId
     */
    public final void setDeviceId(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "<set-?>");
        this.deviceId = deviceId;
    }

    /**
     * Set the userId
     *
     * @param userId The userId
     */
    public final void setUserId(String userId) {
        Intrinsics.checkNotNullParameter(userId, "<set-?>");
        this.userId = userId;
    }

    /**
     * Set the token
     *
     * @param token The token
     */
    public final void setToken(String token) {
        Intrinsics.checkNotNullParameter(token, "<set-?>");
        this.token = token;
    }

    /**
     * Set the appVersion
     *
     * @param appVersion The appVersion
     */
    public final void setAppVersion(String appVersion) {
        Intrinsics.checkNotNullParameter(appVersion, "<set-?>");
        this.appVersion = appVersion;
    }

    /**
     * Set the osVersion
     *
     * @param osVersion The osVersion
     */
    public final void setOsVersion(String osVersion) {
        Intrinsics.checkNotNullParameter(osVersion, "<set-?>");
        this.osVersion = osVersion;
    }

    /**
     * Set the packageName
     *
     * @param packageName The packageName
     */
    public final void setPackageName(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "<set-?>");
        this.packageName = packageName;
    }

    /**
     * Set the groupId
     *
     * @param groupId The groupId
     */
    public final void setGroupId(String groupId) {
        Intrinsics.checkNotNullParameter(groupId, "<set-?>");
        this.groupId = groupId;
    }


    /**
     * Check if the current group ID is different from the provided group ID.
     *
     * @param currentLocationInfo The current LocationInfo object for comparison.
     * @return `true` if the group IDs are different, `false` otherwise.
     */
    public final boolean isGroupDifferent(LocationInfo currentLocationInfo) {
        boolean different = false;
        if (currentLocationInfo != null) {
            different = !Intrinsics.areEqual(this.groupId, currentLocationInfo.groupId);
        }
        return different;
    }

}
