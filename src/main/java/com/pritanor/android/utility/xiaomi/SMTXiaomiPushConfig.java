/*
 * Holds Xiaomi push settings as a mutable bean: an enable flag, two integer intervals and a list
 * of integers, with a getter and setter for each and no checks on values.
 */
package com.pritanor.android.utility.xiaomi;

import java.util.ArrayList;

public final class SMTXiaomiPushConfig {

    private boolean isXiaomiPushEnabled;
    /**
     * Defaults are 4 here and 7 for the refresh interval, and the push flag starts false; the
     * setters accept any int, including zero or negatives.
     */
    private int tokenSendInterval = 4;
    private int tokenRefreshInterval = 7;
    /**
     * Starts empty, not null. The getter returns this same list and the setter keeps the caller's
     * list, so edits on either side are shared.
     */
    private ArrayList<Integer> enableXiaomiPushFor = new ArrayList<>();

    public final ArrayList<Integer> getEnableXiaomiPushFor() {
        return enableXiaomiPushFor;
    }

    public final int getTokenRefreshInterval() {
        return tokenRefreshInterval;
    }

    public final int getTokenSendInterval() {
        return tokenSendInterval;
    }

    public final boolean isXiaomiPushEnabled() {
        return isXiaomiPushEnabled;
    }

    public final void setEnableXiaomiPushFor(ArrayList<Integer> enableXiaomiPushFor) {
        this.enableXiaomiPushFor = enableXiaomiPushFor;
    }

    public final void setTokenRefreshInterval(int tokenRefreshInterval) {
        this.tokenRefreshInterval = tokenRefreshInterval;
    }

    public final void setTokenSendInterval(int tokenSendInterval) {
        this.tokenSendInterval = tokenSendInterval;
    }

    public final void setXiaomiPushEnabled(boolean isXiaomiPushEnabled) {
        this.isXiaomiPushEnabled = isXiaomiPushEnabled;
    }
}
