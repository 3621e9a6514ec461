package location.internal;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusCallbackStub extends RemoteStub implements LocationStatusCallback {
  public LocationStatusCallbackStub() {
    super("com.google.android.gms.location.internal.ILocationStatusCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
    switch (i) {
      case 1:
        // Read onLocationStatus(Status, Location) and invoke
        final Status status = (Status) ParcelUtils.readParcelable(parcel, Status.CREATOR);
        final Location location = (Location) ParcelUtils.readParcelable(parcel, Location.CREATOR);
        ParcelUtils.finishReading(parcel);
        onLocationStatus(status, location);
        return true;

      default:
        return false;
    }
  }
}
