/*
 * Gives each of two rating-bar kinds a fixed boxed Integer code, 1 or 2, which getType returns
 * unchanged.
 */
package com.pritanor.android.smartechpush.notification;

public enum SMTRatingNotificationTypes {
    NOTIF_RB_TYPE_ICON(1),
    NOTIF_RB_TYPE_TEXT(2);

    private final Integer type;

    SMTRatingNotificationTypes(Integer type) {
        this.type = type;
    }

    public final Integer getType() {
        return this.type;
    }
}
