package location.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;

public final class LocationClient extends N7.f_2 implements o8.b_2 {
  public static final N7.a_2 api;
  static final N7.a_2.g_2 clientKey;

  static {
    clientKey = new N7.a_2.g_2();
    api =
        new N7.a_2(
            "LocationServices.API",
            new ClientFactory(),
            clientKey);
  }

  public LocationClient(Context context) {
    super(
      context,
      api,
      N7.a_2.d_2.m,
      N7.f_2.a_2.c);
  }

  private final Task requestLocationUpdatesInternal(LocationRequest locationRequest, O7.j_2 listenerHolder) {
    LocationUpdatesOperation operation;
    LocationUpdatesRequestCall operation2;
    operation = new LocationUpdatesOperation(this, listenerHolder, LocationServiceClient::addLocationListener);
    operation2 = new LocationUpdatesRequestCall(operation, locationRequest);
    return t(
        O7.p_2
        .a()
        .b(operation2)
        .d(operation)
        .e(listenerHolder)
        .c(2436)
        .a());
  }

  @Override
  public final Task k(LocationRequest locationRequest, o8.j_2 locationListener, Looper looper) {
    if (looper == null) {
      looper = Looper.myLooper();
      P7.r_2.n(looper, "invalid null looper");
    }
    return requestLocationUpdatesInternal(
        locationRequest,
        O7.k_2.a(
            locationListener,
            looper,
            o8.j_2.class.getSimpleName()));
  }

  @Override
  public final Task l() {
    return s(
        O7.u_2
        .a()
        .b(LocationFeatures.INSTANCE)
        .e(2414)
        .a());
  }

  @Override
  public final Task n(o8.j_2 locationListener) {
    return u(
        O7.k_2.b(
            locationListener,
            o8.j_2.class.getSimpleName()),
        2418).j(Runnable::run, TaskConverters.INSTANCE);
  }
}
