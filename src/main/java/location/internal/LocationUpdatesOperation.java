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
  final public void accept(Object value, Object value2) throws RemoteException {
    LocationServiceClient client;
    TaskCompletionSource taskCompletionSource;
    client = (LocationServiceClient) value;
    taskCompletionSource = (TaskCompletionSource) value2;
    ListenerHolder.ListenerKey listener;
    boolean active;
    synchronized (this) {
      listener = this.listenerHolder.getListenerKey();
      active = this.active;
      this.listenerHolder.clear();
    }
    if (listener == null) {
      taskCompletionSource.setResult(Boolean.FALSE);
      return;
    }
    this.operation.execute(client, listener, active, taskCompletionSource);
  }

  @Override
  final public synchronized void updateListenerHolder(ListenerHolder value) {
    final ListenerHolder listenerHolder = this.listenerHolder;
    if (listenerHolder != value) {
      listenerHolder.clear();
      this.listenerHolder = value;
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
