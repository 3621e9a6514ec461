package location.internal;

import java.util.List;

public final class RemoveGeofencesExecutor implements O7.q_2 {
  public final List geofences;

  public RemoveGeofencesExecutor(List geofences) {
    this.geofences = geofences;
  }

  @Override
  final public void a(Object locationServiceClient, Object taskCompletionSource) {
    List geofences;
    geofences = this.geofences;
    ((LocationServiceClient) locationServiceClient).removeGeofences(geofences, (y8.k_2) taskCompletionSource);
  }
}
