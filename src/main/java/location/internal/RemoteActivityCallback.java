package location.internal;

import android.app.PendingIntent;
import android.os.IInterface;

public interface RemoteActivityCallback extends IInterface {

  void onPendingIntentUpdatesResult(int i, PendingIntent pendingIntent);

  void onAddActivityUpdatesResult(int i, String[] strings);

  void onRemoveActivityUpdatesResult(int i, String[] strings);
}
