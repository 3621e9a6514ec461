/*
 * Turns a network response body into an SMTPushAmpResponse. It copies the API type id, attaches an
 * empty PushAmpData holder, then fills in the enable flag, interval, notifications, scheduled
 * notifications and scheduled-notification removals from the top-level JSON object. Each field is
 * read in its own try block, so a bad field is logged and skipped while the others are still
 * filled. A response object is returned even when the body is null or unparsable; it then lacks
 * PushAmpData.
 */
package com.pritanor.android.smartechpush.workmanager;

import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.network.models.SMTResponse;
import com.pritanor.android.smartechpush.workmanager.models.SMTPushAmpResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SMTPushAmpParser {
    private final String TAG = SMTPushAmpParser.class.getSimpleName();

    private final String KEY_PUSH_AMP_DATA = "pushAmpData";
    private final String KEY_PUSH_AMP_ENABLED = "pa_enable";
    private final String KEY_PUSH_AMP_INTERVAL = "pa_freq";
    private final String KEY_PUSH_AMP_NOTIFICAIONS = "notifications";
    private final String KEY_PUSH_AMP_SCHEDULED_NOTIFICAIONS = "schPn";
    private final String KEY_PUSH_AMP_REMOVE_SCH_NOTIFICATIONS = "rmSchPn";


    /**
     * A null networkResponse throws on getResponse(), which the outer catch logs, so the caller
     * gets a fresh empty response.
     */
    public final SMTPushAmpResponse parse(SMTResponse networkResponse) {
        SMTPushAmpResponse smtPushAmpResponse = new SMTPushAmpResponse();
        try {
            if (networkResponse.getResponse() != null) {

                smtPushAmpResponse.setSmtApiTypeID(networkResponse.getSmtApiTypeID());

                // Invalid JSON throws here. The outer catch then returns an object that carries
                // the type id but no PushAmpData.
                JSONObject jsonObject = new JSONObject(networkResponse.getResponse() != null ? networkResponse.getResponse() : "");

                // The holder is attached before any field block runs, so the null checks in those
                // blocks find it set.
                smtPushAmpResponse.setPushAmpData(new SMTPushAmpResponse.PushAmpData());

                // Smartech push amp enabled flag.
                try {
                    // A missing or non-numeric "pa_enable" reads as 0. Only the exact value 1
                    // enables push amp, so 2 gives false.
                    int isPaEnabled = jsonObject.optInt(KEY_PUSH_AMP_ENABLED, 0);
                    SMTPushAmpResponse.PushAmpData pushAmpData = smtPushAmpResponse.getPushAmpData();
                    if (pushAmpData != null) {
                        pushAmpData.setPaEnabled(isPaEnabled != 0 && isPaEnabled == 1);
                    }
                } catch (Throwable t) {
                    SMTLogger.INSTANCE.printStackTrace(t);
                }

                // Smartech push amp data interval.
                try {
                    SMTPushAmpResponse.PushAmpData pushAmpData = smtPushAmpResponse.getPushAmpData();
                    if (pushAmpData != null) {
                        // Without a fallback, optInt yields 0 when the interval is absent or
                        // non-numeric.
                        pushAmpData.setPaInterval(jsonObject.optInt(KEY_PUSH_AMP_INTERVAL));
                    }
                } catch (Throwable t) {
                    SMTLogger.INSTANCE.printStackTrace(t);
                }

                // Push amp notifications.
                try {
                    // getJSONArray throws when "notifications" is missing or not an array. The
                    // catch then leaves the notification list unset rather than empty.
                    JSONArray notificationsJsonArray = jsonObject.getJSONArray(KEY_PUSH_AMP_NOTIFICAIONS);

                    ArrayList<String> jsonArrayString = new ArrayList<>();
                    if (notificationsJsonArray.length() > 0) {
                        for (int i = 0; i < notificationsJsonArray.length(); i++) {
                            // Elements are kept as strings via toString, so an element {"id":1} is
                            // stored as its JSON text.
                            jsonArrayString.add(notificationsJsonArray.get(i).toString());
                        }
                    }

                    SMTPushAmpResponse.PushAmpData pushAmpData = smtPushAmpResponse.getPushAmpData();
                    if (pushAmpData != null) {
                        pushAmpData.setNotificationString(jsonArrayString);
                    }

                } catch (Throwable t) {
                    SMTLogger.INSTANCE.printStackTrace(t);
                }
                // Schedule notification.
                try {
                    // This key is checked with has first, so an absent key is skipped silently and
                    // nothing is logged. A present non-array value still throws into the catch.
                    if (jsonObject.has(KEY_PUSH_AMP_SCHEDULED_NOTIFICAIONS)) {

                        JSONArray scheduledJsonArray = jsonObject.getJSONArray(KEY_PUSH_AMP_SCHEDULED_NOTIFICAIONS);
                        ArrayList<String> jsonArrayString = new ArrayList<>();
                        if (scheduledJsonArray.length() > 0) {
                            for (int i = 0; i < scheduledJsonArray.length(); i++) {
                                jsonArrayString.add(scheduledJsonArray.get(i).toString());
                            }
                        }
                        SMTPushAmpResponse.PushAmpData pushAmpData = smtPushAmpResponse.getPushAmpData();
                        if (pushAmpData != null) {
                            pushAmpData.setScheduledNotification(jsonArrayString);
                        }
                    }
                } catch (Throwable t) {
                    SMTLogger.INSTANCE.printStackTrace(t);
                }

                // Scheduled notifications to remove.
                try {
                    // Like the scheduled list, the removal list is only set when the key exists,
                    // and each element is stored as its string form.
                    if (jsonObject.has(KEY_PUSH_AMP_REMOVE_SCH_NOTIFICATIONS)) {
                        JSONArray removeScheduledJsonArray = jsonObject.getJSONArray(KEY_PUSH_AMP_REMOVE_SCH_NOTIFICATIONS);
                        ArrayList<String> removeScheduledJsonArrayString = new ArrayList<>();
                        if (removeScheduledJsonArray.length() > 0) {
                            for (int i = 0; i < removeScheduledJsonArray.length(); i++) {
                                removeScheduledJsonArrayString.add(removeScheduledJsonArray.get(i).toString());
                            }
                        }
                        SMTPushAmpResponse.PushAmpData pushAmpData = smtPushAmpResponse.getPushAmpData();
                        if (pushAmpData != null) {
                            pushAmpData.setRemoveScheduledNotification(removeScheduledJsonArrayString);
                        }
                    }
                } catch (Throwable t) {
                    SMTLogger.INSTANCE.printStackTrace(t);
                }
            } else {
                SMTLogger.INSTANCE.v(TAG, "PushAmp response is null");
            }
        } catch (Throwable throwable) {
            SMTLogger.INSTANCE.printStackTrace(throwable);
        }
        return smtPushAmpResponse;
    }
}
