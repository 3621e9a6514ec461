/*
 * Wraps the data of a Push-Amp answer on top of SMTResponse. The outer object holds one
 * PushAmpData, whose setters take the enabled flag, the interval and three lists of notification
 * strings.
 */
package com.pritanor.android.smartechpush.workmanager.models;

import com.pritanor.android.network.models.SMTResponse;

import java.util.ArrayList;

/** Push-Amp pull answer, as SMTPushAmpParser fills it. */
public final class SMTPushAmpResponse extends SMTResponse {

    /**
     * Stays null until setPushAmpData is called, so getPushAmpData can return null.
     */
    private PushAmpData pushAmpData;

    public static final class PushAmpData {
        private boolean paEnabled;
        private int paInterval;
        /**
         * The setters store the lists as given, without copying them, so later changes to a passed
         * list show through here.
         */
        private ArrayList<String> notificationString;
        private ArrayList<String> scheduledNotification;
        private ArrayList<String> removeScheduledNotification;

        public final void setPaEnabled(boolean paEnabled) {
            this.paEnabled = paEnabled;
        }

        public final void setPaInterval(int paInterval) {
            this.paInterval = paInterval;
        }

        public final void setNotificationString(ArrayList<String> notificationString) {
            this.notificationString = notificationString;
        }

        public final void setScheduledNotification(ArrayList<String> scheduledNotification) {
            this.scheduledNotification = scheduledNotification;
        }

        public final void setRemoveScheduledNotification(ArrayList<String> removeScheduledNotification) {
            this.removeScheduledNotification = removeScheduledNotification;
        }
    }

    public final PushAmpData getPushAmpData() {
        return this.pushAmpData;
    }

    public final void setPushAmpData(PushAmpData pushAmpData) {
        this.pushAmpData = pushAmpData;
    }
}
