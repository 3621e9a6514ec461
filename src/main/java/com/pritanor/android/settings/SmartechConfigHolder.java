/*
 * Keeps one process-wide SmartechConfig in a static field and gives null-safe reads of its
 * settings. Until setConfig is called, every getter returns a fallback: null for ids and keys,
 * false for flags, and a fixed default address for the init URL. Because the field is static, a
 * later setConfig call replaces the earlier value for every reader.
 */
package com.pritanor.android.settings;

import kotlin.jvm.internal.Intrinsics;

import com.pritanor.android.utility.config.SmartechConfig;

public final class SmartechConfigHolder {
    public static final SmartechConfigHolder instance;
    /**
     * Null until setConfig runs, which is why every getter checks it first.
     */
    private static SmartechConfig config;

    static {
        instance = new SmartechConfigHolder();
    }

    private SmartechConfigHolder() {
    }

    public final void setConfig(SmartechConfig smartechConfig) {
        // Fails on a null argument instead of storing it, so once a config is set it cannot be
        // cleared through this method.
        Intrinsics.checkNotNullParameter(smartechConfig, "config");
        SmartechConfigHolder.config = smartechConfig;
    }

    // Falls back to the default init URL when no custom one is configured.
    public final String getCustomInitUrl() {
        SmartechConfig smartechConfig = config;
        boolean hasCustomInitUrl = false;
        if (smartechConfig != null) {
            String customInitUrl = smartechConfig.getCustomInitUrl();
            if (customInitUrl != null) {
                // An empty string counts as not configured, so a config whose custom init URL is
                // "" still gets the default address.
                if (customInitUrl.length() > 0) {
                    hasCustomInitUrl = true;
                }
            }
        }
        if (hasCustomInitUrl) {
            // Reads the static field a second time rather than reusing the local, and checkNotNull
            // throws if that second read yields null.
            SmartechConfig smartechConfig1 = config;
            String customInitUrl1 = smartechConfig1 != null ? smartechConfig1.getCustomInitUrl() : null;
            Intrinsics.checkNotNull(customInitUrl1);
            return customInitUrl1;
        }
        return "https://cpn.netcoresmartech.com/";
    }

    public final String getHanselAppId() {
        SmartechConfig smartechConfig = config;
        if (smartechConfig != null) {
            return smartechConfig.getHanselAppId();
        }
        return null;
    }

    public final String getHanselAppKey() {
        SmartechConfig smartechConfig = config;
        if (smartechConfig != null) {
            return smartechConfig.getHanselAppKey();
        }
        return null;
    }

    /**
     * With no config set, each flag getter reports false, so the feature counts as enabled.
     */
    public final boolean isHanselDisabled() {
        SmartechConfig smartechConfig = config;
        if (smartechConfig != null) {
            return smartechConfig.isHanselDisabled();
        }
        return false;
    }

    public final boolean isInternetCheckDisabled() {
        SmartechConfig smartechConfig = config;
        if (smartechConfig != null) {
            return smartechConfig.isInternetCheckDisabled();
        }
        return false;
    }

    public final boolean getEncryptSensitiveData() {
        SmartechConfig smartechConfig = config;
        if (smartechConfig != null) {
            return smartechConfig.getEncryptSensitiveData();
        }
        return false;
    }

    public final String getSmartechAppId() {
        SmartechConfig smartechConfig = config;
        if (smartechConfig != null) {
            return smartechConfig.getSmartechAppId();
        }
        return null;
    }
}
