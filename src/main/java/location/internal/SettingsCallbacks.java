/*
 * Binder interface through which a location-settings check result is delivered back from a remote
 * service.
 */
package location.internal;

import android.os.IInterface;

import com.google.android.gms.location.LocationSettingsResult;

public interface SettingsCallbacks extends IInterface {

  void onSettingsResult(LocationSettingsResult result);
}
