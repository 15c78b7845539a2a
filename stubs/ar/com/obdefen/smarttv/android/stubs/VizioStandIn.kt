// Stand-in for a Vizio SmartCast TV: its HTTPS API on port 7345 (PIN pairing, power mode, keys, app
// launch) and the device description on port 8008 that the scanner reads.
package ar.com.obdefen.smarttv.android.stubs

import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The Vizio TV on 127.0.0.105. Pairing shows (prints) a 4-digit PIN; the right PIN gets an auth
 * token, which every later call must carry in its AUTH header.
 */
object VizioStandIn {
    private var pin = ""
    private var pairingToken = 0
    private val tokens = mutableSetOf<String>()

    fun start() {
        StandInTVs.http("127.0.0.105", 7345, https = true, ::answer)
        StandInTVs.http("127.0.0.105", 8008) {
            if (it.path != "/ssdp/device-desc.xml") MockResponse().setResponseCode(404)
            else MockResponse().setBody("<root><device><manufacturer>VIZIO</manufacturer></device></root>")
        }
    }

    private fun say(event: String) = StandInTVs.say("Vizio", event)

    private fun status(result: String, item: JSONObject? = null): MockResponse {
        val status = JSONObject().put("RESULT", result)
        return MockResponse().setBody(JSONObject().put("STATUS", status).put("ITEM", item).toString())
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
        // Power mode always answers 1 (on) here, whatever power keys were sent, while a real TV
        // reports its actual state.
        return when (val path = request.path) {
            "/pairing/start" -> {
                pin = "%04d".format(Random.nextInt(10000))
                pairingToken = Random.nextInt(1, 1000000)
                say("PIN $pin (pairing token $pairingToken)")
                status("SUCCESS", JSONObject().put("PAIRING_REQ_TOKEN", pairingToken).put("CHALLENGE_TYPE", 1))
            }
            "/pairing/pair" -> if (pin.isNotEmpty() && body.optString("RESPONSE_VALUE") == pin &&
                body.optInt("PAIRING_REQ_TOKEN") == pairingToken
            ) {
                val token = "%08x".format(Random.nextInt())
                tokens += token
                pin = ""
                say("paired ${body.optString("DEVICE_ID")}, token $token")
                status("SUCCESS", JSONObject().put("AUTH_TOKEN", token))
            } else {
                say("wrong PIN ${body.optString("RESPONSE_VALUE")}")
                status("CHALLENGE_INCORRECT")
            }
            else -> if (request.getHeader("AUTH") !in tokens) {
                say("refused token ${request.getHeader("AUTH")}")
                status("INVALID_AUTH").setResponseCode(403)
            } else when (path) {
                "/state/device/power_mode" -> status("SUCCESS", JSONObject().put("CNAME", "power_mode").put("VALUE", 1))
                "/key_command/" -> {
                    val keys = body.getJSONArray("KEYLIST")
                    for (i in 0 until keys.length()) {
                        keys.getJSONObject(i).let { say("key ${it.get("CODESET")}/${it.get("CODE")}") }
                    }
                    status("SUCCESS")
                }
                "/app/launch" -> {
                    say("launch ${body.getJSONObject("VALUE").opt("APP_ID")}")
                    status("SUCCESS")
                }
                else -> status("URI_NOT_FOUND").setResponseCode(404)
            }
        }
    }
}
