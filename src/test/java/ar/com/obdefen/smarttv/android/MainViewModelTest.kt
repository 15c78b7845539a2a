/*
 * Tests the view model's reconnect back-off and its duplicate-connect guard, reading its log lines
 * through ShadowLog. The off device's address has no server, so connecting there keeps failing,
 * while SamsungStandIn is the TV that connects.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.stubs.SamsungStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val off = DiscoveredDevice("Apagada", "127.0.0.250", "Samsung TV")
    private val samsung = DiscoveredDevice("Samsung Sala", "127.0.0.101", "Samsung TV")

    private fun logs(prefix: String) = ShadowLog.getLogsForTag("MainViewModel").map { it.msg }.filter { it.startsWith(prefix) }

    @Test
    fun reconnectBacksOffStopsAfterFiveErrorsAndResetsOnConnect() {
        val vm = MainViewModel(app)
        vm.connect(off)
        waitUntil("five retries", clockMs = 500) { logs("Reconnecting").size == 5 }
        // The fifth retry fails too, and 70 s more of the clock bring no sixth.
        var ticks = 0
        waitUntil("70 s", clockMs = 1000) { ++ticks > 70 }
        // Delays double with each attempt, 1000 shl n: 2000, 4000, 8000, 16000 and 32000 ms for
        // attempts 1 to 5.
        assertEquals(
            (1..5).map { "Reconnecting in ${1000L shl it}ms (Attempt $it)" },
            logs("Reconnecting")
        )
        SamsungStandIn.start()
        // A successful connection resets the count, so the next failure is attempt 1 again at 2000
        // ms.
        vm.connect(samsung)
        waitUntil("connected") { vm.isConnected.value }
        vm.connect(off)
        waitUntil("a retry after the reset") { logs("Reconnecting").size == 6 }
        assertEquals("Reconnecting in 2000ms (Attempt 1)", logs("Reconnecting").last())
    }

    @Test
    fun connectSkipsADuplicateRequest() {
        SamsungStandIn.start()
        val before = StandInTVs.events.size
        val vm = MainViewModel(app)
        vm.connect(samsung)
        waitUntil("connected") { vm.isConnected.value }
        // Same device while already connected; the view model opens no second session.
        vm.connect(samsung)
        // Gives a second session about a second to show up.
        var ticks = 0
        waitUntil("1 s") { ++ticks > 50 }
        // One session reached the TV: a second would show its token accepted too.
        assertEquals(1, StandInTVs.events.drop(before).count { it.startsWith("TV Samsung:") && "accepted" in it })
    }
}
