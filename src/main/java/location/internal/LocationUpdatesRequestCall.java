/*
 * Bridges GoogleApi's RemoteCall hook to LocationServiceClient.requestLocationUpdates, holding the
 * operation and the request until accept is called.
 */
package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/** The register call of {@link LocationClient}'s location updates: requests updates for the operation's listener. */
final class LocationUpdatesRequestCall implements RemoteCall {
  /**
   * Passed to requestLocationUpdates as the ListenerRegistration, so its holder supplies both the
   * listener key and the target of the callbacks.
   */
  final LocationUpdatesOperation operation;
  final LocationRequest locationRequest;

  LocationUpdatesRequestCall(LocationUpdatesOperation operation, LocationRequest locationRequest) {
    this.operation = operation;
    this.locationRequest = locationRequest;
  }

  @Override
  public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ((LocationServiceClient) locationServiceClient).requestLocationUpdates(
        operation, locationRequest, (TaskCompletionSource) taskCompletionSource);
  }
}
