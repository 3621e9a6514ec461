package location.internal;

final class LocationUpdatesOperation implements O7.q_2, ListenerRegistration {
  LocationUpdatesOperation(LocationClient value, O7.j_2 value2, LocationUpdatesCall operation) {
    client = value;
    active = true;
    listenerHolder = value2;
    this.operation = operation;
  }

  @Override
  final public void a(Object value, Object value2) {
    LocationServiceClient client;
    y8.k_2 taskCompletionSource;
    client = (LocationServiceClient) value;
    taskCompletionSource = (y8.k_2) value2;
    O7.j_2.a_2 listener;
    boolean active;
    synchronized (this) {
      listener = this.listenerHolder.b();
      active = this.active;
      this.listenerHolder.a();
    }
    if (listener == null) {
      taskCompletionSource.c(Boolean.FALSE);
      return;
    }
    this.operation.execute(client, listener, active, taskCompletionSource);
  }

  @Override
  final public synchronized void updateListenerHolder(O7.j_2 value) {
    final O7.j_2 listenerHolder = this.listenerHolder;
    if (listenerHolder != value) {
      listenerHolder.a();
      this.listenerHolder = value;
      return;
    } else return;
  }

  final LocationClient client;
  private boolean active;
  private O7.j_2 listenerHolder;
  private final LocationUpdatesCall operation;

  @Override
  final synchronized public O7.j_2 getListenerHolder() {
    return this.listenerHolder;
  }

  @Override
  final public void unregister() {
    O7.j_2.a_2 listener;
    synchronized (this) {
      this.active = false;
      listener = this.listenerHolder.b();
    }
    if (listener != null) {
      this.client.u(listener, 2441);
    }
  }
}
