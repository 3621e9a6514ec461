package location.internal;

import android.os.Parcel;

import com.google.android.gms.location.LocationSettingsResult;

public abstract class SettingsCallbacksStub extends RemoteStub implements SettingsCallbacks {
  public SettingsCallbacksStub() {
    super("com.google.android.gms.location.internal.ISettingsCallbacks");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
    switch (i) {
      case 1:
        LocationSettingsResult result = (LocationSettingsResult) ParcelUtils.readParcelable(parcel, LocationSettingsResult.CREATOR);
        ParcelUtils.finishReading(parcel);
        onSettingsResult(result);
        return true;
      default:
        return false;
    }
  }
}
