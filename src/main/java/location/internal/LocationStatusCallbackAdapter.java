/*
 * Adapts a remote location-status callback into a task result by handing the status and location
 * to the task's completion source.
 */
package location.internal;

import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completes the TCS with the received status and location.
 */
final class LocationStatusCallbackAdapter extends LocationStatusCallbackStub {
  final TaskCompletionSource taskCompletionSource;

  LocationStatusCallbackAdapter(final LocationServiceClient locationServiceClient, TaskCompletionSource taskCompletionSource) {
    super();
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  public final void onLocationStatus(Status status, Location location) {
    // A successful status resolves the task with the given location; any other status fails it
    // with an ApiException built from that status.
    TaskUtil.setResultOrApiException(status, location, taskCompletionSource);
  }
}
