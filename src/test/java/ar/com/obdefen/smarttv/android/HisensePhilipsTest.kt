/*
 * Tests the Hisense and Philips drivers against HisenseStandIn and PhilipsStandIn, and tests
 * DigestAuthHelper. Each brand test connects through the view model, sends app keys that the TV
 * logs under its own key names, and launches an app ID. It then checks that a refusing or silent
 * address ends in ERROR. The Digest test checks challenge parsing, the response hash with and
 * without qop, and that the interceptor retries a 401 once with credentials.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.stubs.HisenseStandIn
import ar.com.obdefen.smarttv.android.stubs.PhilipsStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HisensePhilipsTest {
    /**
     * The brand fills the device's name, model and type.
     */
    private fun connect(brand: String, ip: String) = MainViewModel(app).apply { connect(DiscoveredDevice("$brand TV", ip, "$brand TV", brand)) }

    /** Each key and then Netflix's launch reach the TV. */
    private fun keysAndLaunch(vm: MainViewModel, brand: String, vararg keys: Pair<String, String>) {
        // Each pair is the app's key and the name the TV logs, e.g. KEY_VOLUP arrives on Hisense
        // as KEY_VOLUMEUP; waiting after each key makes a missing one fail under its own name.
        keys.forEach { (key, name) ->
            vm.sendCommand(key)
            waitUntil(name) { "TV $brand: key $name" in StandInTVs.events }
        }
        vm.openApp("3201907018807")
        waitUntil("launch") { "TV $brand: launch 3201907018807" in StandInTVs.events }
    }

    /**
     * Builds the driver with name x, connects, and waits for ERROR.
     */
    private fun failsOn(ip: String, make: (String, String) -> SmartTVDriver) {
        val driver = make("x", ip)
        driver.connect(ip)
        waitUntil("error") { driver.connectionStatus.value == ConnectionStatus.ERROR }
    }

    @Test
    fun hisenseKeysAndErrors() {
        HisenseStandIn.start()
        val vm = connect("Hisense", "127.0.0.107")
        waitUntil("connected") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
        keysAndLaunch(vm, "Hisense", "KEY_POWER" to "KEY_POWER", "KEY_VOLUP" to "KEY_VOLUMEUP", "KEY_ENTER" to "KEY_OK")
        // A broker that refuses the CONNECT, then no TV at all.
        val broker = ServerSocket(36669, 1, InetAddress.getByName("127.0.1.107"))
        // Serves one connection: reads up to 200 bytes, answers with four fixed bytes, then
        // closes.
        thread { broker.accept().use { it.getInputStream().read(ByteArray(200)); it.getOutputStream().write(byteArrayOf(32, 2, 0, 5)) } }
        failsOn("127.0.1.107", ::HisenseDriver)
        // Once closed, nothing listens on this port, and the second address never had a server.
        broker.close()
        failsOn("127.0.1.108", ::HisenseDriver)
    }

    @Test
    fun philipsPairsThenKeysAndErrors() {
        PhilipsStandIn.start()
        val vm = connect("Philips", "127.0.0.108")
        // A wrong PIN fails; the view model's retry pairs again, with the PIN the TV printed.
        waitUntil("prompt") { PinPrompt.state.value == PairingState.WAITING_FOR_PIN }
        // Five digits cannot match the four-character PIN the TV prints.
        PinPrompt.answer("99999")
        waitUntil("error") { vm.connectionStatus.value == ConnectionStatus.ERROR }
        waitUntil("prompt again") { PinPrompt.state.value == PairingState.WAITING_FOR_PIN }
        PinPrompt.answer(StandInTVs.events.last { it.startsWith("TV Philips: PIN ") }.takeLast(4))
        waitUntil("connected") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
        keysAndLaunch(vm, "Philips", "KEY_VOLUP" to "VolumeUp", "KEY_ENTER" to "Confirm")
        // No server was started at this address.
        failsOn("127.0.1.108", ::PhilipsDriver)
    }

    @Test
    fun digestAuth() {
        val challenge = DigestAuthHelper.parseChallenge("Digest realm=\"testrealm@host.com\", qop=\"auth\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"")!!
        assertEquals(DigestAuthHelper.DigestChallenge("testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth"), challenge)
        // A scheme other than Digest gives null.
        assertNull(DigestAuthHelper.parseChallenge("Basic realm=\"x\""))
        // RFC 2617's example, then the same without qop.
        val header = { c: DigestAuthHelper.DigestChallenge ->
            DigestAuthHelper.generateAuthorizationHeader(c, "Mufasa", "Circle Of Life", "GET", "/dir/index.html", 1, "0a4f113b")
        }
        // nc is written as eight hex digits, so 1 becomes 00000001; qop's value is unquoted, while
        // cnonce's is quoted.
        assertTrue(header(challenge).contains("response=\"6629fae49393a05397450978507c4ef1\", qop=auth, nc=00000001, cnonce=\"0a4f113b\""))
        // Without qop the hash changes and the header holds no qop at all.
        val plain = header(challenge.copy(qop = null))
        assertTrue(plain.contains("response=\"670fd8c2df070c60b045671b8b24ff02\"") && "qop" !in plain)
        // The interceptor answers one challenge once, for the path and query; a second 401 goes back to the caller.
        MockWebServer().use { server ->
            val unauthorized = MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Digest realm=\"r\", nonce=\"n\"")
            // Both answers are 401, so the retry fails too.
            server.enqueue(unauthorized)
            server.enqueue(unauthorized)
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val response = OkHttpClient.Builder().addInterceptor(DigestAuthHelper.DigestAuthInterceptor("u", "p")).build()
                .newCall(Request.Builder().url(server.url("/x?a=1")).build()).execute()
            assertEquals(401, response.code)
            // One plain request and one retry; the second 401 reaches the caller without another
            // retry.
            assertEquals(2, server.requestCount)
            assertNull(server.takeRequest().getHeader("Authorization"))
            val retry = server.takeRequest()
            // The uri is the full request path with its query, here /x?a=1.
            assertTrue(retry.getHeader("Authorization")!!.let { it.startsWith("Digest username=\"u\"") && "uri=\"${retry.path}\"" in it })
        }
    }
}
