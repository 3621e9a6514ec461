package com.pritanor.android.smartechpush.pnpermission

/** Told the notification permission status (1 granted, 0 denied). */
interface SMTNotificationPermissionCallback {
    fun notificationPermissionStatus(status: Int)
}
