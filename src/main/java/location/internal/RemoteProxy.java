package location.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface: writes the interface token and runs each call on the remote
 * binder. The service interfaces of this package declare no RemoteException, so a failed
 * transaction is rethrown unchecked.
 */
public class RemoteProxy implements IInterface {
  private final IBinder remote;
  private final String descriptor;

  protected RemoteProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  protected final Parcel obtainParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /** Runs the call and returns the reply, which the caller recycles. */
  protected final Parcel transactForReply(int code, Parcel data) {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, data, reply, 0);
      reply.readException();
      return reply;
    } catch (RemoteException e) {
      reply.recycle();
      throw new RuntimeException(e);
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
  }

  protected final void transact(int code, Parcel data) {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, data, reply, 0);
      reply.readException();
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    } finally {
      data.recycle();
      reply.recycle();
    }
  }
}
