/*
 * Deferred remote step for removing geofences by list. It keeps the caller's list as given. Once
 * the framework supplies the connected LocationServiceClient and the task source, it passes the
 * list and the task to removeGeofences.
 */
package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public final class RemoveGeofencesExecutor implements RemoteCall {
  public final List geofences;

  public RemoveGeofencesExecutor(List geofences) {
    this.geofences = geofences;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ((LocationServiceClient) locationServiceClient).removeGeofences(geofences, (TaskCompletionSource) taskCompletionSource);
  }
}
