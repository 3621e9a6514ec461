package location.internal;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;


/**
 * A callback that completes the TCS stored in {@link #taskCompletionSource} with the status of
 * the received result and the stored {@link #value}.
 */
final class ResultHolderCallback extends ResultCallbackBase {

  final TaskCompletionSource taskCompletionSource;
  final Object value;

  ResultHolderCallback(Object value, TaskCompletionSource taskCompletionSource) {
    super();
    this.value = value;
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  final public void onResult(ResultHolder result) {
    // The status decides success or exception; on success the stored value, not anything from
    // result, becomes the task result.
    TaskUtil.setResultOrApiException(result.getStatus(), this.value, this.taskCompletionSource);
  }

  @Override
  public final void cleanUp() {
  }
}
