/*
 * Runs the Android TV driver, both through the view model and alone, against AndroidTVStandIn,
 * which logs what it receives to StandInTVs.events. Pairing reads the code the TV printed and
 * feeds it to PinPrompt, the same channel the UI dialog answers. Each step waits on a status flow
 * or the event log before the next.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.stubs.AndroidTVStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Android TV driver against the stand-in TV: code pairing, keys and app links, and its refusals.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidTVDriverTest {
    private val ip = "127.0.0.106"

    @Before
    fun start() = AndroidTVStandIn.start()

    private fun askedCode(): String {
        waitUntil("code prompt") { PinPrompt.state.value == PairingState.WAITING_FOR_PIN }
        // The latest event mentioning a code ends in the six characters to type back.
        return StandInTVs.events.last { "code" in it }.takeLast(6)
    }

    @Test
    fun pairsWithTheCodeThenSendsKeysAndAppsAndReconnectsWithoutPairing() {
        val vm = MainViewModel(app)
        vm.connect(DiscoveredDevice("Android TV Sala", ip, "Android TV", "AndroidTV"))
        PinPrompt.answer(askedCode())
        waitUntil("connected") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
        vm.sendCommand("KEY_ENTER")
        vm.sendCommand("KEY_VOLUP")
        vm.openApp("3201907018807")
        waitUntil("key and app") {
            StandInTVs.events.containsAll(listOf("TV AndroidTV: key 23", "TV AndroidTV: key 24", "TV AndroidTV: launch 3201907018807"))
        }
        // The next start connects to the saved TV with the paired certificate, no code asked.
        val again = MainViewModel(app)
        waitUntil("connected again") { again.connectionStatus.value == ConnectionStatus.CONNECTED }
    }

    @Test
    fun refusedCertificateAtStartIsAnErrorAndAMistypedCodeIsAskedAgain() {
        val driver = AndroidTVDriver(app)
        // A reconnect asks for no code, so a refused certificate ends in ERROR.
        driver.connect(ip, isReconnect = true)
        waitUntil("error") { driver.connectionStatus.value == ConnectionStatus.ERROR }
        assertEquals("TV AndroidTV: certificate refused", StandInTVs.events.last())

        driver.connect(ip)
        val code = askedCode()
        val printed = StandInTVs.events.size
        // Only the first character changes: for example, 482913 becomes 082913 and 082913 becomes
        // 182913, so the code is always wrong.
        PinPrompt.answer((if (code[0] == '0') "1" else "0") + code.drop(1))
        waitUntil("asked again") { PinPrompt.message.value.startsWith("Código incorrecto") }
        assertEquals(PairingState.WAITING_FOR_PIN, PinPrompt.state.value)
        // No new event means the TV printed no new code.
        assertEquals(printed, StandInTVs.events.size)
        PinPrompt.answer("")
        waitUntil("cancelled") { driver.connectionStatus.value == ConnectionStatus.ERROR }
    }
}
