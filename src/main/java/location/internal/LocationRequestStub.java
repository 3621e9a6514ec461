/*
 * Abstract base declaring GeofencingApi while leaving all of its methods to subclasses.
 */
package location.internal;

import com.google.android.gms.location.GeofencingApi;

public abstract class LocationRequestStub implements GeofencingApi {
}
