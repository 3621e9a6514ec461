/*
 * Abstract base for the fused location client. A static block builds the LocationServices.API
 * descriptor and its client key, and GeofencingClient reuses that descriptor. Reads such as last
 * location go through doRead. Location updates are registered as event listeners: a ListenerHolder
 * ties the callback to a Looper, and a LocationUpdatesOperation manages the registration.
 */
package location.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.RegistrationMethods;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;

public abstract class LocationClient extends GoogleApi<Api.ApiOptions.NoOptions> implements FusedLocationProviderClient {
  public static final Api api;
  static final Api.ClientKey clientKey;

  static {
    clientKey = new Api.ClientKey();
    api =
        new Api(
            "LocationServices.API",
            new ClientFactory(),
            clientKey);
  }

  public LocationClient(Context context) {
    super(
      context,
      api,
      Api.ApiOptions.NO_OPTIONS,
      GoogleApi.Settings.DEFAULT_SETTINGS);
  }

  private final Task requestLocationUpdatesInternal(LocationRequest locationRequest, ListenerHolder listenerHolder) {
    LocationUpdatesOperation operation;
    LocationUpdatesRequestCall requestCall;
    // One object serves as the unregister RemoteCall below, where it runs the
    // LocationServiceClient::removeLocationUpdates reference. It is also handed to requestCall for
    // the register side.
    operation = new LocationUpdatesOperation(this, listenerHolder, LocationServiceClient::removeLocationUpdates);
    requestCall = new LocationUpdatesRequestCall(operation, locationRequest);
    return doRegisterEventListener(
        RegistrationMethods
        .builder()
        .register(requestCall)
        .unregister(operation)
        .withHolder(listenerHolder)
        .setMethodKey(2436)
        .build());
  }

  @Override
  public final Task requestLocationUpdates(LocationRequest locationRequest, LocationCallback locationListener, Looper looper) {
    // With no looper given, the calling thread's looper is used. A thread without one fails on the
    // null check here rather than later, at delivery.
    if (looper == null) {
      looper = Looper.myLooper();
      Preconditions.checkNotNull(looper, "invalid null looper");
    }
    return requestLocationUpdatesInternal(
        locationRequest,
        ListenerHolders.createListenerHolder(
            locationListener,
            looper,
            LocationCallback.class.getSimpleName()));
  }

  @Override
  public final Task getLastLocation() {
    return doRead(
        TaskApiCall
        .builder()
        .run(LastLocationCall.INSTANCE)
        .setMethodKey(2414)
        .build());
  }

  @Override
  public final Task removeLocationUpdates(LocationCallback locationListener) {
    // Unregistering is keyed only by the callback object and the LocationCallback simple name, so
    // the caller must pass the same instance given to requestLocationUpdates. The unregister task
    // is then converted by TaskConverters, run inline through Runnable::run.
    return doUnregisterEventListener(
        ListenerHolders.createListenerKey(
            locationListener,
            LocationCallback.class.getSimpleName()),
        2418).continueWith(Runnable::run, TaskConverters.INSTANCE);
  }
}
