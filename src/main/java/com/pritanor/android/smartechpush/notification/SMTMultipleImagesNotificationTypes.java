/*
 * Two display kinds for the multiple images layout, each holding the int code getType returns.
 */
package com.pritanor.android.smartechpush.notification;

public enum SMTMultipleImagesNotificationTypes {
    SMT_ICON_TYPE(1),
    SMT_ICON_AND_TEXT_TYPE(2);

    private final int type;

    SMTMultipleImagesNotificationTypes(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }
}
