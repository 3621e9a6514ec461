package location.internal;

import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;

/** The callback for a location registration. */
public interface LocationStatusCallback extends IInterface {
  /** Receives the status and location regarding the requested registration. */
  void onLocationStatus(Status status, Location location);
}
