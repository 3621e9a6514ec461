/*
 * Bridges the service's settings callback to a task: each onSettingsResult call settles the
 * TaskCompletionSource the caller handed in.
 */
package location.internal;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Completes the settings check with the service's result, or with its failure status. */
final class SettingsResultCallback extends SettingsCallbacksStub {
  final TaskCompletionSource taskCompletionSource;

  SettingsResultCallback(TaskCompletionSource taskCompletionSource) {
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  public void onSettingsResult(LocationSettingsResult result) {
    // Succeeds with a response wrapping the result when the status is successful, otherwise fails
    // with an ApiException built from that status.
    TaskUtil.setResultOrApiException(result.getStatus(), new LocationSettingsResponse(result), taskCompletionSource);
  }
}
