package com.melrolio.StevenFurtickTeachings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over. The callers hand it no Context, so it
 * asks the network interfaces themselves: any interface that is up counts, the loopback one
 * included, so a podcast host served on the device itself (or a test's server on 127.0.0.1) is
 * reachable. isOnline is the same answer for the callers that ask from a background thread.
 */
public final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    /**
     * @return true if a network interface is up
     */
    public static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while ((interfaces != null) && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }

        return false;
    }

    /**
     * @return true if a network interface is up
     */
    public static boolean isOnline() {
        return isConnected();
    }
}
