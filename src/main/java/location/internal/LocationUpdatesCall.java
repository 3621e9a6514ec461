package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

/** What {@link LocationUpdatesOperation} runs on the service for its listener key. */
interface LocationUpdatesCall {
  void execute(
      LocationServiceClient client,
      ListenerHolder.ListenerKey listenerKey,
      boolean active,
      TaskCompletionSource taskCompletionSource) throws RemoteException;
}
