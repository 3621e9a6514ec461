package com.pritanor.android.smartechpush.notification

/** Fallback layout ids of the payload ("flid"). */
enum class SMTNotificationFallbackLayoutIds(val flid: Int) {
    IMAGE_ONLY(1)
}
