package location.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.location.LocationRequest;

import o8.h_2;

/** The IInterface that all LocationManager proxies will implement. */
public interface LocationManagerService extends IInterface {

  void registerStatusCallback(o8.i_2 request, LocationStatusCallback callback);

  void requestUpdatesWithIntent(h_2 request, PendingIntent pendingIntent, RemoteActivityCallback callback);

  void checkLocationSettings(o8.l_2 value, SettingsCallbacks callbacks, String s);

  void requestLocationUpdates(
      LocationRequestInfo locationRequestInfo,
      LocationRequest locationRequest,
      O7.f_2 value3
  );

  void removeLocationUpdates(RemoveUpdatesRequest request);

  Location getLastLocation();

  void requestLocationOnce(LocationRequestInfo locationRequestInfo, O7.f_2 value2);

  void removeActivityUpdates(String[] requestIds, RemoteActivityCallback callback, String resultCode);

  void requestActivityUpdates(PendingIntent pendingIntent, RemoteActivityCallback callback, String resultCode);
}
