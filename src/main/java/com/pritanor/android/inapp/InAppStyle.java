/*
 * Lists five in-app display styles, each tied to a fixed integer code from 1 to 5 that getValue
 * returns.
 */
package com.pritanor.android.inapp;

public enum InAppStyle {
    STICKY_HEADER(1),
    STICKY_FOOTER(2),
    INTERSTITIAL(3),
    HALF_INTERSTIAL(4),
    FULL_SCREEN(5);

    private final int code;

    private InAppStyle(int value) {
        this.code = value;
    }

    public final int getValue() {
        return this.code;
    }

}
