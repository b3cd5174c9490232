/*
 * Binder interface for the callbacks into a push message filter. onRecv hands over a command id, a
 * task id and a byte buffer, and onTaskEnd hands over a task wrapper binder; each returns a
 * boolean. Stub decodes incoming transactions and calls the implementation. Proxy, chosen by
 * asInterface when the binder is not local, encodes the same calls and blocks until the reply
 * arrives.
 */
package com.dorlavo.gpsonlineloc.mars.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarsPushMessageFilter extends IInterface {
    boolean onRecv(int cmdId, int taskID, byte[] buffer) throws RemoteException;

    boolean onTaskEnd(IMarsTaskWrapper wrapper) throws RemoteException;

    /**
     * Binder stub for the filter the service calls back into; the transaction codes and the
     * parcel order must match Proxy exactly.
     */
    public abstract static class Stub extends Binder implements IMarsPushMessageFilter {
        private static final String DESCRIPTOR = "com.dorlavo.gpsonlineloc.mars.remote.IMarsPushMessageFilter";
        /**
         * These codes are all onTransact has to tell which method a parcel is for, so Stub and
         * Proxy must use the same values.
         */
        static final int TRANSACTION_onRecv = 1;
        static final int TRANSACTION_onTaskEnd = 2;

        public Stub() {
            // Attaching the interface lets queryLocalInterface return this object, so callers in
            // the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMarsPushMessageFilter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IMarsPushMessageFilter ? (IMarsPushMessageFilter)iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_onRecv: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // createByteArray reads the length-prefixed array that writeByteArray wrote,
                    // and gives null when a null array was sent.
                    byte[] _arg2 = data.createByteArray();
                    boolean _result = this.onRecv(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, after the
                    // no-exception header.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onTaskEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null wrapper, which onTaskEnd then receives.
                    IMarsTaskWrapper _arg0 = IMarsTaskWrapper.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.onTaskEnd(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMarsPushMessageFilter {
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

            public boolean onRecv(int cmdId, int taskID, byte[] buffer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmdId);
                    _data.writeInt(taskID);
                    _data.writeByteArray(buffer);
                    // Flags 0 make the call synchronous; readException rethrows an exception the
                    // filter side reported before the result is read.
                    this.mRemote.transact(TRANSACTION_onRecv, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true.
                    _result = 0 != _reply.readInt();
                } finally {
                    // Both parcels go back to the pool whether the call succeeded or threw;
                    // _result is assigned only on success, and a throw skips the return.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean onTaskEnd(IMarsTaskWrapper wrapper) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_onTaskEnd, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
