/*
 * Deferred remote step for adding geofences. It keeps a geofencing request and the pending intent
 * to fire. Once the API framework supplies the connected LocationServiceClient and the task
 * source, it hands all three to that client's addGeofences.
 */
package location.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class AddGeofencesExecutor implements RemoteCall {
  public final GeofencingRequest request;
  public final PendingIntent intent;

  public AddGeofencesExecutor(GeofencingRequest request, PendingIntent intent) {
    this.request = request;
    this.intent = intent;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ((LocationServiceClient) locationServiceClient).addGeofences(request, intent, (TaskCompletionSource) taskCompletionSource);
  }
}
