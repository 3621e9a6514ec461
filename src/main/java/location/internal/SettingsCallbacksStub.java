/*
 * Receives incoming binder transactions for the settings callback interface, unpacks the settings
 * result and forwards it to onSettingsResult for subclasses to handle.
 */
package location.internal;

import android.os.Parcel;

import com.google.android.gms.location.LocationSettingsResult;

public abstract class SettingsCallbacksStub extends RemoteStub implements SettingsCallbacks {
  public SettingsCallbacksStub() {
    // This descriptor must match the one the remote side uses for the settings callback interface.
    super("com.google.android.gms.location.internal.ISettingsCallbacks");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      // Transaction code 1 carries a single parcelled LocationSettingsResult.
      case 1:
        LocationSettingsResult result = ParcelUtils.readParcelable(data, LocationSettingsResult.CREATOR);
        ParcelUtils.finishReading(data);
        onSettingsResult(result);
        return true;
      default:
        // Returning false reports the code as not handled here.
        return false;
    }
  }
}
