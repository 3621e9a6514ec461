/*
 * Supplies the Play services API builder hook that creates a LocationServiceClient whenever the
 * API needs a new connection.
 */
package location.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/** Builds the LocationServiceClient that {@link LocationClient#api} connects with. */
final class ClientFactory extends Api.AbstractClientBuilder<LocationServiceClient, Api.ApiOptions.NoOptions> {
  @Override
  public LocationServiceClient buildClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      Api.ApiOptions.NoOptions options,
      ConnectionCallbacks connectionCallbacks,
      OnConnectionFailedListener connectionFailedListener) {
    // The NoOptions argument is dropped; the context, looper, settings and both connection
    // listeners pass straight to the client.
    return new LocationServiceClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
  }
}
