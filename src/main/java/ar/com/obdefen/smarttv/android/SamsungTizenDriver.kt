/*
 * Controls the TV over a JSON WebSocket. connect() opens the TLS socket on 8002 with the token
 * stored for the address, and falls back once to the plain socket on 8001 when that fails while
 * still connecting. The ms.channel.connect event sets CONNECTED and may hand out a token, which is
 * saved for the next connect. An unauthorized event, a close or a later failure goes through
 * lost(), which ignores sockets that are no longer current. Keys and app launches are JSON
 * messages on the current socket, dropped with a warning when there is none.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import android.util.Base64
import ar.com.obdefen.smarttv.android.UniversalKey.*
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Samsung Tizen TVs through their remote-control WebSocket: TLS on port 8002 with the token the TV
 * hands out once (kept per IP), or plain on 8001 where 8002 does not answer.
 */
class SamsungTizenDriver(context: Context, override val deviceName: String = "Samsung TV") : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    private val tokens = context.getSharedPreferences("samsung_tokens", Context.MODE_PRIVATE)
    /**
     * The app name goes into the URL as Base64 without line breaks, so "Remote" becomes
     * "UmVtb3Rl".
     */
    private val appName = Base64.encodeToString(context.getString(R.string.app_name).toByteArray(), Base64.NO_WRAP)
    @Volatile private var socket: WebSocket? = null

    override fun connect(ip: String, isReconnect: Boolean) {
        connectionStatus.value = ConnectionStatus.CONNECTING
        open(ip, true)
    }

    /** Synchronized with the callbacks, so a fast failure sees the socket it belongs to. */
    @Synchronized
    private fun open(ip: String, secure: Boolean) {
        val path = "/api/v2/channels/samsung.remote.control?name=$appName"
        // Only the 8002 URL carries the token; the plain URL on 8001 carries just the name.
        val url = if (secure) "wss://$ip:8002$path&token=${tokens.getString(ip, "")}" else "ws://$ip:8001$path"
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = JSONObject(text)
                when (msg.optString("event")) {
                    "ms.channel.connect" -> {
                        // Only a non-empty token is stored, so a connect whose event carries none
                        // keeps the earlier token.
                        msg.optJSONObject("data")?.optString("token")?.takeIf { it.isNotEmpty() }?.let {
                            tokens.edit().putString(ip, it).apply()
                        }
                        Logger.i(TAG, "Connected to $ip:${if (secure) 8002 else 8001}")
                        connectionStatus.value = ConnectionStatus.CONNECTED
                    }
                    "ms.channel.unauthorized" -> lost(webSocket, "Unauthorized by $ip")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, "Closed by $ip")

            // Locks the driver like open() and lost(), so the current-socket check and the reopen
            // happen together. The 8001 socket has secure false, so its own failure goes to
            // lost(): the fallback happens at most once.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@SamsungTizenDriver) {
                if (secure && webSocket === socket && connectionStatus.value == ConnectionStatus.CONNECTING) {
                    Logger.w(TAG, "8002 failed on $ip (${t.message}), trying 8001")
                    open(ip, false)
                } else {
                    lost(webSocket, "Socket to $ip failed: ${t.message}")
                }
            }
        })
    }

    /** The current socket ended without disconnect(): ERROR. */
    @Synchronized
    private fun lost(webSocket: WebSocket, why: String) {
        // Cancels first, even a socket that is no longer current, so no old socket stays open.
        webSocket.cancel()
        if (webSocket !== socket) return
        socket = null
        Logger.e(TAG, why)
        connectionStatus.value = ConnectionStatus.ERROR
    }

    override fun disconnect() {
        // The field is cleared before the close, so callbacks from this socket find it stale and
        // lost() does not turn DISCONNECTED into ERROR.
        socket?.also { socket = null }?.close(1000, null)
        connectionStatus.value = ConnectionStatus.DISCONNECTED
    }

    override fun sendCommand(key: UniversalKey) {
        // Keys not listed here go as KEY_ plus their name without NUM_, so NUM_5 sends KEY_5 and
        // POWER sends KEY_POWER.
        val name = when (key) {
            VOLUME_UP -> "VOLUP"
            VOLUME_DOWN -> "VOLDOWN"
            CHANNEL_UP -> "CHUP"
            CHANNEL_DOWN -> "CHDOWN"
            BACK -> "RETURN"
            FAST_FORWARD -> "FF"
            NETFLIX, YOUTUBE, PRIME_VIDEO, DISNEY, SPOTIFY, APPLE_TV, FLOW, TWITCH, LETTER_C, LETTER_5, LETTER_N, SPACE -> {
                Logger.w(TAG, "No Samsung key for $key, skipped")
                return
            }
            else -> key.name.removePrefix("NUM_")
        }
        send(JSONObject().put("method", "ms.remote.control").put("params", JSONObject()
            .put("Cmd", "Click").put("DataOfCmd", "KEY_$name").put("Option", "false").put("TypeOfRemote", "SendRemoteKey")))
    }

    override fun launchApp(appId: String) {
        // App ids that start with org.tizen. launch as native apps; all others launch as deep
        // links.
        val type = if (appId.startsWith("org.tizen.")) "NATIVE_LAUNCH" else "DEEP_LINK"
        send(JSONObject().put("method", "ms.channel.emit").put("params", JSONObject().put("event", "ed.apps.launch")
            .put("to", "host").put("data", JSONObject().put("appId", appId).put("action_type", type))))
    }

    private fun send(msg: JSONObject) {
        socket?.send(msg.toString()) ?: Logger.w(TAG, "Not connected, dropped $msg")
    }

    /**
     * Shared by all instances: one OkHttpClient, built on first use.
     */
    private companion object {
        const val TAG = "SamsungTizenDriver"
        /** The TVs' certificate on 8002 is self-signed. */
        val client: OkHttpClient by lazy { OkHttpClient.Builder().trustingTvs().build() }
    }
}
