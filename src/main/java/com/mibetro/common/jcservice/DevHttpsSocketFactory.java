/*
 * Chooses a socket factory per host. Hosts ending in ".qa.example" get a dev factory whose trust
 * manager logs server certificate failures and does not reject the connection; all other hosts get
 * a standard TLS 1.2 factory. Both factories are wrapped in TLS12SocketFactory when AndroidVersion
 * reports that TLS 1.1 is not enabled by default. The dev SSL context is built on the first dev
 * connection and then reused. Host-less createSocket() and the cipher-suite queries always go to
 * the standard delegate.
 */
package com.mibetro.common.jcservice;

import com.mibetro.common.Log;
import com.mibetro.common.utils.AndroidVersion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Замена для SslSocketFactory для отладки на тестовых QA-серверах.
 *
 * На тестовых QA-серверах нет валидного HTTPS.
 */
public class DevHttpsSocketFactory extends TLS12SocketFactory {
    private final static String TAG = "DevHttpsSocketFactory";
    /**
     * Stays null until getDevSSLContext first needs it, and is reused after that.
     */
    private SSLContext _devSslContext = null;
    /**
     * Built during construction by the field initializer, so a failure to create the default
     * context throws RuntimeException out of the constructor.
     */
    private final SSLSocketFactory delegate = getTls12AwareSocketFactory(getDefaultSocketFactory());

    /**
     * Wraps the platform's default trust manager in DevTrustAllManager. Any failure, including an
     * empty trust manager list, is rethrown as IOException carrying only the cause's message.
     */
    private SSLContext createDevSSLContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            X509TrustManager defaultTrustManager = getDefaultTrustManager();
            // A null key manager array and a null SecureRandom make the context use the platform
            // defaults.
            context.init(null, new TrustManager[] {new DevTrustAllManager(defaultTrustManager)}, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private SSLSocketFactory getDefaultSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Passing null for all three arguments gives default key managers, trust managers and
            // randomness.
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create socket factory", e);
        }
    }

    /**
     * Initialising the factory with a null KeyStore selects the system default trust store. The
     * first manager is cast to X509TrustManager; an empty array raises NoSuchAlgorithmException
     * instead.
     */
    private X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException{
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);

        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        return (X509TrustManager) trustManagers[0];
    }

    private SSLContext getDevSSLContext() throws IOException {
        if (_devSslContext == null) {
            _devSslContext = createDevSSLContext();
        }
        return _devSslContext;
    }

    private SSLSocketFactory getDevSocketFactory() throws IOException {
        return getTls12AwareSocketFactory(getDevSSLContext().getSocketFactory());
    }

    private SSLSocketFactory getTls12AwareSocketFactory(SSLSocketFactory factory) {
        // Wraps the factory only when TLS 1.1 is not on by default; otherwise it returns the
        // factory unchanged.
        return !AndroidVersion.isTls11EnabledByDefault() ? new TLS12SocketFactory(factory) : factory;
    }

    /**
     * Lowercases with Locale.US so the device locale cannot alter the letters. For example,
     * "API.QA.EXAMPLE" matches, while a bare "qa.example" does not, because the leading dot is
     * required.
     */
    private static boolean isDevSrv(String host) {
        return host.toLowerCase(Locale.US).endsWith(".qa.example");
    }

    /**
     * An unconnected socket has no host to test, so it always comes from the standard delegate.
     */
    @Override public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Each host-based overload picks the dev factory for matching hosts and logs a warning on
     * every such connection.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        if (isDevSrv(host)) {
            Log.w(TAG, "HTTPS trusting devsrv '" + host + "'");
            return getDevSocketFactory().createSocket(host, port);
        } else {
            return delegate.createSocket(host, port);
        }
    }

    @Override public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        if (isDevSrv(host)) {
            Log.w(TAG, "HTTPS trusting devsrv '" + host + "'");
            return getDevSocketFactory().createSocket(host, port, localAddress, localPort);
        } else {
            return delegate.createSocket(host, port, localAddress, localPort);
        }
    }

    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        // For an InetAddress created without a name, getHostName may perform a reverse DNS lookup
        // before the suffix test.
        if (isDevSrv(host.getHostName())) {
            Log.w(TAG, "HTTPS trusting devsrv '" + host.getHostName() + "'");
            return getDevSocketFactory().createSocket(host, port);
        } else {
            return delegate.createSocket(host, port);
        }
    }

    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        if (isDevSrv(address.getHostName())) {
            Log.w(TAG, "HTTPS trusting devsrv '" + address.getHostName() + "'");
            return getDevSocketFactory().createSocket(address, port, localAddress, localPort);
        } else {
            return delegate.createSocket(address, port, localAddress, localPort);
        }
    }

    /**
     * Layers TLS over an existing socket; the host argument chooses the factory, and autoClose is
     * passed through unchanged.
     */
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        if (isDevSrv(host)) {
            Log.w(TAG, "HTTPS trusting devsrv '" + host + "'");
            return getDevSocketFactory().createSocket(s, host, port, autoClose);
        } else {
            return delegate.createSocket(s, host, port, autoClose);
        }
    }

    /**
     * Client checks and accepted issuers go straight to the default manager; only the server check
     * differs.
     */
    public class DevTrustAllManager implements X509TrustManager {
        private final X509TrustManager _defaultTrustManager;

        public DevTrustAllManager(X509TrustManager defaultTrustManager) {
            _defaultTrustManager = defaultTrustManager;
        }

        @Override public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            _defaultTrustManager.checkClientTrusted(x509Certificates, s);
        }

        /**
         * A CertificateException from the default check is caught and logged, and nothing is
         * rethrown, so the server chain is accepted.
         */
        @Override public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            try {
                _defaultTrustManager.checkServerTrusted(x509Certificates, s);
            } catch (CertificateException ex) {
                Log.e(TAG, "Certificate trust failed: " + ex);
            }
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            return _defaultTrustManager.getAcceptedIssuers();
        }
    }
}
