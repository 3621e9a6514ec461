/*
 * Names two launch kinds, each paired with a fixed text label returned by getValue.
 */
package com.pritanor.android.inapp;

public enum LaunchType {
    APP_LAUNCH("app launch"),
    FIRST_APP_LAUNCH("first app launch");

    private final String label;

    private LaunchType(String value) {
        this.label = value;
    }

    public final String getValue() {
        return this.label;
    }
}
