/*
 * Tests the LG webOS driver against LGStandIn, which logs requests, buttons, launches and
 * registrations. The first test reconnects after keys and a launch and checks that registration
 * sends the client key saved in lg_tokens under the TV's IP. The second shows that a rejected
 * saved key and an address with nothing listening both end in ERROR.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import ar.com.obdefen.smarttv.android.stubs.LGStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The LG webOS driver against the stand-in LG TV.
 */
@RunWith(RobolectricTestRunner::class)
class LGWebOSDriverTest {
    private val tv = DiscoveredDevice("LG Living", "127.0.0.102", "LG TV", "LG")

    @Test
    fun connectSendKeysLaunchAndRegisterAgainWithSavedKey() {
        LGStandIn.start()
        val vm = MainViewModel(app)
        vm.connect(tv)
        waitUntil("connected") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
        vm.sendCommand("KEY_VOLUP")
        vm.sendCommand("KEY_UP")
        vm.sendCommand("KEY_ENTER")
        vm.openApp("111299001912")
        // Volume goes as a request, arrows and enter as buttons; each event is awaited in turn.
        for (e in listOf("request audio/volumeUp", "button UP", "button ENTER", "launch 111299001912")) {
            waitUntil(e) { "TV LG: $e" in StandInTVs.events }
        }
        val key = app.getSharedPreferences("lg_tokens", Context.MODE_PRIVATE).getString(tv.ip, null)
        vm.disconnect()
        vm.connect(tv)
        waitUntil("registered with saved key") { "TV LG: register with client-key $key" in StandInTVs.events }
        waitUntil("connected again") { vm.connectionStatus.value == ConnectionStatus.CONNECTED }
    }

    @Test
    fun errorFromTvOrNothingListeningGivesError() {
        LGStandIn.start()
        // commit writes at once, so the driver finds this key when it connects.
        app.getSharedPreferences("lg_tokens", Context.MODE_PRIVATE).edit().putString(tv.ip, "forged").commit()
        for (ip in listOf(tv.ip, "127.0.0.109")) {
            val driver = LGWebOSDriver(app, "LG")
            driver.connect(ip)
            waitUntil("error from $ip") { driver.connectionStatus.value == ConnectionStatus.ERROR }
        }
    }
}
