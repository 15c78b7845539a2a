package ar.com.obdefen.smarttv.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import ar.com.obdefen.smarttv.android.stubs.VizioStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Vizio: PIN pairing through the app's prompt, then keys; a wrong PIN and a refused token. */
@RunWith(RobolectricTestRunner::class)
class VizioTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ip = "127.0.0.105"

    private fun shownPin(): String {
        compose.waitUntil(15000) { StandInTVs.events.any { it.startsWith("TV Vizio: PIN") } }
        val line = StandInTVs.events.last { it.startsWith("TV Vizio: PIN") }
        // Takes the four characters after the latest PIN line and clears the log, so the key
        // filter below sees only what follows pairing.
        return line.substringAfter("PIN ").take(4).also { StandInTVs.events.clear() }
    }

    @Test
    fun pairsWithThePinAndSendsKeys() {
        VizioStandIn.start()
        StandInTVs.events.clear()
        // The test relies on this being the view model whose pairing prompt and status the
        // activity's UI shows.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        vm.connect(DiscoveredDevice("Vizio TV", ip, "Vizio TV", "Vizio"))
        val pin = shownPin()
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("Emparejar").performClick()
        compose.waitUntil(15000) { compose.onAllNodesWithText("Conectado").fetchSemanticsNodes().isNotEmpty() }
        vm.sendCommand("KEY_VOLUP")
        compose.onNodeWithText("OK").performClick()
        waitUntil("keys") { "TV Vizio: key 3/2" in StandInTVs.events }
        // Order matters here: the key sent through the view model must reach the TV before the one
        // from the OK button.
        assertEquals(listOf("TV Vizio: key 5/1", "TV Vizio: key 3/2"), StandInTVs.events.filter { "key" in it })
    }

    @Test
    fun refusesWrongPinAndUnknownToken() {
        VizioStandIn.start()
        val session = VizioPairingSession(app, ip)
        session.startPairing()
        // Chooses a PIN that cannot match: 0000, or 1111 when the TV showed 0000.
        assertFalse(session.pair(if (shownPin() == "0000") "1111" else "0000"))
        assertNull(session.getAuthToken())

        val driver = VizioDriver("Vizio TV", ip, "unknown")
        driver.connect(ip)
        waitUntil("error") { driver.connectionStatus.value == ConnectionStatus.ERROR }
    }
}
