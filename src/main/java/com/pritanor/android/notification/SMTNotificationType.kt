package com.pritanor.android.notification

/** The push types, as the payload's "type" names them. */
enum class SMTNotificationType(val type: String) {
    SIMPLE("simple"),
    BIG_IMAGE("image"),
    GIF("gif"),
    CAROUSEL("carousel")
}
