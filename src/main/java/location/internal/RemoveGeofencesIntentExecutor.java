/*
 * Deferred remote step for removing geofences tied to a pending intent. When run, it casts the
 * framework's two arguments and forwards the stored intent and the task source to
 * LocationServiceClient.removeGeofencesByIntent.
 */
package location.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RemoveGeofencesIntentExecutor implements RemoteCall {
  public final PendingIntent intent;

  public RemoveGeofencesIntentExecutor(PendingIntent intent) {
    this.intent = intent;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ((LocationServiceClient) locationServiceClient).removeGeofencesByIntent(intent, (TaskCompletionSource) taskCompletionSource);
  }
}
