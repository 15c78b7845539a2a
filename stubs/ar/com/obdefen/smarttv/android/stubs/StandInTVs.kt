// Stand-in for the TVs on the LAN: what the brands' stand-ins share.
package ar.com.obdefen.smarttv.android.stubs

import java.net.BindException
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Stand-in for the TVs on the LAN: one TV per brand on its own loopback address, on the ports the
 * app uses (127.0.0.101 Samsung, .102 LG, .103 Roku, .104 Panasonic, .105 Vizio, .106 Android TV,
 * .107 Hisense, .108 Philips). Each prints one line for every key, app launch or pairing step.
 */
object StandInTVs {
    // MockWebServer logs every connection the scanner's probes drop.
    private val quiet = java.util.logging.Logger.getLogger(MockWebServer::class.java.name).apply { level = java.util.logging.Level.OFF }

    /** The TVs' self-signed certificate, for their TLS ports. */
    val certificate: HeldCertificate by lazy { HeldCertificate.Builder().commonName("Stand-in TV").build() }
    val tls: HandshakeCertificates by lazy { HandshakeCertificates.Builder().heldCertificate(certificate).build() }

    /** Every line the TVs printed, for the tests to read. */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun say(brand: String, event: String) = "TV $brand: $event".let {
        events += it
        println(it)
    }

    /** An HTTP (or HTTPS) server on ip:port; null when one is already there (started by another class loader). */
    fun http(ip: String, port: Int, https: Boolean = false, answer: (RecordedRequest) -> MockResponse): MockWebServer? = try {
        MockWebServer().apply {
            if (https) useHttps(tls.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName(ip), port)
        }
    } catch (e: BindException) {
        null
    }

    fun startAll() {
        SamsungStandIn.start()
        LGStandIn.start()
        RokuStandIn.start()
        PanasonicStandIn.start()
        VizioStandIn.start()
        AndroidTVStandIn.start()
        HisenseStandIn.start()
        PhilipsStandIn.start()
    }
}
