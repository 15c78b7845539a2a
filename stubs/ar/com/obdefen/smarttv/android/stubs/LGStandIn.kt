// Stand-in for an LG webOS TV on 127.0.0.102: SSAP over a WebSocket on port 3000 (register with a
// client key, requests, the pointer input socket) and description.xml on port 8080 for the scanner.
package ar.com.obdefen.smarttv.android.stubs

import java.util.Collections
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * An LG webOS TV: makes a client key at the first register (after the prompt), accepts it later,
 * answers requests only on registered sockets and hands out a pointer input socket.
 */
object LGStandIn {
    private const val IP = "127.0.0.102"
    private val keys = Collections.synchronizedSet(mutableSetOf<String>())
    private val registered = Collections.synchronizedSet(mutableSetOf<WebSocket>())
    private val pointerPaths = Collections.synchronizedSet(mutableSetOf<String>())

    fun start() {
        StandInTVs.http(IP, 8080) {
            MockResponse().setBody("<root><device><friendlyName>LG Living</friendlyName><manufacturer>LG Electronics</manufacturer><modelName>webOS TV</modelName></device></root>")
        }
        StandInTVs.http(IP, 3000) {
            when (it.path) {
                "/" -> MockResponse().withWebSocketUpgrade(ssap)
                in pointerPaths -> MockResponse().withWebSocketUpgrade(pointer)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private val ssap = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            val payload = msg.optJSONObject("payload") ?: JSONObject()
            fun answer(type: String, body: JSONObject, error: String? = null) {
                webSocket.send(JSONObject().put("type", type).put("id", msg.opt("id")).put("error", error).put("payload", body).toString())
            }
            if (msg.optString("type") == "register") {
                var key = payload.optString("client-key")
                // A real TV waits for the user to accept the prompt before registering; this stub
                // accepts at once and answers "registered" right after the PROMPT response.
                if (key.isEmpty()) {
                    say("prompt shown")
                    answer("response", JSONObject().put("pairingType", "PROMPT").put("returnValue", true))
                    key = UUID.randomUUID().toString().replace("-", "")
                    keys += key
                    say("prompt accepted, client-key $key")
                } else if (key in keys) {
                    say("register with client-key $key")
                } else {
                    say("unknown client-key $key")
                    return answer("error", JSONObject(), "401 unknown client-key")
                }
                registered += webSocket
                return answer("registered", JSONObject().put("client-key", key))
            }
            val uri = msg.optString("uri").removePrefix("ssap://")
            if (webSocket !in registered) return answer("error", JSONObject(), "401 insufficient permissions")
            val result = JSONObject().put("returnValue", true)
            when (uri) {
                "system.launcher/launch" -> say("launch ${payload.optString("id")}")
                "com.webos.service.networkinput/getPointerInputSocket" -> {
                    val path = "/resources/${UUID.randomUUID()}/netinput.pointer.sock"
                    pointerPaths += path
                    result.put("socketPath", "ws://$IP:3000$path")
                    say("pointer socket $path")
                }
                else -> say("request $uri ${if (payload.length() > 0) payload else ""}".trim())
            }
            answer("response", result)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            registered -= webSocket
        }
    }

    private val pointer = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val fields = text.lines().filter { ":" in it }.associate { it.substringBefore(":") to it.substringAfter(":") }
            // Only button messages are recorded; the pointer moves, clicks and scrolls that a real
            // TV acts on are ignored.
            if (fields["type"] == "button") say("button ${fields["name"]}")
        }
    }

    private fun say(event: String) = StandInTVs.say("LG", event)
}
