/*
 * Passes each X509 trust check and the accepted-issuer list straight through to the trust manager
 * given at construction, adding no checks of its own.
 * DelegateSSLSocketFactory.getTrustManagerWrapper builds it around either the default manager or
 * the accept-all one.
 */
package com.mibetro.common.jcservice

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class TrustManagerWrapper(private val defaultTrustManager: X509TrustManager) : X509TrustManager {

    override fun checkClientTrusted(certs: Array<X509Certificate?>, authType: String){
        defaultTrustManager.checkClientTrusted(certs, authType)
    }

    override fun checkServerTrusted(
        certs: Array<X509Certificate?>,
        authType: String
    ) {
        // A CertificateException from the wrapped manager propagates unchanged; that exception is
        // how a rejected chain is reported.
        defaultTrustManager.checkServerTrusted(certs, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = defaultTrustManager.acceptedIssuers

}
