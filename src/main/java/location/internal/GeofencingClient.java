/*
 * Public geofencing entry point. Each method wraps a RemoteCall executor in a TaskApiCall and
 * submits it as a write through the GoogleApi base. It returns a Task that the executor's callback
 * completes later. It connects with LocationClient's shared api, so it binds to the same
 * LocationServices.API descriptor as the fused location client.
 */
package location.internal;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;

import java.util.List;

public final class GeofencingClient extends GoogleApi<Api.ApiOptions.NoOptions> implements com.google.android.gms.location.GeofencingClient {

  public GeofencingClient(final Context context) {
    super(
      context,
      LocationClient.api,
      Api.ApiOptions.NO_OPTIONS,
      GoogleApi.Settings.DEFAULT_SETTINGS);
  }

  @Override
  public final Task removeGeofences(PendingIntent pendingIntent) {
    return doWrite(
        TaskApiCall
        .builder()
        .run(new RemoveGeofencesIntentExecutor(pendingIntent))
        .setMethodKey(2425)
        .build());
  }

  /**
   * Both remove overloads use method key 2425; only add uses 2424.
   */
  @Override
  public final Task removeGeofences(List geofences) {
    return doWrite(
        TaskApiCall
        .builder()
        .run(new RemoveGeofencesExecutor(geofences))
        .setMethodKey(2425)
        .build());
  }

  @Override
  public final Task addGeofences(final GeofencingRequest request, final PendingIntent pendingIntent) {
    final GeofencingRequest internalRequest;
    // The request that is sent is the one zza returns for this client's attribution tag.
    internalRequest = request.zza(getContextAttributionTag());

    return doWrite(
        TaskApiCall
        .builder()
        .run(new AddGeofencesExecutor(internalRequest, pendingIntent))
        .setMethodKey(2424)
        .build());
  }
}
