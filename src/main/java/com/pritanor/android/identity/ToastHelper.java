/*
 * Shows long toasts on the activity that the lifecycle callback holds through a reference, and
 * does nothing if no reference is held or the activity has been collected. The first method shows
 * the toast on the calling thread, and the second runs it on the activity's UI thread. Any
 * exception is logged, not thrown.
 */
package com.pritanor.android.identity;

import android.app.Activity;
import android.widget.Toast;

import com.pritanor.android.SMTActivityLifecycleCallback;
import com.pritanor.android.logger.SMTLogger;

import java.lang.ref.Reference;

public final class ToastHelper {

    /**
     * Eager single instance; the private constructor prevents other instances.
     */
    public static final ToastHelper instance = new ToastHelper();

    private ToastHelper() {
    }

    public void showToast(String message) {
        try {
            Reference<Activity> weakActivity = SMTActivityLifecycleCallback.Companion.getInstance().getActivity();
            if (weakActivity != null) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    public void showToastOnUiThread(String message) {
        try {
            Reference<Activity> weakActivity = SMTActivityLifecycleCallback.Companion.getInstance().getActivity();
            if (weakActivity != null) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    // runOnUiThread runs the lambda at once on the UI thread, otherwise it posts
                    // it there.
                    activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
                }
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }
}
