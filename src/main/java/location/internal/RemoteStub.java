/*
 * Base for local binder objects. It registers itself under its descriptor, lets Binder answer
 * system transaction codes, and routes call codes to dispatchTransaction, which subclasses
 * override.
 */
package location.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Local side of a binder interface: checks the interface token and hands each call to {@link #dispatchTransaction}. */
public class RemoteStub extends Binder implements IInterface {
  protected RemoteStub(String descriptor) {
    // Attaching the interface lets queryLocalInterface return this object to callers in the same
    // process.
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return false;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Codes above LAST_CALL_TRANSACTION are Binder's system codes; those Binder does not handle
    // still reach dispatchTransaction, without a token check.
    if (code > LAST_CALL_TRANSACTION) {
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    return dispatchTransaction(code, data, reply, flags);
  }
}
