/*
 * Turns location service reports into calls on the app's LocationCallback. Each report is wrapped
 * in a ListenerHolder notifier, so it is delivered through the registration's holder and not on
 * the binder thread. LocationServiceClient creates one transport per update request and clears it
 * when the updates are removed.
 */
package location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.zzq;

/**
 * The ILocationCallback binder the location service reports to: hands each report to the
 * LocationCallback held by the registration.
 */
final class LocationCallbackTransport extends zzq {
  /**
   * The holder is fetched from the registration on every report, so a holder swapped in through
   * updateListenerHolder applies to later reports.
   */
  private final ListenerRegistration registration;

  LocationCallbackTransport(ListenerRegistration registration) {
    this.registration = registration;
  }

  void clear() {
    // Clearing the holder drops its listener, so reports still in flight no longer reach the
    // callback.
    registration.getListenerHolder().clear();
  }

  @Override
  public void zzd(final LocationAvailability availability) {
    registration.getListenerHolder().notifyListener(new ListenerHolder.Notifier<LocationCallback>() {
      @Override
      public void notifyListener(LocationCallback callback) {
        callback.onLocationAvailability(availability);
      }

      // Left empty: a report whose listener is already cleared is dropped without notice.
      @Override
      public void onNotifyListenerFailed() {
      }
    });
  }

  @Override
  public void zze(final LocationResult result) {
    registration.getListenerHolder().notifyListener(new ListenerHolder.Notifier<LocationCallback>() {
      @Override
      public void notifyListener(LocationCallback callback) {
        callback.onLocationResult(result);
      }

      @Override
      public void onNotifyListenerFailed() {
      }
    });
  }

  /** The service dropped the request: the registration is unregistered on the listener's thread. */
  @Override
  public void zzf() {
    registration.getListenerHolder().notifyListener(new ListenerHolder.Notifier<LocationCallback>() {
      @Override
      public void notifyListener(LocationCallback callback) {
        registration.unregister();
      }

      @Override
      public void onNotifyListenerFailed() {
      }
    });
  }
}
