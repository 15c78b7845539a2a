/*
 * Controls the TV over two TLS sockets that both present the app's identity as client certificate.
 * connect() runs remote() on a daemon thread; when that handshake throws an SSLException on a
 * first attempt, it runs pair() on the second port and then remote() again. remote() owns the read
 * loop and publishes its socket, which post() then writes keys and app launches to from a
 * one-thread coroutine scope. Every message is a varint length followed by protobuf fields built
 * with SimpleProto and parsed by protoFields(). The status goes CONNECTING, then CONNECTED on the
 * TV's set-active message, then ERROR unless disconnect() already set DISCONNECTED.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import ar.com.obdefen.smarttv.android.SimpleProto.encodeBytes
import ar.com.obdefen.smarttv.android.SimpleProto.encodeString
import ar.com.obdefen.smarttv.android.SimpleProto.encodeVarint
import ar.com.obdefen.smarttv.android.SimpleProto.encodeVarintField
import ar.com.obdefen.smarttv.android.UniversalKey.*
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.Principal
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509KeyManager
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Android TV Remote protocol v2. Both ports use TLS with the app's identity from CryptoManager as client
 * certificate; messages are protobufs (SimpleProto) sent after their length as a varint. A TV that refuses
 * the certificate on 6466 is paired on 6467 with the code it shows, typed in the app's prompt.
 */
class AndroidTVDriver(private val context: Context, override val deviceName: String = "Android TV") : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    private val TAG = "AndroidTVDriver"
    /**
     * One-thread IO scope, so writes from post() and the close in disconnect() run one at a time,
     * in the order they were launched.
     */
    private val writes = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Set by remote() and read from the writes scope, hence volatile. It is null until the remote
     * channel is open, so a post() before that fails inside its catch and is only logged.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Key and certificate, built on first use. tls and pair() both assert that neither half is
     * null.
     */
    private val identity by lazy { CryptoManager(context).getOrGenerateIdentity() }
    /**
     * Universal keys to Android keycodes; a key missing here is skipped by sendCommand(). SOURCE
     * and HDMI share one code. The digits come from NUM_n mapping to n + 7, so NUM_0 gives 7 and
     * NUM_3 gives 10.
     */
    private val keycodes = mapOf(
        POWER to 26, VOLUME_UP to 24, VOLUME_DOWN to 25, MUTE to 164, CHANNEL_UP to 166, CHANNEL_DOWN to 167,
        HOME to 3, BACK to 4, MENU to 82, SOURCE to 178, HDMI to 178, GUIDE to 172, INFO to 165,
        UP to 19, DOWN to 20, LEFT to 21, RIGHT to 22, ENTER to 23,
        PLAY to 126, PAUSE to 127, STOP to 86, REWIND to 89, FAST_FORWARD to 90,
        RED to 183, GREEN to 184, YELLOW to 185, BLUE to 186,
        SEARCH to 84, TV to 170, LETTER_C to 31, LETTER_5 to 12, LETTER_N to 42, SPACE to 62
    ) + (0..9).associate { UniversalKey.valueOf("NUM_$it") to it + 7 }

    /**
     * Built once. The key manager offers the app's single certificate chain under one alias
     * whatever key types or issuers the server lists, and it returns no server aliases because the
     * driver only acts as a client.
     */
    private val tls by lazy {
        val key = identity.first!!
        val cert = identity.second!!
        val keys = object : X509KeyManager {
            override fun chooseClientAlias(types: Array<String>?, issuers: Array<Principal>?, s: Socket?) = "app"
            override fun getClientAliases(type: String?, issuers: Array<Principal>?) = arrayOf("app")
            override fun getCertificateChain(alias: String?) = arrayOf(cert)
            override fun getPrivateKey(alias: String?) = key
            override fun getServerAliases(type: String?, issuers: Array<Principal>?): Array<String>? = null
            override fun chooseServerAlias(type: String?, issuers: Array<Principal>?, s: Socket?): String? = null
        }
        // The TV's certificate is self-signed.
        SSLContext.getInstance("TLS").apply { init(arrayOf(keys), arrayOf(trustAll), null) }.socketFactory
    }

    /**
     * Returns at once; all network work runs on a daemon thread. Pairing is tried only on a first
     * connect and only while the status is still CONNECTING. An SSLException during a reconnect,
     * after set-active or after disconnect() is rethrown to the outer catch instead of prompting
     * for a code.
     */
    override fun connect(ip: String, isReconnect: Boolean) {
        connectionStatus.value = ConnectionStatus.CONNECTING
        thread(isDaemon = true) {
            try {
                try {
                    remote(ip)
                } catch (e: SSLException) {
                    if (connectionStatus.value != ConnectionStatus.CONNECTING || isReconnect) throw e
                    Logger.i(TAG, "Certificate refused, pairing: ${e.message}")
                    pair(ip)
                    remote(ip)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Connection to $ip failed", e)
                // Closing the socket in disconnect() makes remote() throw. That exit keeps
                // DISCONNECTED instead of turning it into ERROR.
                if (connectionStatus.value != ConnectionStatus.DISCONNECTED) connectionStatus.value = ConnectionStatus.ERROR
            }
        }
    }

    override fun disconnect() {
        connectionStatus.value = ConnectionStatus.DISCONNECTED
        // The close runs on the writes scope, so frames already queued by post() go out first. The
        // close then makes the blocked read in remote() throw and end its thread.
        writes.launch { runCatching { socket?.close() } }
    }

    /**
     * For example, ENTER becomes field 10 holding varint 23 in field 1 and 3 in field 2. Keys
     * without a keycode are logged and nothing is sent.
     */
    override fun sendCommand(key: UniversalKey) {
        val code = keycodes[key]
        if (code == null) Logger.w(TAG, "No Android keycode for $key, skipped")
        // Key inject: keycode, direction SHORT.
        else post(encodeBytes(10, encodeVarintField(1, code) + encodeVarintField(2, 3)))
    }

    /**
     * Field 90 wraps the app id as a string in field 1. It is queued on the same scope as keys, so
     * it keeps its order with them.
     */
    override fun launchApp(appId: String) = post(encodeBytes(90, encodeString(1, appId)))

    /**
     * A missing socket or a failed write is logged and the frame is dropped. It is never retried
     * and it does not change the status.
     */
    private fun post(message: ByteArray) {
        writes.launch {
            try {
                write(socket!!, message)
            } catch (e: Exception) {
                Logger.e(TAG, "Send failed", e)
            }
        }
    }

    /** The remote channel: answers configure, set-active and pings until the socket fails. */
    private fun remote(ip: String) {
        // A handshake failure here reaches connect() as an SSLException, which decides whether to
        // pair. The socket is published only after the handshake succeeded.
        val s = open(ip, 6466)
        socket = s
        // Loops until readProto throws on end of stream or a closed socket. That exception leaves
        // through connect()'s catch and ends the thread.
        while (true) {
            val m = readProto(s)
            when {
                // Field 1 from the TV is answered with field 1: the number 622 in field 1, and a
                // description with the device name, fixed strings and the app's package name in
                // field 2.
                1 in m -> write(s, encodeBytes(1, encodeVarintField(1, 622) + encodeBytes(2,
                    encodeString(1, deviceName) + encodeString(2, "obdefen") + encodeVarintField(3, 1) +
                        encodeString(4, "1") + encodeString(5, context.packageName) + encodeString(6, "1.0"))))
                // Field 2 marks the channel active. It is acknowledged first, and only then is the
                // status CONNECTED, so commands are not sent before the TV accepts them.
                2 in m -> {
                    write(s, encodeBytes(2, encodeVarintField(1, 622)))
                    connectionStatus.value = ConnectionStatus.CONNECTED
                }
                // A ping in field 8 is answered in field 9 with the value from field 1 of the
                // ping, or 0 when the ping has no such field.
                8 in m -> write(s, encodeBytes(9, encodeVarintField(1, ((protoFields(m[8] as ByteArray)[1] ?: 0L) as Long).toInt())))
            }
        }
    }

    /** Pairing: request, options and configuration (6 hex symbols, input role), then the secret of the typed code. */
    private fun pair(ip: String) = open(ip, 6467).use { s ->
        try {
            // The same two-field descriptor, 3 in field 1 and 6 in field 2, goes into both the
            // options step (20) and the configuration step (30).
            val encoding = encodeVarintField(1, 3) + encodeVarintField(2, 6)
            exchange(s, 10, encodeString(1, "atvremote") + encodeString(2, deviceName))
            exchange(s, 20, encodeBytes(1, encoding) + encodeVarintField(3, 1))
            exchange(s, 30, encodeBytes(1, encoding) + encodeVarintField(2, 1))
            // The TV's public key from this socket's handshake. The secret needs it together with
            // the app's own key.
            val tv = s.session.peerCertificates[0].publicKey as RSAPublicKey
            var message = "Ingresa el código que muestra la TV"
            while (true) {
                // Blocks this thread until the user answers. A cancel or a timeout gives null,
                // which throws and ends pairing with ERROR.
                val code = PinPrompt.ask(message) ?: error("Pairing cancelled")
                if (Regex("[0-9a-fA-F]{6}").matches(code)) {
                    // Six hex digits become three bytes: "1a2b3c" gives 0x1a, 0x2b, 0x3c. The last
                    // two bytes are hashed, and the first must equal the hash's first byte.
                    val b = code.chunked(2).map { it.toInt(16).toByte() }
                    val secret = secret(identity.second!!.publicKey as RSAPublicKey, tv, byteArrayOf(b[1], b[2]))
                    // On a mismatch nothing is sent to the TV. The loop falls through to the retry
                    // message and asks again.
                    if (secret[0] == b[0]) {
                        PinPrompt.update(PairingState.CONNECTING)
                        exchange(s, 40, encodeBytes(1, secret))
                        break
                    }
                }
                // Also reached by codes that are not exactly six hex digits.
                Logger.w(TAG, "Mistyped code $code")
                message = "Código incorrecto, intenta de nuevo"
            }
            PinPrompt.update(PairingState.SUCCESS)
        } catch (e: Exception) {
            // Any failure, including a refused status or a cancel, shows ERROR in the prompt. It
            // is rethrown so that connect() reports the connection as failed.
            PinPrompt.update(PairingState.ERROR)
            throw e
        }
    }

    /** SHA-256 over both RSA moduli and exponents and the code's last two bytes. */
    private fun secret(client: RSAPublicKey, tv: RSAPublicKey, nonce: ByteArray) = MessageDigest.getInstance("SHA-256").run {
        // Order matters: client modulus, client exponent, TV modulus, TV exponent. Leading zero
        // bytes are stripped, so a modulus whose two's-complement form starts 00 C3 is hashed from
        // C3 on, while 65537 stays 01 00 01.
        listOf(client.modulus, client.publicExponent, tv.modulus, tv.publicExponent)
            .forEach { n -> update(n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()) }
        // The nonce is hashed last, through the final digest call.
        digest(nonce)
    }

    /**
     * Each pairing step wraps its body in the given field, next to 2 in field 1 and 200 in field
     * 2, then reads one reply. Any value other than 200 in the reply's field 2, including a
     * missing one, throws.
     */
    private fun exchange(s: Socket, field: Int, body: ByteArray) {
        write(s, encodeVarintField(1, 2) + encodeVarintField(2, 200) + encodeBytes(field, body))
        val status = readProto(s)[2]
        if (status != 200L) error("Pairing refused, status $status")
    }

    /**
     * Connects with a 5000 ms timeout and completes the handshake before returning, so handshake
     * errors surface at the caller.
     */
    private fun open(ip: String, port: Int) = (tls.createSocket() as SSLSocket).apply {
        connect(InetSocketAddress(ip, port), 5000)
        startHandshake()
    }

    /**
     * Synchronized on the driver, so replies from remote() and frames from post() on another
     * thread never interleave their bytes. The length prefix and the body go out in one write; a
     * 3-byte message is sent as 0x03 and then its 3 bytes.
     */
    @Synchronized
    private fun write(s: Socket, message: ByteArray) = s.outputStream.write(encodeVarint(message.size) + message)
}

/** Reads one length-prefixed message (shared with the Android TV stand-in). */
internal fun readProto(s: Socket) = s.inputStream.let { protoFields(ByteArray(readVarint(it).toInt()).also(DataInputStream(it)::readFully)) }

/**
 * Each byte adds its low 7 bits at the next shift, and a byte below 0x80 ends the number. For
 * example, 0xAC 0x02 gives 44 + (2 shl 7) = 300. End of stream throws EOFException.
 */
internal fun readVarint(i: InputStream): Long {
    var v = 0L
    var shift = 0
    while (true) {
        val b = i.read()
        if (b < 0) throw EOFException()
        v = v or ((b and 0x7F).toLong() shl shift)
        if (b < 0x80) return v
        shift += 7
    }
}

/** A message's fields by number: varints as Long, length-delimited ones as ByteArray. */
internal fun protoFields(bytes: ByteArray): Map<Int, Any> {
    val i = ByteArrayInputStream(bytes)
    // A field number that appears twice keeps only its last value.
    val m = HashMap<Int, Any>()
    while (i.available() > 0) {
        // The tag's low 3 bits are the wire type and the rest is the field number, so tag 0x12 is
        // field 2 with type 2. Only type 2 is read as bytes; every other type is read as a varint.
        val tag = readVarint(i).toInt()
        m[tag shr 3] = if (tag and 7 == 2) ByteArray(readVarint(i).toInt()).also { i.read(it) } else readVarint(i)
    }
    return m
}
