/*
 * Defines a binder callback that takes a command id and a byte array and returns whether it was
 * handled, in the standard Android AIDL stub and proxy form. Stub is the receiving side:
 * onTransact unpacks transaction 1 and calls onRecv. Proxy is the calling side: it packs the same
 * fields and reads the reply in the same order. The array goes back in the reply, so changes the
 * receiver makes to it reach the caller's array.
 */
package com.dorlavo.gpsonlineloc.location.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBGLocationMessageFilter extends IInterface {
    boolean onRecv(int cmdid, byte[] message) throws RemoteException;

    public abstract static class Stub extends Binder implements IBGLocationMessageFilter {
        /**
         * Both sides write or check this token; enforceInterface throws when a parcel carries a
         * different one.
         */
        private static final String DESCRIPTOR = "com.dorlavo.gpsonlineloc.location.remote.IBGLocationMessageFilter";
        static final int TRANSACTION_onRecv = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBGLocationMessageFilter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // In the same process the local Stub is returned directly, so calls skip
                // parcelling; otherwise a Proxy wraps the binder.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IBGLocationMessageFilter ? (IBGLocationMessageFilter)iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_onRecv:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    boolean _result = this.onRecv(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    // Writes the array after onRecv so the caller's readByteArray can copy changes
                    // back; the caller's array must have the same length.
                    reply.writeByteArray(_arg1);
                    return true;
                // Answers the system's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBGLocationMessageFilter {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean onRecv(int cmdid, byte[] message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmdid);
                    _data.writeByteArray(message);
                    this.mRemote.transact(TRANSACTION_onRecv, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote, before the result is read.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                    _reply.readByteArray(message);
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
