/*
 * Abstract class with no members or behaviour of its own.
 */
package com.pritanor.android.identity;

public abstract class EmptyMarker {
}
