package location.internal;

import android.os.IInterface;

public interface SettingsCallbacks extends IInterface {

  void onSettingsResult(o8.n_2 result);
}
