/*
 * Controls the TV with HTTP on port 55000. connect() fetches ddd.xml, and a 200 answer sets
 * CONNECTED; keys and app launches are SOAP envelopes posted to control_0. All calls run one at a
 * time on a one-thread IO scope, so they reach the TV in the order they were made. Any non-200
 * answer or IO failure sets ERROR, even for a key press after a good connect. disconnect() only
 * changes the status and leaves queued calls running.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.ConnectionStatus.*
import ar.com.obdefen.smarttv.android.UniversalKey.*
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Service type used both in the SOAPACTION header and as the namespace of the action element.
 */
private const val URN = "urn:panasonic-com:service:p00NetworkControl:1"

/**
 * Panasonic Viera driver: the network remote's SOAP service on port 55000 (X_SendKey, X_LaunchApp).
 */
class PanasonicDriver(override val deviceName: String, private var ip: String) : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(DISCONNECTED)
    private val http = OkHttpClient()
    private val io = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    override fun connect(ip: String, isReconnect: Boolean) {
        // The address is stored before the call, so later keys go to the latest address.
        this.ip = ip
        connectionStatus.value = CONNECTING
        call("ddd.xml")
    }

    override fun disconnect() {
        connectionStatus.value = DISCONNECTED
    }

    /**
     * Codes are sent as NRC_<code>-ONOFF: VOLUME_UP gives NRC_VOLUP-ONOFF, NUM_7 gives
     * NRC_D7-ONOFF, and keys in the name group give, for example, NRC_POWER-ONOFF.
     */
    override fun sendCommand(key: UniversalKey) {
        val code = when (key) {
            VOLUME_UP -> "VOLUP"
            VOLUME_DOWN -> "VOLDOWN"
            CHANNEL_UP -> "CH_UP"
            CHANNEL_DOWN -> "CH_DOWN"
            BACK -> "RETURN"
            SOURCE -> "CHG_INPUT"
            GUIDE -> "EPG"
            TOOLS -> "SUBMENU"
            EXIT -> "CANCEL"
            REWIND -> "REW"
            FAST_FORWARD -> "FF"
            // HDMI always selects the first input.
            HDMI -> "HDMI1"
            POWER, MUTE, HOME, MENU, INFO, UP, DOWN, LEFT, RIGHT, ENTER, PLAY, PAUSE, STOP, NETFLIX,
            RED, GREEN, YELLOW, BLUE, TV -> key.name
            in NUM_0..NUM_9 -> "D" + key.name.last()
            else -> {
                Logger.w("PanasonicDriver", "No NRC code for $key")
                return
            }
        }
        soap("X_SendKey", "<X_KeyEvent>NRC_$code-ONOFF</X_KeyEvent>")
    }

    override fun launchApp(appId: String) {
        soap("X_LaunchApp", "<X_AppType>vc_app</X_AppType><X_LaunchKeyword>product_id=$appId</X_LaunchKeyword>")
    }

    /**
     * For a key, the header is SOAPACTION "urn:…:1#X_SendKey", and the body wraps the arguments in
     * u:X_SendKey inside the SOAP Body.
     */
    private fun soap(action: String, args: String) = call("control_0") {
        header("SOAPACTION", "\"$URN#$action\"").post(
            ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$URN\">$args</u:$action>" +
                "</s:Body></s:Envelope>").toRequestBody("text/xml; charset=utf-8".toMediaType())
        )
    }

    /** Sends the request off the main thread, in order; a failure is ERROR, the connect answer CONNECTED. */
    private fun call(path: String, build: Request.Builder.() -> Unit = {}) = io.launch {
        // An IO error becomes code 0, so it takes the same ERROR branch as a non-200 answer.
        val code = try {
            http.newCall(Request.Builder().url("http://$ip:55000/nrc/$path").apply(build).build()).execute().use { it.code }
        } catch (e: IOException) {
            Logger.e("PanasonicDriver", "$path failed", e)
            0
        }
        if (code != 200) {
            Logger.w("PanasonicDriver", "$path answered $code")
            connectionStatus.value = ERROR
        } else if (path == "ddd.xml") {
            connectionStatus.value = CONNECTED
        }
    }
}
