package com.pritanor.android.smartechpush.notification

/** Layout ids of the payload ("lid") that have a layout of their own. */
enum class SMTNotificationLayoutIds(val lid: Int) {
    IMAGE_OVERLAY(2),
    SMALL_PRODUCT(3),
    EDGE_TO_EDGE_IMAGE(4),
    AUTO_CAROUSEL(5),
    EDGE_TO_EDGE_CAROUSEL(6),
    MULTIPLE_IMAGES(7)
}
