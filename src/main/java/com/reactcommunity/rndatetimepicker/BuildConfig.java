package com.reactcommunity.rndatetimepicker;

/** What React Native's Gradle build generates for @react-native-community/datetimepicker (the old architecture). */
public final class BuildConfig {
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
