/*
 * Defines the Binder interface through which clients read a VPN service's state, error code,
 * elapsed seconds, data usage figures and disconnection flag, and set its error code.
 * VpnServiceStub is the service-side base: a concrete subclass supplies the eight methods, and
 * onTransact unpacks each incoming call by its code and writes the result into the reply parcel.
 * VpnServiceProxy is the client side: each method writes the interface token, sends the matching
 * code through the remote binder, and reads the reply in the order the stub wrote it. asInterface
 * chooses between the local object and a proxy.
 */
package com.us.altx.knivevpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract. Each method has a fixed transaction code shared by the stub and the proxy:
 * getState 1, getErrorCode 2, setErrorCode 3, getElapsedSeconds 4, getDataUsage 5, getRecentUsage 6,
 * isDisconnected 7, getWeeklyUsage 8. Changing a code on one side only sends calls to the wrong method.
 */
public interface IVpnService extends IInterface {

    String getWeeklyUsage() throws RemoteException;

    int getErrorCode() throws RemoteException;

    void setErrorCode(int code) throws RemoteException;

    int[] getRecentUsage() throws RemoteException;

    long getDataUsage() throws RemoteException;

    int getState() throws RemoteException;

    int getElapsedSeconds() throws RemoteException;

    boolean isDisconnected() throws RemoteException;

    public static abstract class VpnServiceStub extends Binder implements IVpnService {
        public VpnServiceStub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process returns it; the string must match the one used in onTransact and in every
            // proxy call.
            this.attachInterface(this, "com.us.altx.knivevpn.IVPNService");
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and was attached
         * with the same descriptor, the object itself is returned and calls skip parceling;
         * otherwise the binder is wrapped in a new proxy, so each cross-process call to
         * asInterface yields a fresh proxy.
         */
        public static IVpnService asInterface(IBinder obj) {
            if((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.us.altx.knivevpn.IVPNService");
            if(((iin!=null)&&(iin instanceof IVpnService))) {
                return ((IVpnService)iin);
            }
            return new IVpnService.VpnServiceStub.VpnServiceProxy(obj);
        }

        /**
         * Exposes the proxy's static fallback, which proxies consult only when transact reports
         * that the remote side did not handle a code.
         */
        public static IVpnService getDefaultImpl() {
            return IVpnService.VpnServiceStub.VpnServiceProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder, so a local object hands itself back; the proxy
            // instead returns the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.us.altx.knivevpn.IVPNService";
            switch(code) {
                // The framework's descriptor query is answered without a token check, because that
                // transaction carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case 3: {
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException if it differs; reading it also moves the parcel past the
                    // token to the argument.
                    data.enforceInterface(descriptor);
                    // The single int argument is read from the position the proxy wrote it, right
                    // after the token.
                    this.setErrorCode(data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case 1: {
                    data.enforceInterface(descriptor);
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case 2: {
                    data.enforceInterface(descriptor);
                    int _result = this.getErrorCode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case 4: {
                    data.enforceInterface(descriptor);
                    int _result = this.getElapsedSeconds();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case 5: {
                    data.enforceInterface(descriptor);
                    long _result = this.getDataUsage();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }

                case 6: {
                    data.enforceInterface(descriptor);
                    int[] _result = this.getRecentUsage();
                    reply.writeNoException();
                    // writeIntArray records the length before the elements, and a negative length
                    // for null, which createIntArray on the proxy side relies on to rebuild the
                    // array.
                    reply.writeIntArray(_result);
                    return true;
                }

                case 7: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isDisconnected();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }

                case 8: {
                    data.enforceInterface(descriptor);
                    String _result = this.getWeeklyUsage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                default: {
                    // Unknown codes go to Binder's default handling, which covers framework
                    // transactions such as dump and returns false for anything else, letting the
                    // proxy's fallback apply.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation that turns each call into one synchronous transaction on the
         * wrapped binder; it holds no state besides that binder.
         */
        private static class VpnServiceProxy implements IVpnService {
            private IBinder remote;

            /**
             * Optional fallback used when a transaction returns false; being static, one instance
             * serves every proxy in the process.
             */
            public static IVpnService defaultImpl;
            VpnServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getWeeklyUsage() throws RemoteException {
                // Parcels come from a pool and go back through recycle; the finally block does
                // that on every exit, including the early fallback return and a thrown
                // RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    // Flag 0 makes the call synchronous, blocking until the stub has filled the
                    // reply.
                    boolean _status = this.remote.transact(8, data, reply, 0);
                    // transact returns false when the remote onTransact did not handle the code;
                    // only then, and only with a fallback set, is the call delegated instead of
                    // reading the reply.
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().getWeeklyUsage();
                    }
                    // readException rethrows an exception the remote side wrote in place of the
                    // no-exception marker, so the result is read only after a clean reply.
                    reply.readException();
                    _result = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getErrorCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    boolean _status = this.remote.transact(2, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().getErrorCode();
                    }
                    reply.readException();
                    _result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int[] getRecentUsage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int[] _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    boolean _status = this.remote.transact(6, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().getRecentUsage();
                    }
                    reply.readException();
                    // createIntArray rebuilds the array from the length the stub wrote, giving
                    // null when a null array was sent.
                    _result = reply.createIntArray();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setErrorCode(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    // The argument follows the token, matching the order in which the stub reads
                    // it.
                    data.writeInt(code);
                    boolean _status = this.remote.transact(3, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        IVpnService.VpnServiceStub.getDefaultImpl().setErrorCode(code);
                        return;
                    }
                    // No value comes back, but the reply is still checked so a remote failure
                    // surfaces here as an exception.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getDataUsage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    boolean _status = this.remote.transact(5, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().getDataUsage();
                    }
                    reply.readException();
                    _result = reply.readLong();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    boolean _status = this.remote.transact(1, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().getState();
                    }
                    reply.readException();
                    _result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getElapsedSeconds() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    boolean _status = this.remote.transact(4, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().getElapsedSeconds();
                    }
                    reply.readException();
                    _result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken("com.us.altx.knivevpn.IVPNService");
                    boolean _status = this.remote.transact(7, data, reply, 0);
                    if(!_status&&IVpnService.VpnServiceStub.getDefaultImpl()!=null) {
                        return IVpnService.VpnServiceStub.getDefaultImpl().isDisconnected();
                    }
                    reply.readException();
                    // Any nonzero int counts as true, matching the stub's 1 or 0 encoding.
                    _result = reply.readInt()!=0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}
