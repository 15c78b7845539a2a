/*
 * Covers the three ways TVs are found: the network sweep, the per-IP port probe that picks the
 * brand, and NSD discovery in the view model. The StandIn servers listen on loopback addresses, so
 * the scanner reaches them as it would reach TVs on the network. The NSD test drives Robolectric's
 * ShadowNsdManager by hand, calling the registered listeners and waiting for each resolve, while
 * StandInNsd.hosts gives the IP each service name resolves to.
 */
package ar.com.obdefen.smarttv.android

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import ar.com.obdefen.smarttv.android.stubs.LGStandIn
import ar.com.obdefen.smarttv.android.stubs.RokuStandIn
import ar.com.obdefen.smarttv.android.stubs.SamsungStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInNsd
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import ar.com.obdefen.smarttv.android.stubs.VizioStandIn
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val scanner = NetworkScanner()

    @Test
    fun sweepFindsStandInsWithTheirNames() {
        SamsungStandIn.start()
        LGStandIn.start()
        RokuStandIn.start()
        // Synchronized in case the callback runs on several threads.
        val found = Collections.synchronizedList(mutableListOf<DiscoveredDevice>())
        runBlocking { scanner.scanLocalNetwork { found += it } }
        // Keyed by IP because the order of finds isn't fixed.
        val byIp = found.associate { it.ip to "${it.type}: ${it.name}" }
        assertEquals(
            listOf("Samsung: Samsung Sala", "LG: LG Living", "Roku: Roku Dormitorio"),
            listOf("127.0.0.101", "127.0.0.102", "127.0.0.103").map { byIp[it] }
        )
    }

    @Test
    fun probeOrderDecidesTheType() = runBlocking {
        // Port 80 open but not Sony ends the probes, though LG's port answers behind it.
        StandInTVs.http("127.0.0.201", 80) { MockResponse().setResponseCode(404) }
        StandInTVs.http("127.0.0.201", 3000) { MockResponse() }
        assertNull(scanner.getDeviceIfActive("127.0.0.201"))
        // A device-info answer on port 8060 with vendor TCL gives type TCL, while RokuStandIn
        // gives Roku.
        StandInTVs.http("127.0.0.202", 8060) { MockResponse().setBody("<device-info><vendor-name>TCL</vendor-name></device-info>") }
        RokuStandIn.start()
        // This port 8008 body gives type Chromecast.
        StandInTVs.http("127.0.0.203", 8008) { MockResponse().setBody("{\"name\": \"Google Cast\"}") }
        VizioStandIn.start()
        assertEquals(
            listOf("TCL", "Roku", "Chromecast", "Vizio"),
            listOf("127.0.0.202", "127.0.0.103", "127.0.0.203", "127.0.0.105").map { scanner.getDeviceIfActive(it)?.type }
        )
        // No server listens on this address, so there is no device.
        assertNull(scanner.getDeviceIfActive("127.0.0.250"))
    }

    @Test
    fun discoveryRenamesBoxesAndKeepsOneEntryPerIp() {
        val vm = MainViewModel(app)
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        val type = "_androidtvremote2._tcp"
        // The view model has registered its discovery listener for this type.
        waitUntil("discovery") { !nsd.getDiscoveryListeners(type).isNullOrEmpty() }
        // Services found together are resolved at once.
        fun report(vararg services: Pair<String, String>) {
            val infos = services.map { (name, ip) ->
                StandInNsd.hosts[name] = ip
                // Only name and type are set; the IP comes from StandInNsd.hosts when the service
                // resolves.
                NsdServiceInfo().apply { serviceName = name; serviceType = "$type." }
            }
            infos.forEach { info -> nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(info) } }
            // Done once no resolve listener is left for any of these services.
            waitUntil("resolves") { infos.all { nsd.getResolveListeners(it).isNullOrEmpty() } }
        }
        report("ZTE B866V2F" to "127.0.0.211", "Philips 55PUS7906" to "127.0.0.212")
        report("Living Room" to "127.0.0.213")
        // A second name for a known IP adds no entry and keeps the first name, as single() below
        // requires.
        report("Other name" to "127.0.0.213")
        assertEquals(
            listOf("Flow Box (ZTE)", "Philips Android TV", "Living Room"),
            listOf("127.0.0.211", "127.0.0.212", "127.0.0.213").map { ip -> vm.devices.value.single { it.ip == ip }.name }
        )
    }
}
