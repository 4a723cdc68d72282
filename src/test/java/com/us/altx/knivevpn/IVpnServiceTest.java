/*
 * Checks that IVpnService calls made through a binder that looks remote are parceled, sent by
 * transaction code to MyVpnService's binder, and answered with the service's values, starting from
 * a fresh store and native core.
 */
package com.us.altx.knivevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.us.altx.knivevpn.stubs.ShadowKNIVEVpnConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IVpnServiceTest {

    @Test
    public void proxyReachesTheServiceByEachTransactionCode() throws Exception {
        // Robolectric keeps classes between tests, so the shared store and the native core are
        // dropped first, as AppHost.launch does.
        MmkvStore.instance = null;
        ShadowKNIVEVpnConnection.reset();
        IBinder service = Robolectric.buildService(MyVpnService.class).create().get().onBind(new Intent());
        // Stored after onBind, yet expected back from getWeeklyUsage, so the answer is read from
        // the store when it is asked for.
        MmkvStore.getInstance(RuntimeEnvironment.getApplication()).encode("weekly_usage", "[{\"day\":5,\"time\":60}]");
        // A binder in another process: no local interface, every call parceled through transact.
        IBinder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        IVpnService proxy = IVpnService.VpnServiceStub.asInterface(remote);
        // Since queryLocalInterface answers null, asInterface must wrap the binder in a proxy
        // rather than return the service.
        assertNotSame(service, proxy);

        // Setting and then reading the code sends an argument one way and a reply the other, both
        // through parcels.
        proxy.setErrorCode(42);
        assertEquals(42, proxy.getErrorCode());
        // A service that was never started answers zeros, a null recent usage and disconnected.
        assertEquals(0, proxy.getState());
        assertEquals(0, proxy.getElapsedSeconds());
        assertEquals(0L, proxy.getDataUsage());
        assertNull(proxy.getRecentUsage());
        assertTrue(proxy.isDisconnected());
        assertEquals("[{\"day\":5,\"time\":60}]", proxy.getWeeklyUsage());
    }
}
