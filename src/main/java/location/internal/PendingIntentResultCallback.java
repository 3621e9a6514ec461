package location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;

/** Completes the given task with a status built from each result code. */
final class PendingIntentResultCallback extends RemoteActivityCallbackStub {
  final y8.k_2 taskCompletionSource;

  PendingIntentResultCallback(y8.k_2 taskCompletionSource) {
    super();
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  public final void onRemoveActivityUpdatesResult(int code, String[] requestTypes) {
    O7.v_2.b(new Status(o8.d_2.b(code)), taskCompletionSource);
  }

  @Override
  public final void onPendingIntentUpdatesResult(int code, PendingIntent intent) {
    O7.v_2.b(new Status(o8.d_2.b(code)), taskCompletionSource);
  }

  @Override
  final public void onAddActivityUpdatesResult(int code, String[] requestTypes) {
    O7.v_2.b(new Status(o8.d_2.b(code)), this.taskCompletionSource);
  }
}
