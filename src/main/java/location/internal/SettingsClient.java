/*
 * Client for checking whether the device's location settings satisfy a request, built on GoogleApi
 * with the shared location Api and no options. A check is queued as a read call whose executor
 * runs against the connected service and completes the returned Task.
 */
package location.internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.Task;

public final class SettingsClient extends GoogleApi<Api.ApiOptions.NoOptions> implements com.google.android.gms.location.SettingsClient {

  /**
   * Binding to an Activity lets GoogleApi tie the call to that activity; the Context form below
   * serves callers without one.
   */
  public SettingsClient(final Activity activity) {
    super(
      activity,
      LocationClient.api,
      Api.ApiOptions.NO_OPTIONS,
      GoogleApi.Settings.DEFAULT_SETTINGS);
  }

  @Override
  public final Task checkLocationSettings(LocationSettingsRequest locationSettingsRequest) {
    // doRead queues the call on the connected client and hands back its Task at once, so the
    // outcome arrives only through that Task.
    return doRead(
        TaskApiCall
        .builder()
        .run(new CheckSettingsExecutor(locationSettingsRequest))
        .setMethodKey(2426)
        .build());
  }

  public SettingsClient(final Context context) {
    super(
      context,
      LocationClient.api,
      Api.ApiOptions.NO_OPTIONS,
      GoogleApi.Settings.DEFAULT_SETTINGS);
  }
}
