/*
 * Gives OkHttp clients TLS that accepts any certificate chain for any host name, so HTTPS calls
 * complete with TVs that present self-signed certificates.
 */
package ar.com.obdefen.smarttv.android

import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** TVs serve self-signed certificates on their TLS ports, so these are taken as they are. */
internal val trustAll = object : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}

/** The client takes the TVs' self-signed certificates. */
internal fun OkHttpClient.Builder.trustingTvs() = sslSocketFactory(
    SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory, trustAll
).hostnameVerifier { _, _ -> true }
