/*
 * Wraps an SSLSocketFactory so that each socket it creates that is an SSLSocket has exactly TLS
 * 1.1 and 1.2 enabled, replacing whatever protocol list the delegate set. Each createSocket
 * overload forwards to the delegate and then passes the result through enableTLSOnSocket;
 * cipher-suite queries are forwarded unchanged.
 */
package com.mibetro.common.jcservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Delegating socket factory, enabling TLS 1.1 and 1.2 on sockets created by delegate
 */
public class TLS12SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    /**
     * The default delegate comes from a TLSv1.2 SSLContext initialised with null key managers,
     * trust managers and random source, which makes the platform defaults apply. Any failure, such
     * as NoSuchAlgorithmException, is rethrown unchecked, so the constructor declares no
     * exceptions.
     */
    public TLS12SocketFactory() {
        SSLSocketFactory delegate;
        try {
            final SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        } catch (Exception exception) {
            throw new RuntimeException("Failed to create socket factory", exception);
        }
        this.delegate = delegate;
    }

    public TLS12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    private Socket enableTLSOnSocket(Socket socket) {
        // Null and non-SSL sockets pass through untouched. setEnabledProtocols throws
        // IllegalArgumentException if the platform does not support either protocol name.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host,
                               int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(
                delegate.createSocket(host, port, localHost, localPort)
        );
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return enableTLSOnSocket(
                delegate.createSocket(address, port)
        );
    }

    @Override
    public Socket createSocket(InetAddress address,
                               int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(
                delegate.createSocket(address, port, localAddress, localPort)
        );
    }

    /**
     * Layers TLS over an existing socket s, for example one already connected through a proxy;
     * autoClose decides whether closing the TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(
                delegate.createSocket(s, host, port, autoClose)
        );
    }
}
