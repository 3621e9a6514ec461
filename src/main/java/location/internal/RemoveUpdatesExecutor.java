package location.internal;

import android.app.PendingIntent;

import o8.h_2;

public final class RemoveUpdatesExecutor implements O7.q_2 {
  public final h_2 request;
  public final PendingIntent intent;

  public RemoveUpdatesExecutor(h_2 value, PendingIntent intent) {
    this.request = value;
    this.intent = intent;
  }

  @Override
  final public void a(Object locationServiceClient, Object taskCompletionSource) {
    h_2 value;
    PendingIntent pendingIntent;
    value = this.request;
    pendingIntent = this.intent;
    ((LocationServiceClient) locationServiceClient).requestIntentUpdates(value, pendingIntent, (y8.k_2) taskCompletionSource);
  }
}
