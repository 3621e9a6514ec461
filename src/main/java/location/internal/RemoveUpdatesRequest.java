package location.internal;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * The LocationRequestUpdateData that {@link LocationManagerService#removeLocationUpdates(RemoveUpdatesRequest)} sends
 * (transaction 59). This copy names the type only; nothing in it builds one.
 */
public abstract class RemoveUpdatesRequest extends AbstractSafeParcelable {
}
