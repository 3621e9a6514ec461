/*
 * Binds to the Play services location service and turns each location or geofence request into a
 * call on its interface. Update requests keep one LocationCallbackTransport per listener key in a
 * map guarded by its own lock, so a new request can name the transport it replaces and a removal
 * can clear it. Results come back through callback objects that complete the caller's
 * TaskCompletionSource.
 */
package location.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection to Play services' location service (IGoogleLocationManagerService) that the
 * location, geofencing and settings clients run their calls on.
 */
public final class LocationServiceClient extends GmsClient<LocationManagerService> {
  private static final String SERVICE_DESCRIPTOR =
      "com.google.android.gms.location.internal.IGoogleLocationManagerService";

  /**
   * Keyed by the listener holder's key; every read and write happens inside
   * synchronized(callbackTransports).
   */
  private final Map<ListenerHolder.ListenerKey, LocationCallbackTransport> callbackTransports = new HashMap<>();

  public LocationServiceClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      ConnectionCallbacks connectionCallbacks,
      OnConnectionFailedListener connectionFailedListener) {
    super(context, looper, 23, clientSettings, connectionCallbacks, connectionFailedListener);
  }

  @Override
  protected LocationManagerService createServiceInterface(IBinder binder) {
    // No binder means no service, so null is returned before any lookup.
    if (binder == null) {
      return null;
    }
    IInterface local = binder.queryLocalInterface(SERVICE_DESCRIPTOR);
    // In the same process, queryLocalInterface yields the service object itself; otherwise a proxy
    // wraps the binder and forwards calls to it.
    return local instanceof LocationManagerService ? (LocationManagerService) local : new LocationManagerProxy(binder);
  }

  @Override
  protected String getServiceDescriptor() {
    return SERVICE_DESCRIPTOR;
  }

  @Override
  protected String getStartServiceAction() {
    return "com.google.android.location.internal.GoogleLocationManagerService.START";
  }

  public void getLastLocation(LastLocationRequest request, TaskCompletionSource taskCompletionSource) throws RemoteException {
    getService().getLastLocation(request, new LocationStatusCallbackAdapter(this, taskCompletionSource));
  }

  /** Registers the registration's listener for updates; a callback registered before under the same key is replaced. */
  public void requestLocationUpdates(
      ListenerRegistration registration, LocationRequest request, TaskCompletionSource taskCompletionSource)
      throws RemoteException {
    ListenerHolder.ListenerKey listenerKey = registration.getListenerHolder().getListenerKey();
    synchronized (callbackTransports) {
      // Example: a second request under key K finds the first transport here and sends it as the
      // previous callback, while the map now points to the new transport.
      LocationCallbackTransport previous = callbackTransports.get(listenerKey);
      LocationCallbackTransport transport = new LocationCallbackTransport(registration);
      callbackTransports.put(listenerKey, transport);
      // The service call runs inside the lock, so two requests for one key cannot interleave
      // between the map update and the registration.
      getService().requestLocationUpdates(
          new LocationRequestInfo(previous, transport, listenerKey.toIdString()),
          request,
          new StatusResultCallback(this, null, taskCompletionSource));
    }
  }

  /** Removes the updates registered under the key: the task gets false when there were none. */
  public void removeLocationUpdates(
      ListenerHolder.ListenerKey listenerKey, boolean active, TaskCompletionSource taskCompletionSource)
      throws RemoteException {
    synchronized (callbackTransports) {
      // Because the entry is removed first, a second removal for the same key finds nothing and
      // completes with false.
      LocationCallbackTransport transport = callbackTransports.remove(listenerKey);
      if (transport == null) {
        taskCompletionSource.setResult(Boolean.FALSE);
        return;
      }
      // The transport is cleared before any service call, so no further report reaches the
      // listener even if that call fails.
      transport.clear();
      // When active is false the service is not called, and the task completes with true at once.
      if (active) {
        // Only the transport binder is sent, with no previous callback and no listener id.
        getService().removeLocationUpdates(
            new LocationRequestInfo(null, transport, null),
            new StatusResultCallback(this, Boolean.TRUE, taskCompletionSource));
      } else {
        taskCompletionSource.setResult(Boolean.TRUE);
      }
    }
  }

  /** Adds geofences. */
  public void addGeofences(
      GeofencingRequest request, PendingIntent pendingIntent, TaskCompletionSource taskCompletionSource)
      throws RemoteException {
    Preconditions.checkNotNull(request, "geofencingRequest can't be null.");
    Preconditions.checkNotNull(pendingIntent, "PendingIntent must be specified.");
    getService().addGeofences(request, pendingIntent, new PendingIntentResultCallback(taskCompletionSource));
  }

  public void removeGeofencesByIntent(PendingIntent pendingIntent, TaskCompletionSource taskCompletionSource)
      throws RemoteException {
    Preconditions.checkNotNull(pendingIntent, "PendingIntent must be specified.");
    getService().removeGeofencesByIntent(
        pendingIntent, new PendingIntentResultCallback(taskCompletionSource), getContext().getPackageName());
  }

  public void removeGeofences(List requestIds, TaskCompletionSource taskCompletionSource) throws RemoteException {
    // A null or empty list throws IllegalArgumentException before any service call.
    Preconditions.checkArgument(
        requestIds != null && !requestIds.isEmpty(), "geofenceRequestIds can't be null nor empty.");
    // The list's elements must be Strings; toArray into a String array throws ArrayStoreException
    // for any other element type.
    getService().removeGeofences(
        (String[]) requestIds.toArray(new String[0]),
        new PendingIntentResultCallback(taskCompletionSource),
        getContext().getPackageName());
  }
}
