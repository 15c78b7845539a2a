/*
 * Controls a Vizio SmartCast TV through JSON calls over HTTPS on port 7345, each carrying the
 * paired token in the AUTH header. connect reads the power mode to see whether the TV answers.
 * Keys and app launches are PUTs queued on a one-at-a-time IO scope, so they reach the TV in call
 * order. Every call goes through call(), which turns STATUS.RESULT into a boolean and logs
 * refusals and exceptions instead of throwing; only connect turns that boolean into a status.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.ConnectionStatus.*
import ar.com.obdefen.smarttv.android.UniversalKey.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// The TV's certificate is self-signed.
private val client = OkHttpClient.Builder().trustingTvs().build()

/** A SmartCast call on port 7345: PUT with a body, else GET; AUTH header when a token is given. */
internal fun smartCast(ip: String, path: String, body: JSONObject?, token: String?): JSONObject {
    val request = Request.Builder().url("https://$ip:7345$path")
    token?.let { request.header("AUTH", it) }
    body?.let { request.put(it.toString().toRequestBody("application/json".toMediaType())) }
    // Blocks the calling thread and does not check the HTTP code; a missing body, or one that
    // isn't a JSON object, throws to the caller.
    return client.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
}

/** Whether the answer's STATUS.RESULT is SUCCESS. */
internal fun JSONObject.succeeded() = optJSONObject("STATUS")?.optString("RESULT") == "SUCCESS"

/** SmartCast CODESET and CODE of each key. */
private val codes = mapOf(
    POWER to (11 to 2), VOLUME_UP to (5 to 1), VOLUME_DOWN to (5 to 0), MUTE to (5 to 4),
    CHANNEL_UP to (8 to 1), CHANNEL_DOWN to (8 to 0), HOME to (4 to 15), BACK to (4 to 0),
    MENU to (4 to 8), SOURCE to (7 to 1), INFO to (4 to 6), EXIT to (9 to 0),
    UP to (3 to 8), DOWN to (3 to 0), LEFT to (3 to 1), RIGHT to (3 to 7), ENTER to (3 to 2),
    PLAY to (2 to 3), PAUSE to (2 to 2), REWIND to (2 to 1), FAST_FORWARD to (2 to 0)
)

/**
 * Vizio SmartCast TV over HTTPS (port 7345), with the auth token from VizioPairingSession.
 */
class VizioDriver(override val deviceName: String, private val ip: String, private val token: String) : SmartTVDriver {
    // CONNECTING is set on the caller's thread, and the outcome is set later from the IO scope.
    override val connectionStatus = MutableStateFlow(DISCONNECTED)
    // One call at a time, in order.
    private val io = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    override fun connect(ip: String, isReconnect: Boolean) {
        connectionStatus.value = CONNECTING
        io.launch { connectionStatus.value = if (call("/state/device/power_mode", null)) CONNECTED else ERROR }
    }

    override fun disconnect() {
        connectionStatus.value = DISCONNECTED
    }

    override fun sendCommand(key: UniversalKey) {
        // .let {} turns the log call into Unit so the early return fits sendCommand's type; an
        // unmapped key sends nothing.
        val (set, code) = codes[key] ?: return Logger.w("Vizio", "No SmartCast key for $key").let {}
        val press = JSONObject().put("CODESET", set).put("CODE", code).put("ACTION", "KEYPRESS")
        io.launch { call("/key_command/", JSONObject().put("KEYLIST", JSONArray().put(press))) }
    }

    override fun launchApp(appId: String) {
        val app = JSONObject().put("NAME_SPACE", 4).put("APP_ID", appId).put("MESSAGE", JSONObject.NULL)
        io.launch { call("/app/launch", JSONObject().put("VALUE", app)) }
    }

    /** Whether the TV took the call; logs a refusal or no answer. */
    private fun call(path: String, body: JSONObject?) = try {
        smartCast(ip, path, body, token).succeeded().also { if (!it) Logger.w("Vizio", "$ip refused $path") }
    } catch (e: Exception) {
        Logger.e("Vizio", "$path failed on $ip", e)
        false
    }
}
