/*
 * Supplies TLS sockets from an SSLContext set up for TLSv1.2 and forwards every SSLSocketFactory
 * call unchanged to that context's factory. The context is built once, at construction, with
 * whatever getTrustManager returns for the given context. The companion also offers a hostname
 * verifier and a wrapped X509 trust manager for callers that set up connections themselves. All of
 * these choose their behaviour through the same isDevSrv check.
 */
package com.mibetro.common.jcservice

import android.content.Context
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class DelegateSSLSocketFactory(private val context: Context) : SSLSocketFactory() {

    /**
     * This is built eagerly when the object is constructed. Any failure, such as TLSv1.2 being
     * unavailable or init failing, is rethrown unchecked, so the constructor fails instead of
     * leaving no delegate.
     */
    private val delegateSSLSocketFactory: SSLSocketFactory = try {
        val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")
        // Null key managers mean no client certificate is offered. A null trust manager array
        // makes the context use the default trust store, and a null SecureRandom uses the default
        // source.
        sslContext.init(null, getTrustManager(context), null)
        sslContext.socketFactory
    } catch (e: Exception) {
        throw RuntimeException(e)
    }

    /**
     * Layers TLS over the already-connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
        delegateSSLSocketFactory.createSocket(s, host, port, autoClose)

    override fun getDefaultCipherSuites(): Array<String> =
        delegateSSLSocketFactory.getDefaultCipherSuites()

    override fun getSupportedCipherSuites(): Array<String> =
        delegateSSLSocketFactory.getSupportedCipherSuites()

    override fun createSocket(host: String?, port: Int): Socket =
        delegateSSLSocketFactory.createSocket(host, port)

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        delegateSSLSocketFactory.createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        delegateSSLSocketFactory.createSocket(host, port)

    override fun createSocket(
        address: InetAddress?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int
    ): Socket =
        delegateSSLSocketFactory.createSocket(address, port, localAddress, localPort)

    companion object {
        // Dev server detection is switched off, so the default trust settings are always used
        private fun isDevSrv(context: Context) = false

        // The lambda re-evaluates isDevSrv on each verification. Outside dev mode it defers to the
        // platform's default verifier, which matches the hostname against the session's peer
        // certificate.
        fun getHostnameVerifier(context: Context): HostnameVerifier =
            HostnameVerifier { hostname: String, session: SSLSession? ->
                if (isDevSrv(context))
                    hostname.contains("dev-server.example")
                else
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
            }

        // Returning null outside dev mode makes SSLContext.init fall back to the default trust
        // managers.
        fun getTrustManager(context: Context): Array<TrustManager>? =
            if (isDevSrv(context))
                arrayOf(getDevTrustAllManager())
            else
                null

        fun getTrustManagerWrapper(): X509TrustManager {
            // The accept-all manager is used only when the default factory's first manager is not
            // an X509TrustManager.
            val trustManager = getDefaultTrustManager() ?: getDevTrustAllManager()
            return TrustManagerWrapper(trustManager)
        }

        private fun getDefaultTrustManager(): X509TrustManager? {
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Initialising with a null KeyStore loads the system's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            // Only the first manager is inspected; any others in the array are ignored.
            val trustManager = trustManagers[0]
            return if (trustManager is X509TrustManager)
                trustManager
            else
                null
        }

        // None of its checks throw, so every client and server chain is accepted, and it reports
        // no accepted issuers.
        private fun getDevTrustAllManager(): X509TrustManager {
            return object : X509TrustManager {
                override fun checkClientTrusted(certs: Array<X509Certificate?>, authType: String){}
                override fun checkServerTrusted(
                    certs: Array<X509Certificate?>?,
                    authType: String?
                ) {}

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
        }
    }

}
