/*
 * Ties each of two timer kinds to a fixed boxed Integer code, 1 or 2, which getType returns
 * unchanged.
 */
package com.pritanor.android.smartechpush.notification;

public enum SMTTimerNotificationTypes {
    SMT_NOTIFICATION_TIMER_TYPE(1),
    SMT_NOTIFICATION_PROGRESS_BAR_TIMER_TYPE(2);

    private final Integer type;

    SMTTimerNotificationTypes(Integer type) {
        this.type = type;
    }

    public final Integer getType() {
        return this.type;
    }
}
