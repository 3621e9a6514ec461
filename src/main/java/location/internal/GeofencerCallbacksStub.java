package location.internal;

import android.app.PendingIntent;
import android.os.Parcel;

/** Receiving side of IGeofencerCallbacks: 1 geofences added, 2 removed by id, 3 removed by PendingIntent. */
public abstract class GeofencerCallbacksStub extends RemoteStub implements GeofencerCallbacks {
  public GeofencerCallbacksStub() {
    super("com.google.android.gms.location.internal.IGeofencerCallbacks");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1: {
        int statusCode = data.readInt();
        String[] requestIds = data.createStringArray();
        ParcelUtils.finishReading(data);
        onAddGeofencesResult(statusCode, requestIds);
        return true;
      }
      case 2: {
        int statusCode = data.readInt();
        String[] requestIds = data.createStringArray();
        ParcelUtils.finishReading(data);
        onRemoveGeofencesByRequestIdsResult(statusCode, requestIds);
        return true;
      }
      case 3: {
        int statusCode = data.readInt();
        PendingIntent pendingIntent = ParcelUtils.readParcelable(data, PendingIntent.CREATOR);
        ParcelUtils.finishReading(data);
        onRemoveGeofencesByPendingIntentResult(statusCode, pendingIntent);
        return true;
      }
      default:
        return false;
    }
  }
}
