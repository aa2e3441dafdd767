package com.pelnotro.jyandroid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface AppBinderServer extends IInterface {
    String DESCRIPTOR = "com.pelnotro.jyandroid.AppBinderServer";

    /** Local-side IPC implementation stub class. */
    public abstract static class AppBinderServerStub extends Binder implements AppBinderServer {
        public static final int TRANSACTION_shareDescriptor = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_sendGesture = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_sendTouch = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_showToast = IBinder.FIRST_CALL_TRANSACTION + 3;

        public static class AppBinderServerProxy implements AppBinderServer {
            public IBinder remote;

            public AppBinderServerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public ParcelFileDescriptor shareDescriptor(ParcelFileDescriptor jpgDescriptor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ParcelFileDescriptor result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtil.writeNullableParcelable(data, jpgDescriptor, 0);
                    remote.transact(TRANSACTION_shareDescriptor, data, reply, 0);
                    reply.readException();
                    result = ParcelUtil.readNullableParcelable(reply, ParcelFileDescriptor.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void sendTouch(int pid,int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    remote.transact(TRANSACTION_sendTouch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendGesture(int pid,int uid,boolean foreground) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    data.writeInt(foreground?1:0);
                    remote.transact(TRANSACTION_sendGesture, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void showToast(java.lang.String text,int duration,int style) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    data.writeInt(duration);
                    data.writeInt(style);
                    remote.transact(TRANSACTION_showToast, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /** Construct the stub and attach it to the interface. */
        public AppBinderServerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AppBinderServer interface,
         * generating a proxy if needed.
         */
        public static AppBinderServer asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof AppBinderServer)) {
                return new AppBinderServerProxy(iBinder);
            }
            return (AppBinderServer) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= TRANSACTION_shareDescriptor && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_shareDescriptor:
                    ParcelFileDescriptor touchDescriptor = shareDescriptor(ParcelUtil.readNullableParcelable(data, ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    ParcelUtil.writeNullableParcelable(reply, touchDescriptor, 1);
                    return true;

                case TRANSACTION_sendGesture:
                    int pid=data.readInt();
                    int uid=data.readInt();
                    boolean foreground=data.readInt()!=0;
                    sendGesture(pid,uid,foreground);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_sendTouch:
                    int removedPid=data.readInt();
                    int removedUid=data.readInt();
                    sendTouch(removedPid,removedUid);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_showToast:
                    java.lang.String text=data.readString();
                    int duration=data.readInt();
                    int style=data.readInt();
                    showToast(text,duration,style);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    public static class ParcelUtil {
        public static Object readNullableFromParcel(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        public static void writeNullableToParcel(Parcel parcel, Parcelable parcelable, int flag) {
            writeNullableParcelable(parcel, parcelable, flag);
        }

        public static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        public static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    public static class AppBinderServerDefault implements AppBinderServer {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public ParcelFileDescriptor shareDescriptor(ParcelFileDescriptor jpgDescriptor) throws RemoteException {
            return null;
        }

        @Override
        public void sendTouch(int pid,int uid) throws RemoteException {
        }

        @Override
        public void sendGesture(int pid, int uid, boolean foreground) throws RemoteException {
        }
        @Override
        public void showToast(java.lang.String text,int duration,int style) throws RemoteException {
        }
    }

    abstract ParcelFileDescriptor shareDescriptor(ParcelFileDescriptor jpgDescriptor) throws RemoteException;
    abstract void sendTouch(int pid,int uid) throws RemoteException;
    abstract void sendGesture(int pid, int uid, boolean foreground) throws RemoteException;
    abstract void showToast(java.lang.String text,int duration,int style) throws RemoteException;
}
