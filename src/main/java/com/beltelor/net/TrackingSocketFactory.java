package com.beltelor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import cz.msebera.android.httpclient.conn.scheme.SocketFactory;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * Opens sockets through another factory and keeps them, so that a request blocked on one (a long
 * poll) can be broken off by closing it.
 */
@SuppressWarnings("deprecation")
public class TrackingSocketFactory implements SocketFactory {
    private final SocketFactory factory;
    /**
     * Weak keys let sockets that are no longer referenced drop out. The set is synchronized
     * because requests run on several threads.
     */
    private final Set<Socket> sockets = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Socket, Boolean>()));

    public TrackingSocketFactory(SocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = factory.createSocket();
        // Kept from both createSocket and connectSocket; being a set, a socket seen twice is held
        // once.
        sockets.add(socket);
        return socket;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        Socket socket = factory.connectSocket(sock, host, port, localAddress, localPort, params);
        sockets.add(socket);
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return factory.isSecure(sock);
    }

    /** Closes every socket opened here that is still open. */
    public void closeSockets() {
        Socket[] open;
        // Copied under the set's lock, which iteration needs, then closed outside it so other
        // threads can keep adding.
        synchronized (sockets) {
            open = sockets.toArray(new Socket[0]);
        }
        for (Socket socket : open) {
            try {
                // Closing makes a read blocked on the socket fail, which ends that request.
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
