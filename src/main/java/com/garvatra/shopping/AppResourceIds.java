/*
 * Exposes the app-name string resource id, which MainApplication reads at startup.
 */
package com.garvatra.shopping;

public abstract class AppResourceIds {

    public static int appNameResId = R.string.app_name;

}
