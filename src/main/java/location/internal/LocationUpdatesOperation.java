package location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;


final class LocationUpdatesOperation implements RemoteCall, ListenerRegistration {
  LocationUpdatesOperation(LocationClient value, ListenerHolder value2, LocationUpdatesCall operation) {
    client = value;
    active = true;
    listenerHolder = value2;
    this.operation = operation;
  }

  @Override
  final public void accept(Object locationServiceClient, Object taskCompletionSource) throws RemoteException {
    ListenerHolder.ListenerKey listener;
    boolean active;
    synchronized (this) {
      listener = this.listenerHolder.getListenerKey();
      active = this.active;
      this.listenerHolder.clear();
    }
    if (listener == null) {
      ((TaskCompletionSource) taskCompletionSource).setResult(Boolean.FALSE);
      return;
    }
    this.operation.execute((LocationServiceClient) locationServiceClient, listener, active, (TaskCompletionSource) taskCompletionSource);
  }

  @Override
  final public synchronized void updateListenerHolder(ListenerHolder listenerHolder) {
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
    ListenerHolder.ListenerKey listener;
    synchronized (this) {
      this.active = false;
      listener = this.listenerHolder.getListenerKey();
    }
    if (listener != null) {
      this.client.doUnregisterEventListener(listener, 2441);
    }
  }
}
