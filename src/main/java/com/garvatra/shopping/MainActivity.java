/*
 * React Native host activity that loads the JavaScript component named below, asks the push SDK
 * for notification permission when created, and hands incoming intents to the Branch module.
 * onNewIntent stores each new intent so that the onStart after it starts a Branch session with
 * that intent's data URI.
 */
package com.garvatra.shopping;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.pritanor.android.smartechpush.SmartPush;
import com.pritanor.android.smartechpush.pnpermission.SMTNotificationPermissionCallback;

import io.branch.rnbranch.RNBranchModule;

import java.lang.ref.WeakReference;

public final class MainActivity extends ReactActivity {
    private final SMTNotificationPermissionCallback notificationPermissionCallback = new SMTNotificationPermissionCallback() {
        @Override
        public void notificationPermissionStatus(int status) {
        }
    };

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered in the JavaScript bundle.
        return "garvaTra";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved state is restored after
        // recreation.
        super.onCreate(null);
        SmartPush.Companion.getInstance(new WeakReference(this)).updateNotificationPermission(1);
        SmartPush.Companion.getInstance(new WeakReference(this)).requestNotificationPermission(this.notificationPermissionCallback);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getIntent in onStart see the latest link, not the
        // launch intent.
        setIntent(intent);
        RNBranchModule.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // A null intent sends a null URI.
        RNBranchModule.initSession(intent != null ? intent.getData() : null, this);
    }
}
