package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/** The call behind {@link LocationClient#getLastLocation()}: asks for the last location with default settings. */
final class LastLocationCall implements RemoteCall {
  static final LastLocationCall INSTANCE = new LastLocationCall();

  private LastLocationCall() {
  }

  @Override
  public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ((LocationServiceClient) locationServiceClient).getLastLocation(
        new LastLocationRequest.Builder().build(), (TaskCompletionSource) taskCompletionSource);
  }
}
