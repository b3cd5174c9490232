/*
 * Carries one network task across a Binder so that the process holding the task object can be
 * driven from another process. The caller can read the task's properties, ask it to turn its
 * request into bytes, give it received bytes to parse into a response, and report its end with an
 * error type and code. Stub runs beside the task object: it decodes each transaction code, calls
 * the matching method and writes the result into the reply. Proxy runs on the calling side: it
 * writes the interface token and arguments, makes a blocking transact, then reads any remote
 * exception before the result.
 */
package com.dorlavo.gpsonlineloc.mars.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarsTaskWrapper extends IInterface {
    Bundle getProperties() throws RemoteException;

    /**
     * The two ints travel in this order, errType first, as Proxy writes them and Stub reads them.
     */
    void onTaskEnd(int errType, int errCode) throws RemoteException;

    byte[] req2buf() throws RemoteException;

    int buf2resp(byte[] buf) throws RemoteException;

    /**
     * Binder stub of one task; the transaction codes and the parcel order must match Proxy
     * exactly.
     */
    public abstract static class Stub extends Binder implements IMarsTaskWrapper {
        /**
         * Proxy writes this string as the interface token and enforceInterface compares it, so a
         * caller built with a different string is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.dorlavo.gpsonlineloc.mars.remote.IMarsTaskWrapper";
        /**
         * Each code must map to the same method in onTransact and in Proxy; a new method needs a
         * new code in both places.
         */
        static final int TRANSACTION_getProperties = 1;
        static final int TRANSACTION_onTaskEnd = 2;
        static final int TRANSACTION_req2buf = 3;
        static final int TRANSACTION_buf2resp = 4;

        public Stub() {
            // Registers this stub so that queryLocalInterface in asInterface finds it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMarsTaskWrapper asInterface(IBinder obj) {
            if (obj == null) {
                // A null binder gives a null interface rather than a Proxy around nothing.
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // In the same process the wrapper itself is returned and no call is parceled.
                return iin != null && iin instanceof IMarsTaskWrapper ? (IMarsTaskWrapper)iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_getProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = this.getProperties();
                    // The no-exception marker goes before the result because Proxy calls
                    // readException before reading anything else.
                    reply.writeNoException();
                    if (_result != null) {
                        // The 1 or 0 flag tells Proxy whether a Bundle follows, so a null result
                        // survives the trip.
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onTaskEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.onTaskEnd(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_req2buf: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = this.req2buf();
                    reply.writeNoException();
                    // A null array is written as length -1, and createByteArray on the Proxy side
                    // turns it back into null.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_buf2resp: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    int _result = this.buf2resp(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // The descriptor query is answered without enforceInterface, since the caller may
                // not know the token yet.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMarsTaskWrapper {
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

            public Bundle getProperties() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: it blocks until the remote onTransact has
                    // filled the reply.
                    this.mRemote.transact(TRANSACTION_getProperties, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply, so the
                    // result is only read after a normal return.
                    _reply.readException();
                    _result = (0 != _reply.readInt()) ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    // Both parcels are recycled even when transact or readException throws, so the
                    // result is taken out inside the try.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void onTaskEnd(int errType, int errCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errType);
                    _data.writeInt(errCode);
                    this.mRemote.transact(TRANSACTION_onTaskEnd, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public byte[] req2buf() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_req2buf, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int buf2resp(byte[] buf) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(buf);
                    this.mRemote.transact(TRANSACTION_buf2resp, _data, _reply, 0);
                    _reply.readException();
                    // The int that buf2resp returned on the remote side is passed back unchanged.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
