/*
 * Binder interface between the app and the background location service: register a message filter,
 * unregister it, and pass the locating schedule as imei, week byte, begin and end time strings and
 * seconds. Stub runs in the service. It checks each parcel's interface token, reads the arguments
 * and calls the implementation. Proxy runs in the caller, writes the same arguments in the same
 * order and blocks on transact. asInterface returns the local object when caller and service share
 * a process, and a Proxy otherwise.
 */
package com.dorlavo.gpsonlineloc.location.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBGLocationService extends IInterface {
    void registerLocMessageFilter(IBGLocationMessageFilter filter) throws RemoteException;

    void unregisterLocMessageFilter() throws RemoteException;

    void setLocationTimeInfo(String imei, byte week, String beginTime, String endTime, int seconds) throws RemoteException;

    /**
     * Binder stub for the location service; transaction codes and parcel order must match Proxy
     * exactly.
     */
    public abstract static class Stub extends Binder implements IBGLocationService {
        private static final String DESCRIPTOR = "com.dorlavo.gpsonlineloc.location.remote.IBGLocationService";
        /**
         * These codes select the branch in onTransact, so Stub and Proxy must agree on each value.
         */
        static final int TRANSACTION_registerLocMessageFilter = 1;
        static final int TRANSACTION_unregisterLocMessageFilter = 2;
        static final int TRANSACTION_setLocationTimeInfo = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets asInterface hand it back directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBGLocationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder in the same process returns the service object itself.
                return iin != null && iin instanceof IBGLocationService ? (IBGLocationService)iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_registerLocMessageFilter:
                    data.enforceInterface(DESCRIPTOR);
                    // The filter arrives as a binder and is wrapped back into an interface; a null
                    // binder yields a null filter.
                    IBGLocationMessageFilter _arg0 = IBGLocationMessageFilter.Stub.asInterface(data.readStrongBinder());
                    this.registerLocMessageFilter(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterLocMessageFilter:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterLocMessageFilter();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLocationTimeInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy's setLocationTimeInfo writes them:
                    // string, byte, string, string, int. Reading them in any other order would
                    // mis-parse every later field.
                    String _imei = data.readString();
                    byte _week = data.readByte();
                    String _beginTime = data.readString();
                    String _endTime = data.readString();
                    int _seconds = data.readInt();
                    this.setLocationTimeInfo(_imei, _week, _beginTime, _endTime, _seconds);
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBGLocationService {
            /**
             * The service's binder; each call from this proxy is sent through it.
             */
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

            public void registerLocMessageFilter(IBGLocationMessageFilter filter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(filter != null ? filter.asBinder() : null);
                    // Flags 0 make the transaction synchronous, so the caller waits until the
                    // service method returns.
                    this.mRemote.transact(TRANSACTION_registerLocMessageFilter, _data, _reply, 0);
                    // readException rethrows an exception the service side reported; otherwise the
                    // reply holds nothing more, since these methods return void.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterLocMessageFilter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_unregisterLocMessageFilter, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setLocationTimeInfo(String imei, byte week, String beginTime, String endTime, int seconds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(imei);
                    _data.writeByte(week);
                    _data.writeString(beginTime);
                    _data.writeString(endTime);
                    _data.writeInt(seconds);
                    this.mRemote.transact(TRANSACTION_setLocationTimeInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
