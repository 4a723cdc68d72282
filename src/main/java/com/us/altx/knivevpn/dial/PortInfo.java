/*
 * Describes one endpoint to probe by type, address and port, plus an alive flag starting false
 * that Gson, when honoring Expose, writes but never reads.
 */
package com.us.altx.knivevpn.dial;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;

@Keep
class PortInfo {

    public String type;

    public String address;

    public int port;

    @Expose(deserialize = false, serialize = true)
    public boolean alive;

    public PortInfo(String type, String address, int port) {
        this.type = type;
        this.address = address;
        this.port = port;
        this.alive = false;
    }
}
