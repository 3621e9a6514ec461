package location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;

/** A registered location listener: its holder, and how to swap or unregister it. */
interface ListenerRegistration {
  ListenerHolder getListenerHolder();

  void updateListenerHolder(ListenerHolder listenerHolder);

  void unregister();
}
