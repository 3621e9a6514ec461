/*
 * Receiving side of the location status callback. Incoming binder transactions are unpacked here
 * and forwarded to onLocationStatus, which subclasses implement.
 */
package location.internal;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusCallbackStub extends RemoteStub implements LocationStatusCallback {
  public LocationStatusCallbackStub() {
    super("com.google.android.gms.location.internal.ILocationStatusCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      // Code 1 carries a Status, then a Location, read in that order and finished before dispatch.
      // Any other code returns false, marking it as not handled.
      case 1:
        // Read onLocationStatus(Status, Location) and invoke
        final Status status = ParcelUtils.readParcelable(data, Status.CREATOR);
        final Location location = ParcelUtils.readParcelable(data, Location.CREATOR);
        ParcelUtils.finishReading(data);
        onLocationStatus(status, location);
        return true;

      default:
        return false;
    }
  }
}
