/*
 * Compares audiences only by their integer priority field, and equal priorities return zero, so
 * stable sorts keep the input order.
 */
package com.pritanor.android.contentpz

import com.pritanor.android.model.Audience

// Orders audiences by ascending priority.
internal class PriorityComparator : Comparator<Audience> {
    override fun compare(first: Audience, second: Audience): Int {
        return compareValues(first.priority, second.priority)
    }
}
