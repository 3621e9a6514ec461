/*
 * Abstract base declaring SettingsApi while leaving all of its methods to subclasses.
 */
package location.internal;

import com.google.android.gms.location.SettingsApi;

public abstract class SettingsRequestStub implements SettingsApi {
}
