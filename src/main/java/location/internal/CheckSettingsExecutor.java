package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CheckSettingsExecutor implements RemoteCall {
  public final LocationSettingsRequest settingsRequest;

  public CheckSettingsExecutor(LocationSettingsRequest value) {
    this.settingsRequest = value;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    LocationSettingsRequest settingsRequest;
    BaseGmsClient client;
    TaskCompletionSource taskCompletionSource2;
    settingsRequest = this.settingsRequest;
    client = (LocationServiceClient) locationServiceClient;
    taskCompletionSource2 = (TaskCompletionSource) taskCompletionSource;
    Preconditions.checkArgument(
        settingsRequest != null,
        "locationSettingsRequest can't be null");
    ((LocationManagerService) client.getService()).checkLocationSettings(settingsRequest, new SettingsResultCallback(taskCompletionSource2), null);
  }
}
