/*
 * Flattens a callback registration into the SafeParcelable form the location service reads: a
 * fixed type code, the previous and current callback binders, and the listener id, each under its
 * own field number.
 */
package location.internal;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The LocationReceiver the service registers a request under and unregisters by: the callback
 * binder, the one it replaces, and the listener's id.
 */
public final class LocationRequestInfo extends AbstractSafeParcelable {
  private static final int TYPE_LOCATION_CALLBACK = 2;

  private final IInterface previousCallback;
  private final IInterface callback;
  private final String listenerId;

  LocationRequestInfo(IInterface previousCallback, IInterface callback, String listenerId) {
    this.previousCallback = previousCallback;
    this.callback = callback;
    this.listenerId = listenerId;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, TYPE_LOCATION_CALLBACK);
    // A first registration has no previous callback, so null is written instead of calling
    // asBinder.
    SafeParcelWriter.writeIBinder(parcel, 2, previousCallback == null ? null : previousCallback.asBinder(), false);
    // callback must be non-null, since asBinder is called on it directly.
    SafeParcelWriter.writeIBinder(parcel, 3, callback.asBinder(), false);
    // With writeNull false a null id is left out of the parcel, which happens on the removal path.
    SafeParcelWriter.writeString(parcel, 6, listenerId, false);
    SafeParcelWriter.finishObjectHeader(parcel, header);
  }
}
