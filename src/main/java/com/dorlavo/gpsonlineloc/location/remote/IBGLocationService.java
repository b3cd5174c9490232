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
        static final int TRANSACTION_registerLocMessageFilter = 1;
        static final int TRANSACTION_unregisterLocMessageFilter = 2;
        static final int TRANSACTION_setLocationTimeInfo = 3;

        public Stub() {
            this.attachInterface(this, "com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
        }

        public static IBGLocationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                // A binder in the same process returns the service object itself.
                return (IBGLocationService)(iin != null && iin instanceof IBGLocationService ? (IBGLocationService)iin : new Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    data.enforceInterface("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    IBGLocationMessageFilter _arg0 = IBGLocationMessageFilter.Stub.asInterface(data.readStrongBinder());
                    this.registerLocMessageFilter(_arg0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    this.unregisterLocMessageFilter();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    String _imei = data.readString();
                    byte _week = data.readByte();
                    String _beginTime = data.readString();
                    String _endTime = data.readString();
                    int _seconds = data.readInt();
                    this.setLocationTimeInfo(_imei, _week, _beginTime, _endTime, _seconds);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION
                case 1598968902:
                    reply.writeString("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBGLocationService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.dorlavo.gpsonlineloc.location.remote.IBGLocationService";
            }

            public void registerLocMessageFilter(IBGLocationMessageFilter filter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    _data.writeStrongBinder(filter != null ? filter.asBinder() : null);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterLocMessageFilter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    this.mRemote.transact(2, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.dorlavo.gpsonlineloc.location.remote.IBGLocationService");
                    _data.writeString(imei);
                    _data.writeByte(week);
                    _data.writeString(beginTime);
                    _data.writeString(endTime);
                    _data.writeInt(seconds);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
