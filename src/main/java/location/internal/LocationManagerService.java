/*
 * Declares the calls the location manager service accepts; LocationManagerProxy implements them on
 * the client side. Most methods take a callback interface for asynchronous results, while the
 * no-argument getLastLocation returns a Location directly. The two getLastLocation overloads are
 * separate service calls, as are the two removeLocationUpdates overloads.
 */
package location.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

/** The IInterface that all LocationManager proxies will implement. */
public interface LocationManagerService extends IInterface {

  void getLastLocation(LastLocationRequest request, LocationStatusCallback callback);

  void addGeofences(GeofencingRequest request, PendingIntent pendingIntent, GeofencerCallbacks callback);

  void checkLocationSettings(LocationSettingsRequest request, SettingsCallbacks callbacks, String s);

  void requestLocationUpdates(
      LocationRequestInfo locationRequestInfo,
      LocationRequest locationRequest,
      IStatusCallback statusCallback
  );

  /**
   * Takes one bundled request object, unlike the overload below, which pairs LocationRequestInfo
   * with a status callback.
   */
  void removeLocationUpdates(RemoveUpdatesRequest request);

  Location getLastLocation();

  void removeLocationUpdates(LocationRequestInfo locationRequestInfo, IStatusCallback statusCallback);

  void removeGeofences(String[] requestIds, GeofencerCallbacks callback, String packageName);

  void removeGeofencesByIntent(PendingIntent pendingIntent, GeofencerCallbacks callback, String packageName);
}
