/*
 * Collects the host app's version name, version code and package name from the package manager,
 * plus a fixed SDK version string, and exposes them through getters. Every text field starts empty
 * and is filled only when load() runs, so callers must call load() before reading them. The two
 * private readers query package info with the API that suits the running platform level. When the
 * lookup throws, they log the error and return an empty string.
 */
package com.pritanor.android.identity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.pritanor.android.logger.SMTLogger;

import java.lang.ref.WeakReference;

public final class AppInfoProvider {
    private final Context appContext;
    private final String tag;
    private String appVersionName;
    private String appVersionCode;
    private String packageName;
    private final IdentityProvider deviceHelper;
    private String sdkVersion;

    public AppInfoProvider(Context context) {
        this.appContext = context;
        this.tag = AppInfoProvider.class.getSimpleName();
        this.appVersionName = "";
        this.appVersionCode = "";
        this.packageName = "";
        // The identity helper is built once here from a weak reference to the passed context, so
        // it does not depend on load() having run.
        this.deviceHelper = IdentityProvider.Companion.create(new WeakReference<>(context));
        this.sdkVersion = "";
    }

    public final String getAppVersionCode() {
        return this.appVersionCode;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getAppVersionName() {
        return this.appVersionName;
    }

    public final IdentityProvider getDeviceHelper() {
        return this.deviceHelper;
    }

    public final String getSdkVersion() {
        return this.sdkVersion;
    }

    private final String sdkVersionName() {
        return "3.7.5";
    }

    /**
     * Each assignment reads on its own, so their order does not matter, and calling load() again
     * simply refreshes all four values.
     */
    public final void load() {
        this.appVersionName = readVersionName(appContext);
        this.appVersionCode = readVersionCode(appContext);
        this.packageName = appContext.getPackageName();
        this.sdkVersion = sdkVersionName();
    }

    private String readVersionCode(Context context) {
        String versionCode = "";
        try {
            PackageInfo packageInfo;
            // Android 13 and above take the PackageInfoFlags overload, and older levels use the
            // int-flag overload; neither passes extra flags.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            } else {
                //noinspection deprecation
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            // The long version code becomes decimal text, e.g. 42 gives "42"; any failure leaves
            // the empty string.
            versionCode = String.valueOf(PackageInfoCompat.getLongVersionCode(packageInfo));
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }

        return versionCode;
    }

    private String readVersionName(Context context) {
        String versionName;
        try {
            PackageInfo packageInfo;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo deprecatedInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                packageInfo = deprecatedInfo;
            }

            versionName = packageInfo.versionName;
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
            SMTLogger.INSTANCE.e(this.tag, "Unable to get app version name, error :- " + e);
            versionName = "";
        }
        // PackageInfo.versionName can be null, so null is turned into empty text, the same value
        // the error path gives.
        if (versionName == null) versionName = "";
        return versionName;
    }
}
