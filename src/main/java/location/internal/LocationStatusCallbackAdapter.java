package location.internal;

import android.location.Location;

import com.google.android.gms.common.api.Status;

/**
 * Completes the TCS with the received status and location.
 */
final class LocationStatusCallbackAdapter extends LocationStatusCallbackStub {
  final y8.k_2 taskCompletionSource;

  LocationStatusCallbackAdapter(final LocationServiceClient locationServiceClient, y8.k_2 taskCompletionSource) {
    super();
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  public final void onLocationStatus(Status status, Location location) {
    O7.v_2.a(status, location, taskCompletionSource);
  }
}
