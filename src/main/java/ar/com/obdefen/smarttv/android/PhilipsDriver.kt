/*
 * Pairs with the TV and controls it over HTTPS with digest auth. connect() uses the device id and
 * key stored for the address or, on a first connect, runs pair(); it then checks them with a GET
 * of system and keeps the working client. pair() asks the TV for an auth key, waits for the PIN
 * through PinPrompt, signs timestamp and PIN with HMAC-SHA1 and grants the pairing, storing the
 * credentials in a process-wide map. Keys and launches are JSON posts, each made on a new thread
 * with the kept client, so nothing is sent until a connect has succeeded.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.ConnectionStatus.*
import ar.com.obdefen.smarttv.android.UniversalKey.*
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Philips TV: JointSpace API v6 over HTTPS (port 1926, self-signed certificate), paired with the
 * PIN the TV shows; every call with Digest auth through DigestAuthHelper.
 */
class PhilipsDriver(override val deviceName: String, private val ip: String) : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(DISCONNECTED)
    /**
     * Set only after the system check passes; while it is null, post() drops commands.
     */
    private var client: OkHttpClient? = null

    override fun connect(ip: String, isReconnect: Boolean) {
        connectionStatus.value = CONNECTING
        // Pairing can block this thread for up to five minutes in PinPrompt.ask while the user
        // reads the PIN.
        thread {
            connectionStatus.value = try {
                // A reconnect never pairs, so without stored credentials it fails with Not paired.
                // A cancelled PIN, where pair() returns null, fails the same way.
                val (user, key) = paired[ip] ?: (if (isReconnect) null else pair()) ?: error("Not paired")
                val c = http(user, key)
                // check throws unless the answer is 200, which ends in ERROR.
                check(call(c, "system").use { it.code == 200 })
                client = c
                CONNECTED
            } catch (e: Exception) {
                Logger.e("Philips", "Connect failed", e)
                ERROR
            }
        }
    }

    private fun pair(): Pair<String, String>? {
        // A new device id for each pairing: the first 16 characters of a random UUID, such as
        // 1b4e28ba-2fa1-11.
        val id = UUID.randomUUID().toString().take(16)
        val device = mapOf("device_name" to deviceName, "device_os" to "Android", "app_name" to "Remote",
            "type" to "native", "app_id" to "app.id", "id" to id)
        val body = JSONObject(mapOf("scope" to listOf("read", "write", "control"), "device" to device))
        // Sent with the new id and an empty password. The reply must carry a body with auth_key
        // and timestamp, or the following lines throw.
        val tv = call(http(id, ""), "pair/request", body).use { JSONObject(it.body!!.string()) }
        val key = tv.getString("auth_key")
        val time = tv.get("timestamp")
        // A cancel returns null, which connect() turns into Not paired.
        val pin = PinPrompt.ask("Ingresa el PIN que muestra la TV") ?: return null
        PinPrompt.update(PairingState.CONNECTING)
        // HMAC-SHA1 keyed with the Base64-decoded SECRET over the timestamp followed by the PIN:
        // timestamp 1234 and PIN 5678 sign "12345678". The lowercase hex of the MAC is then
        // Base64-encoded.
        val hex = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA1")) }
            .doFinal("$time$pin".toByteArray()).joinToString("") { "%02x".format(it) }
        val auth = mapOf("auth_AppId" to "1", "pin" to pin, "auth_timestamp" to time,
            "auth_signature" to Base64.getEncoder().encodeToString(hex.toByteArray()))
        // The grant uses the TV's auth key as digest password; any 2xx answer counts as success.
        val ok = call(http(id, key), "pair/grant", JSONObject(mapOf("auth" to auth, "device" to device))).use { it.isSuccessful }
        PinPrompt.update(if (ok) PairingState.SUCCESS else PairingState.ERROR)
        // Only a granted pairing is stored, keyed by address and kept for the life of the process.
        return if (ok) (id to key).also { paired[ip] = it } else null
    }

    /**
     * Every call site builds its own client with the given digest credentials, extended by
     * trustingTvs().
     */
    private fun http(user: String, password: String) = DigestAuthHelper.createAuthenticatedClient(user, password)
        .newBuilder().trustingTvs().build()

    /**
     * With a body, the call is a POST of its toString() as JSON; without one it is a GET. It
     * blocks the calling thread and returns the open response, which callers close.
     */
    private fun call(c: OkHttpClient, path: String, body: Any? = null) = c.newCall(
        Request.Builder().url("https://$ip:1926/6/$path")
            .apply { body?.let { post("$it".toRequestBody("application/json".toMediaType())) } }.build()
    ).execute()

    override fun disconnect() {
        client = null
        connectionStatus.value = DISCONNECTED
    }

    override fun sendCommand(key: UniversalKey) {
        // Key name in camel case: VOLUME_UP gives VolumeUp. For channels, drop(7) removes
        // "Channel", so CHANNEL_UP becomes ChannelStepUp.
        val camel = key.name.split("_").joinToString("") { it.lowercase().replaceFirstChar(Char::uppercaseChar) }
        val name = when (key) {
            POWER -> "Standby"
            CHANNEL_UP, CHANNEL_DOWN -> "ChannelStep" + camel.drop(7)
            EXIT -> "Back"
            MENU -> "Adjust"
            TOOLS -> "Options"
            ENTER -> "Confirm"
            SEARCH -> "Find"
            TV -> "WatchTV"
            in UP..RIGHT -> "Cursor$camel"
            in NUM_0..NUM_9 -> "Digit" + key.name.last()
            in RED..BLUE -> camel + "Colour"
            in VOLUME_UP..BACK, SOURCE, INFO, in PLAY..FAST_FORWARD -> camel
            else -> {
                Logger.w("Philips", "No key for $key")
                return
            }
        }
        post("input/key", "{\"key\":\"$name\"}")
    }

    override fun launchApp(appId: String) = post("activities/launch", "{\"intent\":{\"component\":{\"packageName\":\"$appId\"}}}")

    /**
     * Each command runs on its own thread, so two quick keys can reach the TV in either order.
     * Failures are only logged.
     */
    private fun post(path: String, body: String) {
        val c = client ?: return
        thread { runCatching { call(c, path, body).close() }.onFailure { Logger.e("Philips", "$path failed", it) } }
    }

    private companion object {
        const val SECRET = "JCqdB9JfzOBkYXyeAi7TZ9a2yoembfCzMYetFvUaURl2Ewu1GZSYgut6aAjXUPNg1mRKXSaFVf08daTYwPwNqYbB"
        // Device id and auth key per IP
        val paired = ConcurrentHashMap<String, Pair<String, String>>()
    }
}
