/*
 * Declares the callbacks an in-app recorder implements, plus a static helper that fills in the
 * omitted payload argument of recordInAppEvent before forwarding the call to a recorder.
 */
package com.pritanor.android.inapp;

import com.pritanor.android.eventdata.EventData;

import org.json.JSONArray;
import org.json.JSONObject;

public interface InAppRecorder {
    void flushEvents();

    void recordInAppEvent(int eventType, EventData eventData, String payload);

    void onEventsFetched(JSONArray events);

    void onConfigFetched(JSONObject config);

    void setTrackingEnabled(boolean enabled);

    abstract class DefaultImpls {
        public static void recordInAppEvent(
                InAppRecorder recorder,
                int eventType,
                EventData eventData,
                String payload,
                int defaultMask,
                Object superMarker)
        {
            // A non-null marker means a super call with default arguments, which this helper
            // rejects by throwing.
            if (superMarker != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: recordInAppEvent");
            } else {
                // bit 4 marks the payload argument as omitted
                if ((defaultMask & 4) != 0) {
                    // Example: mask 4 or 5 turns payload into null, while mask 0 or 1 forwards the
                    // payload as given.
                    payload = null;
                }

                recorder.recordInAppEvent(eventType, eventData, payload);
            }
        }
    }
}
