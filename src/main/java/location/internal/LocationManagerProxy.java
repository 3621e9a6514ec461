/*
 * Client-side binder proxy for the remote location manager service. Each method fills a parcel
 * from obtainParcel in a fixed field order and sends it under a numeric transaction code. Most
 * methods return nothing and rely on the callback binder written into the parcel to carry results.
 * Only the no-argument getLastLocation uses transactForReply and reads a Location back. The
 * receiver reads Parcel data positionally, so the order of writes and each code must match the
 * service side exactly.
 */
package location.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

public final class LocationManagerProxy extends RemoteProxy implements LocationManagerService {
  LocationManagerProxy(IBinder iBinder) {
    // This descriptor names the remote interface and must equal the one the service expects for
    // these transactions.
    super(
        iBinder,
        "com.google.android.gms.location.internal.IGoogleLocationManagerService");
  }

  @Override
  public final void getLastLocation(
      LastLocationRequest request,
      LocationStatusCallback callback
  )
  {
    final Parcel parcel;
    parcel = obtainParcel();
    ParcelUtils.writeParcelable(parcel, request);
    ParcelUtils.writeBinder(parcel, callback);
    // Nothing is read back here; any result has to arrive through the callback binder.
    transact(82, parcel);
  }

  @Override
  final public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent, GeofencerCallbacks callback) {
    final Parcel parcel;
    parcel = this.obtainParcel();
    // Order is request, then pending intent, then callback binder; changing it would misalign
    // every field the service reads.
    ParcelUtils.writeParcelable(parcel, request);
    ParcelUtils.writeParcelable(parcel, pendingIntent);
    ParcelUtils.writeBinder(parcel, callback);
    this.transact(57, parcel);
  }

  @Override
  public final void checkLocationSettings(
      LocationSettingsRequest request,
      SettingsCallbacks callbacks,
      String string
  )
  {
    final Parcel parcel;
    parcel = obtainParcel();
    ParcelUtils.writeParcelable(parcel, request);
    ParcelUtils.writeBinder(parcel, callbacks);
    parcel.writeString(null);
    transact(63, parcel);
  }

  @Override
  public final void requestLocationUpdates(
      LocationRequestInfo locationRequestInfo,
      LocationRequest request,
      IStatusCallback callbacks
  )
  {
    final Parcel parcel;
    parcel = obtainParcel();
    ParcelUtils.writeParcelable(parcel, locationRequestInfo);
    ParcelUtils.writeParcelable(parcel, request);
    ParcelUtils.writeBinder(parcel, callbacks);
    transact(88, parcel);
  }

  @Override
  final public void removeLocationUpdates(RemoveUpdatesRequest removeUpdatesRequest) {
    final Parcel parcel;
    parcel = this.obtainParcel();
    ParcelUtils.writeParcelable(parcel, removeUpdatesRequest);
    this.transact(59, parcel);
  }

  @Override
  public final Location getLastLocation() {
    final Location location;
    final Parcel parcel;
    // The reply parcel from transactForReply is recycled once the Location has been read, so
    // nothing may read it afterwards.
    parcel = transactForReply(7, obtainParcel());
    location = ParcelUtils.readParcelable(parcel, Location.CREATOR);
    parcel.recycle();
    return location;
  }

  @Override
  public final void removeLocationUpdates(
      LocationRequestInfo locationRequestInfo,
      IStatusCallback callbacks
  )
  {
    final Parcel parcel;
    parcel = obtainParcel();
    ParcelUtils.writeParcelable(parcel, locationRequestInfo);
    ParcelUtils.writeBinder(parcel, callbacks);
    transact(89, parcel);
  }

  @Override
  final public void removeGeofences(String[] requestIds, GeofencerCallbacks callback, String packageName) {
    final Parcel parcel;
    parcel = this.obtainParcel();
    // Request IDs go as a plain string array, unlike the parcelable request objects elsewhere;
    // Parcel writes a null array as its null marker.
    parcel.writeStringArray(requestIds);
    ParcelUtils.writeBinder(parcel, callback);
    parcel.writeString(packageName);
    this.transact(3, parcel);
  }

  @Override
  final public void removeGeofencesByIntent(PendingIntent pendingIntent, GeofencerCallbacks callback, String packageName) {
    final Parcel parcel;
    parcel = this.obtainParcel();
    ParcelUtils.writeParcelable(parcel, pendingIntent);
    ParcelUtils.writeBinder(parcel, callback);
    parcel.writeString(packageName);
    this.transact(2, parcel);
  }
}
