/*
 * Checks the Samsung driver's pairing token. The first connect prompts once and leaves a token in
 * shared preferences under the TV's IP, and a fresh MainViewModel reconnects with it without a
 * second prompt. The other test expects ERROR both for a stored token the TV rejects and for an
 * address with no TV.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import ar.com.obdefen.smarttv.android.stubs.SamsungStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Samsung driver against the stand-in TV on 127.0.0.101. */
@RunWith(RobolectricTestRunner::class)
class SamsungTizenDriverTest {
    private val tokens get() = app.getSharedPreferences("samsung_tokens", Context.MODE_PRIVATE)
    private fun prompts() = StandInTVs.events.count { it.startsWith("TV Samsung: prompt") }

    @Test
    fun keepsItsTokenAndReusesIt() {
        SamsungStandIn.start()
        // Prompts are counted as a difference because the event log is not cleared here and may
        // hold earlier prompts.
        val before = prompts()
        val vm = MainViewModel(app)
        vm.connect(DiscoveredDevice("Samsung Sala", "127.0.0.101", "Samsung TV", "Samsung"))
        waitUntil("connected") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
        val token = tokens.getString("127.0.0.101", null)!!
        assertEquals(before + 1, prompts())
        // A second start connects again on its own, with the saved token and no new prompt.
        val again = MainViewModel(app)
        waitUntil("reconnected") { again.connectionStatus.value == ConnectionStatus.CONNECTED }
        assertEquals(before + 1, prompts())
        assertTrue("TV Samsung: token $token accepted" in StandInTVs.events)
    }

    @Test
    fun unauthorizedOrNothingListeningIsAnError() {
        SamsungStandIn.start()
        // Stored before connecting so the driver offers it to the first address, where the final
        // assert expects it to be refused; the second address has no TV and fails by not
        // answering.
        tokens.edit().putString("127.0.0.101", "12345").apply()
        for (ip in listOf("127.0.0.101", "127.0.0.99")) {
            val driver = SamsungTizenDriver(app)
            driver.connect(ip)
            waitUntil("error from $ip") { driver.connectionStatus.value == ConnectionStatus.ERROR }
        }
        assertTrue("TV Samsung: unauthorized token 12345" in StandInTVs.events)
    }
}
