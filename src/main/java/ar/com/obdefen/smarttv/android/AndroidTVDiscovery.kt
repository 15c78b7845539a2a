/*
 * Finds Android TV remote services on the local network by DNS-SD browsing through NsdManager, and
 * reports each resolved one to onDeviceFound as a DiscoveredDevice. start() registers
 * discoveryListener for the service type. Each found service of that type is resolved with a fresh
 * ResolveListener, whose success callback builds the device with a display name chosen from the
 * service name. isDiscoveryStarted is shared by start(), stop() and the callbacks, and keeps one
 * listener from being registered twice or stopped when never registered.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * onDeviceFound is called once per successful resolve with no deduplication, so a service found
 * again is reported again.
 */
class AndroidTVDiscovery(
    context: Context,
    private val onDeviceFound: (DiscoveredDevice) -> Unit
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val SERVICE_TYPE = "_androidtvremote2._tcp"
    private val TAG = "AndroidTVDiscovery"
    /**
     * Set once discoverServices takes the listener, so stop() works before the onDiscoveryStarted
     * callback; cleared when discovery stops or fails to start.
     */
    private var isDiscoveryStarted = false

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            Logger.d(TAG, "Service discovery started")
            isDiscoveryStarted = true
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Logger.d(TAG, "Service found: $service")
            // Substring match, so any reported type containing _androidtvremote2 passes whatever
            // suffix it carries; other services are ignored.
            if (service.serviceType.contains("_androidtvremote2")) {
                try {
                    // NsdManager refuses a listener that is still busy, so each found service gets a
                    // new resolveListener and overlapping resolves all run.
                    nsdManager.resolveService(service, resolveListener)
                } catch (e: Exception) {
                    Logger.e(TAG, "Resolve failed immediately: $e")
                }
            }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Logger.e(TAG, "service lost: $service")
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Logger.i(TAG, "Discovery stopped: $serviceType")
            isDiscoveryStarted = false
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Logger.e(TAG, "Discovery failed: Error code:$errorCode")
            // A failed start clears isDiscoveryStarted, so start() can retry.
            isDiscoveryStarted = false
            try {
                // Exceptions from stopping are ignored.
                nsdManager.stopServiceDiscovery(this)
            } catch (e: Exception) {}
        }

        // Retries the stop inside the callback and leaves isDiscoveryStarted as it was, so a later
        // stop() can try again.
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Logger.e(TAG, "Discovery failed: Error code:$errorCode")
            try {
                nsdManager.stopServiceDiscovery(this)
            } catch (e: Exception) {}
        }
    }

    private val resolveListener get() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Logger.e(TAG, "Resolve failed: $errorCode")
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Logger.i(TAG, "Resolve Succeeded. $serviceInfo")
            
            val ip = serviceInfo.host.hostAddress
            val port = serviceInfo.port
            // Falls back to "Android TV" when the resolved service has no name.
            val rawName = serviceInfo.serviceName ?: "Android TV"
            val lowerName = rawName.lowercase()
            // Tests run in order on the lowercased name and the first match wins: "ZTE B866V2F"
            // becomes "Flow Box (ZTE)", "Philips 7906" becomes "Philips Android TV", and anything
            // else keeps its raw service name. Each test is a plain substring check, so "pus"
            // matches any name that merely contains those letters.
            val friendlyName = if 
            (lowerName.contains("b866v2f") || lowerName.contains("zte")) {
                "Flow Box (ZTE)"
            } else if (lowerName.contains("philips") || lowerName.contains("pus") || lowerName.contains("7406") || lowerName.contains("7906")) {
                "Philips Android TV"
            } else {
                rawName
            }

            // model and type are the same fixed strings for every device this class reports.
            val device = DiscoveredDevice(
                name = friendlyName,
                ip = ip,
                model = "Android TV",
                type = "AndroidTV"
            )
            onDeviceFound(device)
        }
    }

    fun start() {
        // discoveryListener is a single instance, so a second registration while one is active is
        // skipped.
        if (!isDiscoveryStarted) {
            try {
                nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
                isDiscoveryStarted = true
            } catch (e: Exception) {
                // After a synchronous failure the flag stays false, so a later start() tries
                // again.
                Logger.e(TAG, "Failed to start discovery: $e")
            }
        }
    }

    fun stop() {
        // stop() does not clear the flag; only onDiscoveryStopped does, so a start() called right
        // after stop() is skipped until that callback arrives.
        if (isDiscoveryStarted) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to stop discovery: $e")
            }
        }
    }
}
