/*
 * Stand-in for the TUN device behind VpnService.Builder (Robolectric can't build a tunnel): the
 * Builder members that buildTunnel calls, as a Robolectric shadow registered in
 * robolectric.properties. It records the configuration, prints it as one line when establish is
 * called, and hands out a descriptor whose detachFd works.
 */
package com.us.altx.knivevpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final AtomicInteger nextFd = new AtomicInteger(100);

    /** The configuration of the last tunnel established, as printed. */
    public static volatile String lastTunnel;

    @RealObject
    private VpnService.Builder realBuilder;

    private int mtu;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        lastTunnel = "tunnel: mtu " + mtu + " address " + addresses + " route " + routes
                + " dns " + dnsServers + " allowed " + allowed + " disallowed " + disallowed;
        System.out.println(lastTunnel);
        return new ParcelFileDescriptor(new FileDescriptor()) {
            @Override
            public int detachFd() {
                return nextFd.getAndIncrement();
            }
        };
    }
}
