package com.pritanor.android

import android.Manifest
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility

/**
 * The notification permission prompt: asks for POST_NOTIFICATIONS on the foreground activity and records the answer
 * the opt-in flow reads (`clickedAllowOrDenyOnNativePrompt`, `smt_requested_rationale_pn_permission`).
 */
class SmartechInternal private constructor(private val context: Context) {
    private val tag = SmartechInternal::class.java.simpleName

    /** Gets the status (1 on, 0 off) once the prompt is answered; set by SmartPush.requestNotificationPermission. */
    internal var permissionCallback: ((Int) -> Unit)? = null

    fun requestNotificationPermission() {
        try {
            val activity = SMTActivityLifecycleCallback.getInstance().activity?.get()
            // Below Android 13 there is no run-time prompt, and without an activity there is
            // nothing to show one on. Either way the current notification state is reported at
            // once.
            if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                SMTLogger.v(tag, "No run-time notification permission to ask for")
                onPermissionResult(SMTCommonUtility.areNotificationsEnabled(context))
                return
            }
            val preferences = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            val permission = Manifest.permission.POST_NOTIFICATIONS
            // once denied, Android shows the prompt one more time (with rationale); after that only the settings help
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // This records that Android will show the prompt with rationale, meaning the user
                // has already denied it once.
                preferences.setBoolean("smt_requested_rationale_pn_permission", true)
            }
            if (activity is ComponentActivity) {
                // The launcher is kept in a variable so the callback can unregister it.
                // Registering directly on the registry, with no lifecycle owner, is allowed after
                // the activity has started, but the launcher must then be removed by hand.
                var launcher: ActivityResultLauncher<Array<String>>? = null
                launcher = activity.activityResultRegistry.register(
                    REGISTRY_KEY, ActivityResultContracts.RequestMultiplePermissions()
                ) { result ->
                    launcher?.unregister()
                    // an empty answer means the prompt was closed without a choice
                    preferences.setBoolean("clickedAllowOrDenyOnNativePrompt", result.isNotEmpty())
                    // A missing key counts as denied.
                    onPermissionResult(result[permission] == true)
                }
                launcher.launch(arrayOf(permission))
            } else {
                // a plain activity has no result registry: a fragment without a view asks and gets the answer
                activity.fragmentManager.beginTransaction().add(PermissionFragment(), REGISTRY_KEY).commit()
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    private fun onPermissionResult(granted: Boolean) {
        SMTLogger.v(tag, "Notification permission granted: $granted")
        // The status is 1 when granted and 0 otherwise.
        permissionCallback?.invoke(if (granted) 1 else 0)
    }

    /** Asks from a plain activity and records the answer as the result registry's callback does. */
    @Suppress("DEPRECATION")
    class PermissionFragment : Fragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Asking only on first creation keeps a fragment recreated from saved state from
            // opening a second prompt.
            if (savedInstanceState == null) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // The fragment removes itself after one answer.
            fragmentManager.beginTransaction().remove(this).commit()
            SMTPreferenceHelper.getAppPreferenceInstance(activity, null)
                .setBoolean("clickedAllowOrDenyOnNativePrompt", grantResults.isNotEmpty())
            // Empty results, as when the prompt is closed, count as denied.
            getInstance(activity).onPermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    companion object {
        private const val REGISTRY_KEY = "smt_notification_permission"
        private const val REQUEST_CODE = 4101

        @Volatile
        private var instance: SmartechInternal? = null

        @JvmStatic
        fun getInstance(context: Context): SmartechInternal =
            instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds on to an
                // activity.
                instance ?: SmartechInternal(context.applicationContext).also { instance = it }
            }
    }
}
