package location.internal;

import android.app.PendingIntent;

public final class RemoveGeofencesIntentExecutor implements O7.q_2 {
  public final PendingIntent intent;

  public RemoveGeofencesIntentExecutor(PendingIntent intent) {
    this.intent = intent;
  }

  @Override
  final public void a(Object locationServiceClient, Object taskCompletionSource) {
    final PendingIntent intent;
    intent = this.intent;
    ((LocationServiceClient) locationServiceClient).removeGeofencesByIntent(intent, (y8.k_2) taskCompletionSource);
  }
}
