package com.pritanor.android.smartechpush.notification

import android.content.Context

/** Names of the drawables the notifications use as icons. */
class SMTNotificationOptions(@Suppress("UNUSED_PARAMETER") context: Context) {
    var brandLogo: String? = null
    var largeIcon: String? = null
    var smallIcon: String? = null
    var placeHolderIcon: String? = null
}
