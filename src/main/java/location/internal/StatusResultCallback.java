package location.internal;

import com.google.android.gms.common.api.Status;

/**
 * A callback that completes a TCS with the received status and the stored value.
 */
final class StatusResultCallback extends O7.f_2.a_2 {
  final Object value;
  final y8.k_2 taskCompletionSource;

  StatusResultCallback(LocationServiceClient locationServiceClient, Object value, y8.k_2 taskCompletionSource) {
    super();
    this.value = value;
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  final public void V0(Status status) {
    O7.v_2.a(status, this.value, taskCompletionSource);
  }
}
