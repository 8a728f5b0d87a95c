/*
 * Pairs an InetAddress with a port as a mutable value holder. UdpClient builds one from the
 * replying sender's address and the port parsed from its reply.
 */
package com.almetix.iapppdf.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostAddress {
    private InetAddress address;
    private int port;

    public HostAddress(String ip,int port)
    {
        // If the host name cannot be resolved, the stack trace is printed and address stays null
        // while port is still set, so getAddress may return null.
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.port = port;
    }
    public HostAddress(InetAddress address,int port)
    {
        this.address = address;
        this.port = port;
    }



    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * UdpClient logs this text before returning a result.
     */
    @Override
    public String toString() {
        return "HostAddress{" +
                "address=" + address +
                ", port=" + port +
                '}';
    }
}
