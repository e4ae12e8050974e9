/*
 * Defines a one-method Binder interface that carries a result code and an optional Bundle between
 * processes. asInterface wraps a binder in one of two ways. If the binder is local and implements
 * the interface, it is returned as is. Otherwise a ResultReceiverProxy packs each call into a
 * Parcel and sends it as a one-way transaction. On the receiving side,
 * ResultReceiverStub.onTransact checks the interface token, unpacks the same fields in the same
 * order and calls the abstract onResult. Both sides must use the same descriptor string and the
 * same int flag in front of the Bundle.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onResult(int resultCode, Bundle resultData) throws RemoteException;

    public static abstract class ResultReceiverStub extends Binder implements IResultReceiver {
        private static class ResultReceiverProxy implements IResultReceiver {
            /**
             * A static fallback that is used when transact returns false; when it is null the call
             * is dropped.
             */
            public static IResultReceiver defaultImpl;
            private IBinder remote;

            ResultReceiverProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    _data.writeInt(resultCode);
                    // A leading 1 or 0 tells the receiver whether a Bundle follows, and onTransact
                    // reads this flag before it unparcels anything.
                    if (resultData != null) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way call; fall back to the default implementation if the transaction fails
                    if (!this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY) && ResultReceiverStub.getDefaultImpl() != null) {
                        ResultReceiverStub.getDefaultImpl().onResult(resultCode, resultData);
                    }
                } finally {
                    // The parcel is recycled on every path, including when transact throws. No
                    // reply parcel is used because the call is one-way.
                    _data.recycle();
                }
            }
        }

        public ResultReceiverStub() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A local binder whose interface is not an IResultReceiver is treated like a remote
            // one and gets a proxy.
            if (iin == null || !(iin instanceof IResultReceiver)) {
                return new ResultReceiverProxy(obj);
            }
            return (IResultReceiver) iin;
        }

        public static IResultReceiver getDefaultImpl() {
            return ResultReceiverProxy.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.FIRST_CALL_TRANSACTION) {
                data.enforceInterface("android.support.v4.os.IResultReceiver");
                // Reads the result code first and then the presence flag, in the same order the
                // proxy writes them. A flag of 0 gives a null Bundle.
                onResult(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            } else if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
        }
    }
}
