/*
 * Holds one event's id, name, payload, type and date as public string fields that start null; each
 * getter throws Kotlin's UninitializedPropertyAccessException naming the field when it is read
 * while still null, and each setter rejects null.
 */
package com.pritanor.android.eventdata;

import kotlin.jvm.internal.Intrinsics;

public final class EventRecord {
    /**
     * Public fields can be assigned directly, skipping the setters' null check, so the getters'
     * check is what stops a null from being returned.
     */
    public String id;
    
    public String eventName;

    public String eventPayload;

    public String eventType;

    public String eventDate;

    public final String getEventDate() {
        String eventDate = this.eventDate;
        if (eventDate == null) {
            // The call always throws, so the assignment after it is never reached and the getter
            // does not return null.
            Intrinsics.throwUninitializedPropertyAccessException("eventDate");
            eventDate = null;
        }
        return eventDate;
    }

    public final void setEventDate(String date) {
        // After this the field can only become null again through direct field access, since the
        // setter rejects null.
        Intrinsics.checkNotNullParameter(date, "<set-?>");
        this.eventDate = date;
    }

    public final String getEventName() {
        String name = this.eventName;
        if (name == null) {
            Intrinsics.throwUninitializedPropertyAccessException("eventName");
            name = null;
        }
        return name;
    }

    public final void setEventName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.eventName = name;
    }

    public final void setEventId(String id) {
        Intrinsics.checkNotNullParameter(id, "<set-?>");
        this.id = id;
    }

    public final void setEventType(String eventType) {
        Intrinsics.checkNotNullParameter(eventType, "<set-?>");
        this.eventType = eventType;
    }

    public final String getEventId() {
        String id = this.id;
        if (id == null) {
            Intrinsics.throwUninitializedPropertyAccessException("id");
            id = null;
        }

        return id;
    }

    public final String getEventPayload() {
        String payload = this.eventPayload;
        if (payload == null) {
            Intrinsics.throwUninitializedPropertyAccessException("eventPayload");
            payload = null;
        }

        return payload;
    }

    public final void setEventPayload(String payload) {
        Intrinsics.checkNotNullParameter(payload, "<set-?>");
        this.eventPayload = payload;
    }
}
