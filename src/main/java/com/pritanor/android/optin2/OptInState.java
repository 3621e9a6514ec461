/*
 * Mutable holder for opt-in flow settings: three flags, an enabled switch, two URLs and two
 * intervals. A new instance has firstOptIn true and the other flags false, both URLs empty, and
 * intervals taken from the opt-in utility defaults. The setters overwrite values without any
 * validation.
 */
package com.pritanor.android.optin2;

import com.pritanor.android.optin.SMTOptInUtility;

/**
 * Holds state for the opt-in flow.
 */
public final class OptInState {

    private boolean firstOptIn;

    private boolean forceOptIn;

    private boolean instantOptIn;

    private boolean enabled;

    /**
     * Starts empty rather than null, so getters return "" until a setter supplies a value; the
     * setter can still store null.
     */
    private String firstOptInUrl = "";

    private String secondOptInUrl = "";

    private int firstOptInInterval;
    private int secondOptInInterval;

    /**
     * The intervals are copied as ints at construction, so an existing instance keeps the default
     * values it read then.
     */
    public OptInState() {
        // Initialize defaults from SMTOptInUtility
        firstOptInInterval = SMTOptInUtility.Companion.getOptIn1DefaultInterval();
        secondOptInInterval = SMTOptInUtility.Companion.getOptIn2DefaultInterval();
        // Only this flag defaults to true; forceOptIn, instantOptIn and enabled keep Java's
        // default of false.
        firstOptIn = true;
    }

    // --- Basic getters/setters ---
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSecondOptInUrl() {
        return secondOptInUrl;
    }

    public boolean isFirstOptIn() {
        return firstOptIn;
    }

    public boolean isForceOptIn() {
        return forceOptIn;
    }

    public boolean isInstantOptIn() {
        return instantOptIn;
    }

    public String getFirstOptInUrl() {
        return firstOptInUrl;
    }

    public void setSecondOptInUrl(String secondOptInUrl) {
        this.secondOptInUrl = secondOptInUrl;
    }

    public void setForceOptIn(boolean forceOptIn) {
        this.forceOptIn = forceOptIn;
    }

    public void setInstantOptIn(boolean instantOptIn) {
        this.instantOptIn = instantOptIn;
    }

    public void setFirstOptInUrl(String firstOptInUrl) {
        this.firstOptInUrl = firstOptInUrl;
    }

    public void setSecondOptInInterval(int secondOptInInterval) {
        this.secondOptInInterval = secondOptInInterval;
    }

    public void setFirstOptInInterval(int firstOptInInterval) {
        this.firstOptInInterval = firstOptInInterval;
    }

    public void setFirstOptIn(boolean firstOptIn) {
        this.firstOptIn = firstOptIn;
    }

}
