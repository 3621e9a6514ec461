/*
 * Trims leading and trailing whitespace with Kotlin's trim, and returns an empty string unchanged.
 */
package com.pritanor.android.identity;

import kotlin.text.StringsKt;

public abstract class StringExtensionsKt {
    public static final String trim(String str) {
        return str.length() > 0 ? StringsKt.trim(str).toString() : "";
    }
}
