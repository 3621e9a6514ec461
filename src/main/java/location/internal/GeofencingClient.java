package location.internal;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.List;

import o8.h_2;

public final class GeofencingClient extends N7.f_2 implements o8.f_2 {

  public GeofencingClient(final Context context) {
    super(
      context,
      LocationClient.api,
      N7.a_2.d_2.m,
      N7.f_2.a_2.c);
  }

  @Override
  public final Task a(PendingIntent pendingIntent) {
    return w(
        O7.u_2
        .a()
        .b(new RemoveGeofencesIntentExecutor(pendingIntent))
        .e(2425)
        .a());
  }

  @Override
  public final Task c(List geofences) {
    return w(
        O7.u_2
        .a()
        .b(new RemoveGeofencesExecutor(geofences))
        .e(2425)
        .a());
  }

  @Override
  public final Task h(final h_2 request, final PendingIntent pendingIntent) {
    final h_2 internalRequest;
    internalRequest = request.U(B());

    return w(
        O7.u_2
        .a()
        .b(new RemoveUpdatesExecutor(internalRequest, pendingIntent))
        .e(2424)
        .a());
  }
}
