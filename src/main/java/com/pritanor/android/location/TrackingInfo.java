package com.pritanor.android.location;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class TrackingInfo {
    private String configId = "";

    private String name = "";

    private String url = "";

    private ArrayList items = new ArrayList<>();

    private String label = "";

    private String hint = "";

    private String description = "";

    private String key = "";

    private int status;

    /**
     * Get the configId
     *
     * @return The configId
     */
    public final String getConfigId() {
        return this.configId;
    }

    /**
     * Get the status
     *
     * @return The status
     */
    public final int getStatus() {
        return this.status;
    }

    /**
     * Get the name
     *
     * @return The name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Get the url
     *
     * @return The url
     */
    public final String getUrl() {
        return this.url;
    }

    /**
     * Get the items
     *
     * @return The items
     */
    public final ArrayList getItems() {
        return this.items;
    }

    /**
     * Get the label
     *
     * @return The label
     */
    public final String getLabel() {
        return this.label;
    }

    /**
     * Get the hint
     *
     * @return The hint
     */
    public final String getHint() {
        return this.hint;
    }

    /**
     * Get the description
     *
     * @return The description
     */
    public final String getDescription() {
        return this.description;
    }

    /**
     * Get the key
     *
     * @return The key
     */
    public final String getKey() {
        return this.key;
    }

    /**
     * Set the configId
     *
     * @param configId The configId
     */
    public final void setConfigId(String configId) {
        Intrinsics.checkNotNullParameter(configId, "<set-?>");
        this.configId = configId;
    }

    /**
     * Set the name
     *
     * @param name The name
     */
    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    /**
     * Set the url
     *
     * @param url The url
     */
    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }

    /**
     * Set the label
     *
     * @param label The label
     */
    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    /**
     * Set the hint
     *
     * @param hint The hint
     */
    public final void setHint(String hint) {
        Intrinsics.checkNotNullParameter(hint, "<set-?>");
        this.hint = hint;
    }

    /**
     * Set the description
     *
     * @param description The description
     */
    public final void setDescription(String description) {
        Intrinsics.checkNotNullParameter(description, "<set-?>");
        this.description = description;
    }

    /**
     * Set the key
     *
     * @param key The key
     */
    public final void setKey(String key) {
        Intrinsics.checkNotNullParameter(key, "<set-?>");
        this.key = key;
    }

    /**
     * Set the status
     *
     * @param status The status
     */
    public final void setStatus(int status) {
        this.status = status;
    }


    /**
     * Check if the key of this instance is different from the provided trackingInfo's key.
     *
     * @param trackingInfo The TrackingInfo instance for comparison.
     * @return `true` if the keys are different, otherwise `false`.
     */
    public final boolean isKeyDifferent(TrackingInfo trackingInfo) {
        boolean different = false;
        boolean hasOther = false;
        if (trackingInfo != null) {
            hasOther = true;
        }
        if (hasOther) {
            different = !Intrinsics.areEqual(this.key, trackingInfo.key);
        }

        return different;
    }

}
