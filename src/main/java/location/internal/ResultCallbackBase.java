/*
 * Receives the two call codes of a location result callback and hands them to onResult or cleanUp,
 * leaving subclasses only those two methods to fill in.
 */
package location.internal;

import android.os.Parcel;
import android.os.RemoteException;

/** Receiving side of IFusedLocationProviderCallback: 1 the call's result, 2 the callback is done with. */
abstract class ResultCallbackBase extends RemoteStub {
  ResultCallbackBase() {
    super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
  }

  public abstract void onResult(ResultHolder result);

  public abstract void cleanUp() throws RemoteException;

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch (code) {
      case 1:
        ResultHolder result = ParcelUtils.readParcelable(data, ResultHolder.CREATOR);
        // Throws if the result left unread bytes, so onResult never runs on a payload with more
        // fields than ResultHolder reads.
        ParcelUtils.finishReading(data);
        onResult(result);
        return true;
      case 2:
        cleanUp();
        return true;
      default:
        // Unknown codes return false, which reports the transaction as not handled.
        return false;
    }
  }
}
