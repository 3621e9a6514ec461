/*
 * Deferred remote call that checks device location settings. When it runs with a connected
 * LocationServiceClient and a task source, it sends the stored settings request straight to the
 * bound service. A SettingsResultCallback wrapping the task receives the outcome.
 */
package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CheckSettingsExecutor implements RemoteCall {
  public final LocationSettingsRequest settingsRequest;

  public CheckSettingsExecutor(LocationSettingsRequest settingsRequest) {
    this.settingsRequest = settingsRequest;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    // A null request is rejected only when the call runs, before anything is sent to the service.
    Preconditions.checkArgument(
        settingsRequest != null,
        "locationSettingsRequest can't be null");
    ((LocationServiceClient) locationServiceClient).getService().checkLocationSettings(settingsRequest, new SettingsResultCallback((TaskCompletionSource) taskCompletionSource), null);
  }
}
