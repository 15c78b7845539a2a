// Stand-in for a Philips Android TV's JointSpace API (v6) on 127.0.0.108:1926 over TLS.
package ar.com.obdefen.smarttv.android.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Pairing makes and prints a PIN, checks the signed grant and registers the device id and auth key
 * as a Digest user; every other call is checked with Digest auth (qop=auth) and prints its key or launch.
 */
object PhilipsStandIn {
    private const val SECRET = "JCqdB9JfzOBkYXyeAi7TZ9a2yoembfCzMYetFvUaURl2Ewu1GZSYgut6aAjXUPNg1mRKXSaFVf08daTYwPwNqYbB"
    private const val REALM = "XTV"
    private val users = ConcurrentHashMap<String, String>()
    private val pending = ConcurrentHashMap<String, List<String>>() // id -> auth key, PIN, timestamp
    private val nonces = ConcurrentHashMap.newKeySet<String>()

    fun start() {
        StandInTVs.http("127.0.0.108", 1926, https = true, answer = ::answer)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path
        val json = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
        if (path == "/6/pair/request") {
            val id = json.getJSONObject("device").getString("id")
            val pin = "%04d".format(Random.nextInt(10000))
            val key = UUID.randomUUID().toString()
            val time = System.currentTimeMillis() / 1000
            pending[id] = listOf(key, pin, "$time")
            StandInTVs.say("Philips", "PIN $pin")
            return reply("""{"error_id":"SUCCESS","auth_key":"$key","timestamp":$time,"timeout":60}""")
        }
        val user = digestUser(request) { if (path == "/6/pair/grant") pending[it]?.get(0) else users[it] }
        if (user == null) {
            val nonce = UUID.randomUUID().toString()
            nonces += nonce
            return MockResponse().setResponseCode(401)
                .addHeader("WWW-Authenticate", "Digest realm=\"$REALM\", qop=\"auth\", nonce=\"$nonce\"")
        }
        // Only these four paths exist here. The real JointSpace API also serves others, such as
        // powerstate and audio/volume, which get 404 from this stub.
        when (path) {
            "/6/pair/grant" -> {
                val (key, pin, time) = pending.remove(user)!!
                val auth = json.getJSONObject("auth")
                if (auth.getString("pin") != pin || auth.getString("auth_signature") != sign(time + pin)) {
                    StandInTVs.say("Philips", "PIN refused")
                    return reply("""{"error_id":"INVALID_PIN"}""").setResponseCode(400)
                }
                users[user] = key
                StandInTVs.say("Philips", "paired $user")
            }
            "/6/system" -> return reply("""{"name":"Philips TV","api_version":{"Major":6}}""")
            "/6/input/key" -> StandInTVs.say("Philips", "key " + json.getString("key"))
            "/6/activities/launch" -> StandInTVs.say("Philips", "launch " +
                json.getJSONObject("intent").getJSONObject("component").getString("packageName"))
            else -> return MockResponse().setResponseCode(404)
        }
        return reply("{}")
    }

    private fun reply(body: String) = MockResponse().setBody(body).addHeader("Content-Type", "application/json")

    /** The user whose Digest response (RFC 2617, qop=auth) matches a nonce given out here, or null. */
    private fun digestUser(request: RecordedRequest, password: (String) -> String?): String? {
        val header = request.getHeader("Authorization") ?: return null
        val p = Regex("""(\w+)="?([^",]*)""").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        val user = p["username"] ?: return null
        val secret = password(user) ?: return null
        if (p["nonce"] !in nonces || p["uri"] != request.path) return null
        val ha1 = md5("$user:$REALM:$secret")
        val ha2 = md5("${request.method}:${p["uri"]}")
        return user.takeIf { p["response"] == md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2") }
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA1")) }
        val hex = mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        return Base64.getEncoder().encodeToString(hex.toByteArray())
    }
}
