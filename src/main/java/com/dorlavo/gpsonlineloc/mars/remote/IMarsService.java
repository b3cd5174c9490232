/*
 * Binder interface of the Mars service, with nine calls. send takes a task wrapper and an optional
 * Bundle and returns an int. The others are cancel by task id, register or unregister a push
 * message filter, setForeground, makesureLongLinkConnected, setAccountInfo, setUdid and
 * setLocalNotifySetting. Stub checks the interface token of each transaction, then writes a
 * no-exception header and any result to the reply. Proxy funnels every call through call, which
 * writes the token, lets a ParcelFiller add the arguments, transacts synchronously and returns the
 * reply parcel to the method that reads it.
 */
package com.dorlavo.gpsonlineloc.mars.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarsService extends IInterface {
    int send(IMarsTaskWrapper taskWrapper, Bundle taskProperties) throws RemoteException;

    void cancel(int taskID) throws RemoteException;

    void registerPushMessageFilter(IMarsPushMessageFilter filter) throws RemoteException;

    void unregisterPushMessageFilter() throws RemoteException;

    void setForeground(int isForeground) throws RemoteException;

    void makesureLongLinkConnected() throws RemoteException;

    void setAccountInfo(long uin, String userName) throws RemoteException;

    void setUdid(String udid) throws RemoteException;

    void setLocalNotifySetting(boolean sound, boolean vibration) throws RemoteException;

    /**
     * Binder stub of the Mars service; the transaction codes and the parcel order must match Proxy
     * exactly.
     */
    public abstract static class Stub extends Binder implements IMarsService {
        private static final String DESCRIPTOR = "com.dorlavo.gpsonlineloc.mars.remote.IMarsService";
        /**
         * Codes 1 to 9 pick the branch in onTransact; Proxy sends the same constants, so a value
         * must change on both sides together.
         */
        static final int TRANSACTION_send = 1;
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_registerPushMessageFilter = 3;
        static final int TRANSACTION_unregisterPushMessageFilter = 4;
        static final int TRANSACTION_setForeground = 5;
        static final int TRANSACTION_makesureLongLinkConnected = 6;
        static final int TRANSACTION_setAccountInfo = 7;
        static final int TRANSACTION_setUdid = 8;
        static final int TRANSACTION_setLocalNotifySetting = 9;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface can find it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMarsService asInterface(IBinder obj) {
            if (obj == null) {
                // A null binder yields a null service rather than a proxy.
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder in the same process returns the service stub itself.
                return iin != null && iin instanceof IMarsService ? (IMarsService)iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_send: {
                    data.enforceInterface(DESCRIPTOR);
                    IMarsTaskWrapper _arg0 = IMarsTaskWrapper.Stub.asInterface(data.readStrongBinder());
                    // A leading int says whether a Bundle follows: 0 yields a null Bundle and
                    // anything else parses one, matching the 1 or 0 that Proxy's send writes.
                    Bundle _arg1 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _result = this.send(_arg0, _arg1);
                    reply.writeNoException();
                    // The int result follows the no-exception header, where Proxy's send reads it.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    this.cancel(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerPushMessageFilter:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder becomes a null filter passed to registerPushMessageFilter.
                    this.registerPushMessageFilter(IMarsPushMessageFilter.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterPushMessageFilter:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterPushMessageFilter();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setForeground:
                    data.enforceInterface(DESCRIPTOR);
                    this.setForeground(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_makesureLongLinkConnected:
                    data.enforceInterface(DESCRIPTOR);
                    this.makesureLongLinkConnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAccountInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // The long is read before the string, in the order Proxy's setAccountInfo
                    // writes them.
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    this.setAccountInfo(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUdid:
                    data.enforceInterface(DESCRIPTOR);
                    this.setUdid(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLocalNotifySetting: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each boolean was sent as an int; any nonzero value reads as true.
                    boolean _arg0 = 0 != data.readInt();
                    boolean _arg1 = 0 != data.readInt();
                    this.setLocalNotifySetting(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMarsService {
            /**
             * Remote binder that every call from this proxy goes through.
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

            /**
             * Writes the interface token, lets fill add the arguments, makes the blocking call and
             * hands back the reply, which the caller recycles.
             */
            private Parcel call(int code, ParcelFiller fill) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    fill.fill(_data);
                    // Flags 0 make the transact synchronous; readException then rethrows anything
                    // the service side reported.
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, success or failure.
                    _data.recycle();
                }
                return _reply;
            }

            private void callVoid(int code, ParcelFiller fill) throws RemoteException {
                // Void calls have no result to read, so the reply is recycled at once.
                call(code, fill).recycle();
            }

            public int send(final IMarsTaskWrapper taskWrapper, final Bundle taskProperties) throws RemoteException {
                Parcel _reply = call(TRANSACTION_send, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        // The wrapper travels as a binder; null writes a null binder, which Stub
                        // turns back into a null wrapper.
                        _data.writeStrongBinder(taskWrapper != null ? taskWrapper.asBinder() : null);
                        if (taskProperties != null) {
                            _data.writeInt(1);
                            taskProperties.writeToParcel(_data, 0);
                        } else {
                            _data.writeInt(0);
                        }
                    }
                });
                // The result is the only value after the exception header; the reply is recycled
                // after reading because call handed ownership of it here.
                int _result = _reply.readInt();
                _reply.recycle();
                return _result;
            }

            /**
             * The anonymous fillers capture the method parameters, which is why each one is
             * declared final.
             */
            public void cancel(final int taskID) throws RemoteException {
                callVoid(TRANSACTION_cancel, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        _data.writeInt(taskID);
                    }
                });
            }

            public void registerPushMessageFilter(final IMarsPushMessageFilter filter) throws RemoteException {
                callVoid(TRANSACTION_registerPushMessageFilter, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        _data.writeStrongBinder(filter != null ? filter.asBinder() : null);
                    }
                });
            }

            public void unregisterPushMessageFilter() throws RemoteException {
                callVoid(TRANSACTION_unregisterPushMessageFilter, ParcelFiller.NONE);
            }

            public void setForeground(final int isForeground) throws RemoteException {
                callVoid(TRANSACTION_setForeground, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        _data.writeInt(isForeground);
                    }
                });
            }

            public void makesureLongLinkConnected() throws RemoteException {
                callVoid(TRANSACTION_makesureLongLinkConnected, ParcelFiller.NONE);
            }

            public void setAccountInfo(final long uin, final String userName) throws RemoteException {
                callVoid(TRANSACTION_setAccountInfo, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        // Writing the long before the string must match the readLong then
                        // readString order in Stub.
                        _data.writeLong(uin);
                        _data.writeString(userName);
                    }
                });
            }

            public void setUdid(final String udid) throws RemoteException {
                callVoid(TRANSACTION_setUdid, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        _data.writeString(udid);
                    }
                });
            }

            public void setLocalNotifySetting(final boolean sound, final boolean vibration) throws RemoteException {
                callVoid(TRANSACTION_setLocalNotifySetting, new ParcelFiller() {
                    public void fill(Parcel _data) {
                        // The booleans go as two ints of 1 or 0, sound first and vibration second.
                        _data.writeInt(sound ? 1 : 0);
                        _data.writeInt(vibration ? 1 : 0);
                    }
                });
            }
        }

        /**
         * Callback that writes one call's arguments after the interface token; call invokes it
         * once per transaction.
         */
        private interface ParcelFiller {
            /**
             * Shared filler that writes nothing, for the calls without arguments,
             * unregisterPushMessageFilter and makesureLongLinkConnected.
             */
            ParcelFiller NONE = new ParcelFiller() {
                public void fill(Parcel _data) {
                }
            };

            void fill(Parcel _data);
        }
    }
}
