/*
 * Wraps another Apache HTTP SocketFactory. When a class-wide flag is set, it resolves the target
 * host through dnsjava before connecting and hands the wrapped factory an IP literal instead of
 * the name. At class load, the static block points dnsjava at fixed resolvers through the
 * dns.server property. activateAltDNS sets the flag and runs a probe lookup, and any failed lookup
 * clears it, so later connections fall back to the plain host name. Socket creation and isSecure
 * pass straight through.
 */
package com.beltelor.net;

import android.util.Log;

import com.beltelor.util.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;
import org.xbill.DNS.Address;
import org.xbill.DNS.ResolverConfig;

public class CustomDNSSocketFactory implements SocketFactory
{
    private SocketFactory factory;

    /**
     * Shared by all instances; stays on until a lookup returns null or throws.
     */
    private static boolean useAltDNS = false;

    static
    {
        System.setProperty("dns.server", "8.8.4.4,8.8.8.8");
        // refresh makes dnsjava reread its resolver configuration, so the property just set takes
        // effect.
        ResolverConfig.refresh();
    }

    public CustomDNSSocketFactory(SocketFactory factory)
    {
        this.factory = factory;
    }

    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
    {
        String lookedUp = host;
        
        if (useAltDNS) {
            // On failure lookupHostname returns host unchanged, so this connect still proceeds
            // using the name.
            lookedUp = lookupHostname(host);
        }
            
        return factory.connectSocket(sock, lookedUp, port, localAddress, localPort, params);
    }

    /**
     * Turns alternate DNS on and does a test lookup, which turns it off again on failure.
     */
    public static void activateAltDNS()
    {
        useAltDNS = true;
        // The returned address is ignored; only the flag side effect of a failed lookup matters.
        lookupHostname("push.voice-service.example");
    }

    private static String lookupHostname(String hostname)
    {
        String lookedUp = hostname;
        try
        {
            InetAddress address = Address.getByName(hostname);
            if (address != null)
            {
                Log.d("BelteLor", "Looked up " + hostname + " -> " + address);
                lookedUp = address.getHostAddress();

                LogUtils.actionLog("Sdns-alt-" + address);
            }
            else
            {
                LogUtils.actionLog("Edns-null");
                useAltDNS = false;
            }
        }
        catch (Exception e)
        {
            LogUtils.actionLog("Edns-" + e.getClass().getName());
            useAltDNS = false;
        }
        // Either the resolved address text, such as a dotted IPv4 string, or the original hostname
        // when resolution failed.
        return lookedUp;
    }

    public Socket createSocket() throws IOException
    {
        return factory.createSocket();
    }

    public boolean isSecure(Socket sock) throws IllegalArgumentException
    {
        return factory.isSecure(sock);
    }

}
