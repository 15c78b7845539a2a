// Stand-in for an Android TV's remote service (Android TV Remote protocol v2) on 127.0.0.106: pairing on 6467, remote on 6466.
package ar.com.obdefen.smarttv.android.stubs

import ar.com.obdefen.smarttv.android.SimpleProto.encodeBytes
import ar.com.obdefen.smarttv.android.SimpleProto.encodeString
import ar.com.obdefen.smarttv.android.SimpleProto.encodeVarint
import ar.com.obdefen.smarttv.android.SimpleProto.encodeVarintField
import ar.com.obdefen.smarttv.android.protoFields
import ar.com.obdefen.smarttv.android.readProto
import java.math.BigInteger
import java.net.BindException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Collections
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * An Android TV on 127.0.0.106, both ports over TLS with its own self-signed RSA certificate and a client
 * certificate required. Pairing shows (prints) a 6-hex-digit code and checks the secret made from both public
 * keys; from then on that client certificate is taken on 6466, where the TV sends configure, set-active and
 * pings and prints each key and app link. Other certificates are refused at the handshake.
 */
object AndroidTVStandIn {
    // The RSA key is asked from SunRsaSign by name: the keystore stand-in answers plain "RSA" too.
    private val held by lazy {
        HeldCertificate.Builder().commonName("Android TV Sala")
            .keyPair(KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()).build()
    }
    /**
     * Pairings are kept only in memory for the life of the test JVM, whereas a real TV remembers
     * paired remotes across restarts.
     */
    private val paired = Collections.synchronizedSet(HashSet<X509Certificate>())

    fun start() {
        listen(6467, ::pair)
        listen(6466, ::remote)
    }

    private fun say(event: String) = StandInTVs.say("AndroidTV", event)

    private fun listen(port: Int, serve: (SSLSocket) -> Unit) {
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                if (port == 6466 && chain[0] !in paired) {
                    say("certificate refused")
                    throw CertificateException("not paired")
                }
            }
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val keys = HandshakeCertificates.Builder().heldCertificate(held).build().keyManager
        val factory = SSLContext.getInstance("TLS").apply { init(arrayOf(keys), arrayOf(trust), null) }.serverSocketFactory
        val server = try {
            factory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.106")) as SSLServerSocket
        } catch (e: BindException) {
            return
        }
        server.needClientAuth = true
        thread(isDaemon = true) {
            while (true) {
                val s = server.accept() as SSLSocket
                // A probe that closes before the handshake fails here quietly.
                thread(isDaemon = true) { runCatching { s.use(serve) } }
            }
        }
    }

    private fun pair(s: SSLSocket) {
        val client = s.session.peerCertificates[0] as X509Certificate
        val nonce = ByteArray(2)
        while (true) {
            val m = readProto(s)
            val (field, body) = when {
                10 in m -> 11 to encodeString(1, "Android TV Sala")
                20 in m -> 20 to encodeBytes(1, encodeVarintField(1, 3) + encodeVarintField(2, 6)) + encodeVarintField(3, 1)
                30 in m -> {
                    SecureRandom().nextBytes(nonce)
                    // A real TV shows this code on its screen for the user to type; here it only
                    // becomes an event line that tests read.
                    say("code %02X%02X%02X".format(secret(client, nonce)[0], nonce[0], nonce[1]))
                    31 to ByteArray(0)
                }
                40 in m -> {
                    val secret = protoFields(m[40] as ByteArray)[1] as ByteArray
                    if (!secret.contentEquals(secret(client, nonce))) {
                        say("wrong secret")
                        return write(s, encodeVarintField(1, 2) + encodeVarintField(2, 402))
                    }
                    paired += client
                    say("paired")
                    41 to encodeBytes(1, secret)
                }
                else -> return
            }
            write(s, encodeVarintField(1, 2) + encodeVarintField(2, 200) + encodeBytes(field, body))
        }
    }

    private fun secret(client: X509Certificate, nonce: ByteArray) = MessageDigest.getInstance("SHA-256").run {
        for (key in listOf(client.publicKey, held.keyPair.public).map { it as RSAPublicKey }) {
            update(unsigned(key.modulus))
            update(unsigned(key.publicExponent))
        }
        digest(nonce)
    }

    private fun unsigned(n: BigInteger) = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()

    private fun remote(s: SSLSocket) {
        val device = encodeString(1, "Stand-in") + encodeString(2, "AndroidTV") + encodeVarintField(3, 1) +
            encodeString(4, "1") + encodeString(5, "com.google.android.tv.remote.service") + encodeString(6, "5.2")
        write(s, encodeBytes(1, encodeVarintField(1, 622) + encodeBytes(2, device)))
        while (true) {
            val m = readProto(s)
            when {
                1 in m -> write(s, encodeBytes(2, ByteArray(0)))
                2 in m -> thread(isDaemon = true) {
                    runCatching {
                        for (n in 1..Int.MAX_VALUE) {
                            write(s, encodeBytes(8, encodeVarintField(1, n) + encodeVarintField(2, n)))
                            Thread.sleep(5000)
                        }
                    }
                }
                10 in m -> say("key ${protoFields(m[10] as ByteArray)[1]}")
                90 in m -> say("launch ${String(protoFields(m[90] as ByteArray)[1] as ByteArray)}")
            }
        }
    }

    private fun write(s: Socket, message: ByteArray) = s.outputStream.write(encodeVarint(message.size) + message)
}
