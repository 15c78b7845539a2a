// Stand-in for the phone's NSD service (mDNS on the LAN).
package ar.com.obdefen.smarttv.android.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

/**
 * Stand-in for the phone's NSD service (mDNS on the LAN), as a Robolectric shadow of NsdManager:
 * while the Android TV stand-in listens on 127.0.0.106:6466, a discovery of its service type finds
 * it and a resolve gives its address and port.
 */
@Implements(NsdManager::class)
class StandInNsd : ShadowNsdManager() {
    private val main = Handler(Looper.getMainLooper())

    private fun listening() = try {
        Socket().use { it.connect(InetSocketAddress(HOST, PORT), 500) }
        true
    } catch (e: Exception) {
        false
    }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, listener)
        // Only the one Android TV service is ever found, and only while its port answers; a real
        // discovery reports whatever the LAN advertises.
        if (serviceType.startsWith(TYPE) && listening()) {
            main.post { listener.onServiceFound(NsdServiceInfo().apply { serviceName = NAME; this.serviceType = "$TYPE." }) }
        }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        super.resolveService(serviceInfo, listener)
        val ip = hosts[serviceInfo.serviceName] ?: return
        if (serviceInfo.serviceName != NAME || listening()) {
            main.post {
                listener.onServiceResolved(serviceInfo.apply { host = InetAddress.getByName(ip); port = PORT })
                // As the phone's service does, a finished resolve frees its listener.
                removeResolveListener(listener)
            }
        }
    }

    companion object {
        const val TYPE = "_androidtvremote2._tcp"
        const val NAME = "Android TV Sala"
        const val HOST = "127.0.0.106"
        const val PORT = 6466

        /** The names this network resolves, to their addresses: the Android TV stand-in, and those a test adds. */
        val hosts = mutableMapOf(NAME to HOST)
    }
}
