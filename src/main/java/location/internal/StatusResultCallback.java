/*
 * Turns a bare status callback from the service into a task result, supplying a value fixed when
 * the callback was built as the task's success result.
 */
package location.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A callback that completes a TCS with the received status and the stored value.
 */
final class StatusResultCallback extends IStatusCallback.Stub {
  /**
   * Returned on success whatever the status holds, since the status callback itself carries no
   * payload.
   */
  final Object value;
  final TaskCompletionSource taskCompletionSource;

  StatusResultCallback(LocationServiceClient locationServiceClient, Object value, TaskCompletionSource taskCompletionSource) {
    super();
    this.value = value;
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  final public void onResult(Status status) {
    // A successful status resolves the task with the stored value; any other status fails it with
    // an ApiException built from that status.
    TaskUtil.setResultOrApiException(status, this.value, taskCompletionSource);
  }
}
