package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.stubs.PanasonicStandIn
import ar.com.obdefen.smarttv.android.stubs.RokuStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import okhttp3.mockwebserver.MockResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Roku and Panasonic drivers against their stand-in TVs, picked from the list as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class RokuPanasonicTest {
    /** Picks the TV from the scanned list, presses Power, VOL+, OK and Netflix, and reads the TV's lines. */
    private fun drive(name: String, vararg lines: String) {
        // Cleared first so the final wait cannot be met by lines left over from an earlier test.
        StandInTVs.events.clear()
        val vm = MainViewModel(app)
        waitUntil("$name listed") { vm.devices.value.any { it.name == name } }
        vm.connect(vm.devices.value.first { it.name == name })
        waitUntil("connected") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
        listOf("KEY_POWER", "KEY_VOLUP", "KEY_ENTER", "KEY_NETFLIX").forEach(vm::sendCommand)
        vm.openApp("3201907018807")
        waitUntil("keys and launch") { lines.all { it in StandInTVs.events } }
    }

    @Test
    fun rokuTakesKeysAndNetflix() {
        RokuStandIn.start()
        drive("Roku Dormitorio", "TV Roku: key PowerOff", "TV Roku: key VolumeUp", "TV Roku: key Select",
            "TV Roku: launch 3201907018807")
    }

    @Test
    fun panasonicTakesKeysAndNetflix() {
        PanasonicStandIn.start()
        drive("Panasonic TV", "TV Panasonic: key NRC_POWER-ONOFF", "TV Panasonic: key NRC_VOLUP-ONOFF",
            "TV Panasonic: key NRC_ENTER-ONOFF", "TV Panasonic: key NRC_NETFLIX-ONOFF", "TV Panasonic: launch 3201907018807")
    }

    @Test
    fun silentOrRefusingTvIsError() {
        val ip = "127.0.0.234"
        // Both drivers target an address where nothing listens yet; the port is where each
        // driver's TV server is started below.
        for ((driver, port) in listOf(RokuDriver("Roku", ip) to 8060, PanasonicDriver("Panasonic", ip) to 55000)) {
            driver.connect(ip)
            waitUntil("no answer") { driver.connectionStatus.value == ConnectionStatus.ERROR }
            // GET gets 200 and every other method gets 500, so the test expects connect to succeed
            // and the key send to turn the status to ERROR.
            val tv = StandInTVs.http(ip, port) { MockResponse().setResponseCode(if (it.method == "GET") 200 else 500) }
            driver.connect(ip)
            waitUntil("connected") { driver.connectionStatus.value == ConnectionStatus.CONNECTED }
            driver.sendCommand(UniversalKey.VOLUME_UP)
            waitUntil("key refused") { driver.connectionStatus.value == ConnectionStatus.ERROR }
            tv?.shutdown()
        }
    }
}
