package location.internal;

import P7.c_2;

public final class CheckSettingsExecutor implements O7.q_2 {
  public final o8.l_2 settingsRequest;

  public CheckSettingsExecutor(o8.l_2 value) {
    this.settingsRequest = value;
  }

  @Override
  final public void a(Object locationServiceClient, Object taskCompletionSource) {
    o8.l_2 settingsRequest;
    c_2 client;
    y8.k_2 taskCompletionSource2;
    settingsRequest = this.settingsRequest;
    client = (LocationServiceClient) locationServiceClient;
    taskCompletionSource2 = (y8.k_2) taskCompletionSource;
    P7.r_2.b(
        settingsRequest != null,
        "locationSettingsRequest can't be null");
    ((LocationManagerService) client.I()).checkLocationSettings(settingsRequest, new SettingsResultCallback(taskCompletionSource2), null);
  }
}
