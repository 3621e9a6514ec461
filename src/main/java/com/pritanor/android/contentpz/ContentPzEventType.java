/*
 * Enumerates three kinds of content event: delivery, view and click.
 */
package com.pritanor.android.contentpz;

public enum ContentPzEventType {
    SMT_CONTENT_PZ_DELIVERY_EVENT,
    SMT_CONTENT_PZ_VIEW_EVENT,
    SMT_CONTENT_PZ_CLICK_EVENT

}
