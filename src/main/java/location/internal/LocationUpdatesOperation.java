/*
 * Holds one location-update registration: the client, the current listener holder, an active flag
 * and a LocationUpdatesCall. When run as a RemoteCall, it snapshots the listener key and flag
 * under its lock, clears the holder and passes them to that call. Its unregister method clears the
 * active flag and asks the client to drop the listener. The object's monitor guards the mutable
 * state.
 */
package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;


final class LocationUpdatesOperation implements RemoteCall, ListenerRegistration {
  LocationUpdatesOperation(LocationClient client, ListenerHolder listenerHolder, LocationUpdatesCall operation) {
    this.client = client;
    active = true;
    this.listenerHolder = listenerHolder;
    this.operation = operation;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ListenerHolder.ListenerKey listenerKey;
    boolean active;
    synchronized (this) {
      listenerKey = this.listenerHolder.getListenerKey();
      active = this.active;
      this.listenerHolder.clear();
    }
    // With no listener key there is nothing to act on, so the task finishes with Boolean.FALSE and
    // the service is not called.
    if (listenerKey == null) {
      ((TaskCompletionSource) taskCompletionSource).setResult(Boolean.FALSE);
      return;
    }
    this.operation.execute((LocationServiceClient) locationServiceClient, listenerKey, active, (TaskCompletionSource) taskCompletionSource);
  }

  @Override
  final public synchronized void updateListenerHolder(ListenerHolder listenerHolder) {
    // Swapping holders clears the old one first; passing the current holder again changes nothing.
    if (this.listenerHolder != listenerHolder) {
      this.listenerHolder.clear();
      this.listenerHolder = listenerHolder;
      return;
    } else return;
  }

  final LocationClient client;
  private boolean active;
  private ListenerHolder listenerHolder;
  private final LocationUpdatesCall operation;

  @Override
  final synchronized public ListenerHolder getListenerHolder() {
    return this.listenerHolder;
  }

  @Override
  final public void unregister() {
    ListenerHolder.ListenerKey listenerKey;
    synchronized (this) {
      this.active = false;
      listenerKey = this.listenerHolder.getListenerKey();
    }
    if (listenerKey != null) {
      this.client.doUnregisterEventListener(listenerKey, 2441);
    }
  }
}
