package io.branch.rnbranch;

/** What React Native's Gradle build generates for react-native-branch (npm package, built from node_modules). */
public final class BuildConfig {
    public static final String RNBRANCH_VERSION = "5.5.0";
}
