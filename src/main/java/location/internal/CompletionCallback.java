package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.zzr;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A callback that completes the given TCS with the status of the received result, and calls
 * {@code zzf()} on the stored listener when cleaned up.
 */
final class CompletionCallback extends ResultCallbackBase {
  final TaskCompletionSource taskCompletionSource;
  final zzr listener;

  CompletionCallback(TaskCompletionSource taskCompletionSource, final zzr listener) {
    super();
    this.taskCompletionSource = taskCompletionSource;
    this.listener = listener;
  }

  @Override
  final public void onResult(ResultHolder result) {
    TaskUtil.setResultOrApiException(result.getStatus(), taskCompletionSource);
  }

  @Override
  public final void cleanUp() throws RemoteException {
    listener.zzf();
  }
}
