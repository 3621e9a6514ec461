/*
 * Geofencer callback stub that turns a service result into task completion. The raw code is mapped
 * through GeofenceStatusCodes.zza into a Status, and TaskUtil either sets the task result or fails
 * the task with an ApiException.
 */
package location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Completes the given task with a status built from each result code. */
final class PendingIntentResultCallback extends GeofencerCallbacksStub {
  final TaskCompletionSource taskCompletionSource;

  PendingIntentResultCallback(TaskCompletionSource taskCompletionSource) {
    super();
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  public final void onRemoveGeofencesByRequestIdsResult(int code, String[] requestIds) {
    TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(code)), taskCompletionSource);
  }

  @Override
  public final void onRemoveGeofencesByPendingIntentResult(int code, PendingIntent intent) {
    TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(code)), taskCompletionSource);
  }

  @Override
  final public void onAddGeofencesResult(int code, String[] requestIds) {
    TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(code)), this.taskCompletionSource);
  }
}
