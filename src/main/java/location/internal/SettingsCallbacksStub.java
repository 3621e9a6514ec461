package location.internal;

import android.os.Parcel;

public abstract class SettingsCallbacksStub extends RemoteStub implements SettingsCallbacks {
  public SettingsCallbacksStub() {
    super("com.google.android.gms.location.internal.ISettingsCallbacks");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
    switch (i) {
      case 1:
        o8.n_2 result = (o8.n_2) ParcelUtils.readParcelable(parcel, o8.n_2.CREATOR);
        ParcelUtils.finishReading(parcel);
        onSettingsResult(result);
        return true;
      default:
        return false;
    }
  }
}
