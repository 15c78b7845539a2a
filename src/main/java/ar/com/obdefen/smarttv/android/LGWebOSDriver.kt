/*
 * Controls the TV over a JSON WebSocket. connect() opens it and sends register with the client key
 * stored for that address. The registered reply stores the new key and requests a pointer socket,
 * and the response that carries socketPath opens that second socket and sets CONNECTED. Volume,
 * power, channel, media and launch go as numbered requests on the main socket, while navigation,
 * colour and digit keys go as text frames on the pointer socket. fail() and close() tear down both
 * sockets, and fail() ignores events from a socket that is no longer current.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import ar.com.obdefen.smarttv.android.UniversalKey.*
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * LG webOS TV over SSAP: a WebSocket on port 3000 for register and requests, and the pointer
 * input socket the TV hands out for the navigation buttons. The client key is kept per IP.
 */
class LGWebOSDriver(context: Context, override val deviceName: String) : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    /**
     * Maps each TV address to the client key it granted. Without a stored key, JSONObject.put with
     * null leaves client-key out of the register payload.
     */
    private val prefs = context.getSharedPreferences("lg_tokens", Context.MODE_PRIVATE)
    private val client = OkHttpClient()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var pointer: WebSocket? = null
    /**
     * Request ids run req_0, req_1 and so on. Responses are not matched to them, only checked for
     * socketPath or pairingType.
     */
    private var nextId = 0
    /**
     * Local mute state, flipped on each MUTE and never read back from the TV; it starts false for
     * each driver.
     */
    private var muted = false

    /** Synchronized with fail(), so a fast failure sees the socket it belongs to. */
    @Synchronized
    override fun connect(ip: String, isReconnect: Boolean) {
        connectionStatus.value = ConnectionStatus.CONNECTING
        val payload = JSONObject().put("pairingType", "PROMPT").put("client-key", prefs.getString(ip, null))
            .put("manifest", JSONObject().put("manifestVersion", 1).put("appVersion", "1.0").put("permissions", JSONArray(listOf(
                "LAUNCH", "CONTROL_AUDIO", "CONTROL_POWER", "CONTROL_INPUT_TV", "CONTROL_INPUT_MEDIA_PLAYBACK", "CONTROL_MOUSE_AND_KEYBOARD"
            ))))
        // The listener's callbacks run on OkHttp threads and receive this socket, which fail()
        // compares with ws.
        ws = client.newWebSocket(Request.Builder().url("ws://$ip:3000").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "register").put("id", "register").put("payload", payload).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = JSONObject(text)
                val body = msg.optJSONObject("payload") ?: JSONObject()
                when (msg.optString("type")) {
                    "registered" -> {
                        // The key is stored first, so later connects to this address register
                        // without the prompt.
                        prefs.edit().putString(ip, body.getString("client-key")).apply()
                        Logger.i(TAG, "Registered with $ip")
                        request("com.webos.service.networkinput/getPointerInputSocket")
                    }
                    // Connected once the pointer socket is there too, so the first button is not lost.
                    "response" -> if (body.has("socketPath")) {
                        // The pointer socket has an empty listener, so its failures are not
                        // reported; it is closed only through close().
                        pointer = client.newWebSocket(Request.Builder().url(body.getString("socketPath")).build(), object : WebSocketListener() {})
                        connectionStatus.value = ConnectionStatus.CONNECTED
                    } else if (body.has("pairingType")) Logger.i(TAG, "Accept the prompt on the TV")
                    "error" -> if (connectionStatus.value == ConnectionStatus.CONNECTING) fail(webSocket, msg.optString("error"), null)
                    else Logger.w(TAG, "TV error: ${msg.optString("error")}")
                }
            }

            // A close started by the TV counts as a failure. After disconnect() or close(), ws is
            // already null, so fail() returns early.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = fail(webSocket, "Closed by TV", null)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fail(webSocket, "Connection failed", t)
        })
    }

    @Synchronized
    private fun fail(webSocket: WebSocket, message: String, t: Throwable?) {
        // After close() or a newer connect(), ws no longer matches, so the event is ignored and
        // the status set by that step stays.
        if (webSocket != ws) return
        Logger.e(TAG, message, t)
        close()
        connectionStatus.value = ConnectionStatus.ERROR
    }

    /**
     * ws is cleared before the close, so callbacks triggered by closing are treated as stale by
     * fail().
     */
    private fun close() {
        val old = ws
        ws = null
        old?.close(1000, null)
        pointer?.close(1000, null)
        pointer = null
    }

    override fun disconnect() {
        close()
        connectionStatus.value = ConnectionStatus.DISCONNECTED
    }

    private fun request(uri: String, payload: JSONObject? = null) {
        // A null payload is left out by JSONObject.put. Nothing is sent while ws is null.
        ws?.send(JSONObject().put("type", "request").put("id", "req_${nextId++}").put("uri", "ssap://$uri").put("payload", payload).toString())
    }

    override fun sendCommand(key: UniversalKey) {
        when (key) {
            VOLUME_UP -> request("audio/volumeUp")
            VOLUME_DOWN -> request("audio/volumeDown")
            MUTE -> {
                muted = !muted
                request("audio/setMute", JSONObject().put("mute", muted))
            }
            // POWER only turns the TV off.
            POWER -> request("system/turnOff")
            CHANNEL_UP -> request("tv/channelUp")
            CHANNEL_DOWN -> request("tv/channelDown")
            // These go by lowercase key name, so PLAY requests media.controls/play.
            PLAY, PAUSE, STOP, REWIND -> request("media.controls/${key.name.lowercase()}")
            FAST_FORWARD -> request("media.controls/fastForward")
            // Buttons go by key name as it stands, for example name:HOME. Digits send only their
            // last character, so NUM_7 sends name:7.
            UP, DOWN, LEFT, RIGHT, ENTER, BACK, HOME, EXIT, MENU, INFO, RED, GREEN, YELLOW, BLUE -> button(key.name)
            in NUM_0..NUM_9 -> button(key.name.takeLast(1))
            else -> Logger.w(TAG, "No webOS key for $key")
        }
    }

    private fun button(name: String) {
        // Frames are name:value lines ended by a blank line. Without a pointer socket the key is
        // logged and dropped.
        pointer?.send("type:button\nname:$name\n\n") ?: Logger.w(TAG, "No pointer socket for $name")
    }

    override fun launchApp(appId: String) = request("system.launcher/launch", JSONObject().put("id", appId))

    private companion object {
        const val TAG = "LGWebOSDriver"
    }
}
