package location.internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class SettingsClient extends N7.f_2 implements o8.q_2 {

  public SettingsClient(final Activity activity) {
    super(
      activity,
      LocationClient.api,
      N7.a_2.d_2.m,
      N7.f_2.a_2.c);
  }

  @Override
  public final Task e(o8.l_2 locationSettingsRequest) {
    return s(
        O7.u_2
        .a()
        .b(new CheckSettingsExecutor(locationSettingsRequest))
        .e(2426)
        .a());
  }

  public SettingsClient(final Context context) {
    super(
      context,
      LocationClient.api,
      N7.a_2.d_2.m,
      N7.f_2.a_2.c);
  }
}
