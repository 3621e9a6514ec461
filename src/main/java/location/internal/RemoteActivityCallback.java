package location.internal;

import android.app.PendingIntent;
import android.os.IInterface;

public interface RemoteActivityCallback extends IInterface {

  void onPendingIntentUpdatesResult(int statusCode, PendingIntent pendingIntent);

  void onAddActivityUpdatesResult(int statusCode, String[] requestIds);

  void onRemoveActivityUpdatesResult(int statusCode, String[] requestIds);
}
