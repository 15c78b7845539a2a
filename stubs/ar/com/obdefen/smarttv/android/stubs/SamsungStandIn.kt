// Stand-in for a Samsung Tizen TV: its /api/v2/ info and the remote-control WebSocket, plain on port
// 8001 and TLS on 8002, where it hands out a token when the prompt is accepted and checks it later.
package ar.com.obdefen.smarttv.android.stubs

import java.util.Base64
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** The Samsung TV "Samsung Sala" on 127.0.0.101; the user accepts every connection prompt. */
object SamsungStandIn {
    private const val NAME = "Samsung Sala"
    private val tokens = mutableSetOf<String>()

    fun start() {
        StandInTVs.http("127.0.0.101", 8001) { answer(it, false) }
        StandInTVs.http("127.0.0.101", 8002, https = true) { answer(it, true) }
    }

    private fun answer(request: RecordedRequest, secure: Boolean): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/api/v2/" -> MockResponse().setBody(JSONObject().put("name", NAME).put("device", JSONObject().put("name", NAME)).toString())
            "/api/v2/channels/samsung.remote.control" -> MockResponse().withWebSocketUpgrade(
                remote(secure, url.queryParameter("token"), String(Base64.getDecoder().decode(url.queryParameter("name").orEmpty())))
            )
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** One remote-control session; on 8002 a missing token gets a new one and an unknown one is refused. */
    private fun remote(secure: Boolean, token: String?, app: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            val data = JSONObject()
            when {
                !secure -> Unit
                token.isNullOrEmpty() -> {
                    val made = (10000000..99999999).random().toString()
                    synchronized(tokens) { tokens += made }
                    StandInTVs.say("Samsung", "prompt for $app accepted, token $made")
                    data.put("token", made)
                }
                synchronized(tokens) { token in tokens } -> StandInTVs.say("Samsung", "token $token accepted")
                else -> {
                    StandInTVs.say("Samsung", "unauthorized token $token")
                    webSocket.send(JSONObject().put("event", "ms.channel.unauthorized").toString())
                    webSocket.close(1000, null)
                    return
                }
            }
            // The connect event's data here carries at most the new token, without the client list
            // and id a real TV sends.
            webSocket.send(JSONObject().put("event", "ms.channel.connect").put("data", data).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            val params = msg.getJSONObject("params")
            when (msg.getString("method")) {
                "ms.remote.control" -> StandInTVs.say("Samsung", "key ${params.getString("DataOfCmd")}")
                "ms.channel.emit" -> if (params.getString("event") == "ed.apps.launch") {
                    StandInTVs.say("Samsung", "launch ${params.getJSONObject("data").getString("appId")}")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
