/*
 * Binder-facing callback interface through which the geofencing service reports a status code for
 * add and remove requests.
 */
package location.internal;

import android.app.PendingIntent;
import android.os.IInterface;

public interface GeofencerCallbacks extends IInterface {

  void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);

  void onAddGeofencesResult(int statusCode, String[] requestIds);

  void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] requestIds);
}
