package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import io.branch.rnbranch.RNBranchPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, as React Native's Gradle plug-in generates this class from the npm packages in package.json:
 * the main package and react-native-branch's (the date picker is added by MainApplication itself).
 */
public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new RNBranchPackage()
        ));
    }
}
