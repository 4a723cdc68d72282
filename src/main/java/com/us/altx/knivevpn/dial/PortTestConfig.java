/*
 * Holds the on/off switch for port testing together with the array of endpoints to probe.
 */
package com.us.altx.knivevpn.dial;

import androidx.annotation.Keep;

@Keep
public class PortTestConfig {

    public boolean enable;

    public PortInfo[] data;

    public PortTestConfig(boolean enable, PortInfo[] pi) {
        this.enable = enable; // enable port test condition
        this.data = pi;
    }
}
