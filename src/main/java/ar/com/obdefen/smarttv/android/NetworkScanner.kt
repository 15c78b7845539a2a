/*
 * Sweeps local /24 subnets for smart TVs by opening TCP connections to vendor-specific ports,
 * confirming some vendors with HTTP probes and then fetching a display name. scanLocalNetwork
 * builds an ordered address list, rotates it by lastScannedIndex, and runs up to three passes with
 * growing connect timeouts through scanWithTimeoutTask. That task probes 32 addresses at once and
 * reports each newly confirmed device through the callback. The passes share one synchronized set
 * of found addresses, so a device is reported once per sweep. checkDeviceType picks a label from
 * the first port that answers, getTvName turns the label into a name, and getDeviceIfActive reuses
 * both for a single address.
 */
package ar.com.obdefen.smarttv.android

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds state across calls: lastScannedIndex and scannedIps survive between sweeps and are shared
 * by every sweep run on the same instance.
 */
class NetworkScanner {
    
    // Cache para resultados de escaneo incremental
    internal var lastScannedIndex = 0
    /**
     * Every address a chunk task starts probing is added here; it is cleared only when a sweep
     * runs all three passes.
     */
    internal val scannedIps = Collections.synchronizedSet(mutableSetOf<String>())
    private var scanStartTime = 0L
    /**
     * Elapsed time since the start of pass 1 after which a sweep that has found at least one
     * device ends between passes; with nothing found, all three passes always run.
     */
    private val SCAN_TIMEOUT_MS = 15000L // 15 segundos
    
    /**
     * Runs on the IO dispatcher and returns when the passes end; onDeviceFound is called from the
     * scanning coroutines, under the found set's lock, as each device is confirmed.
     */
    suspend fun scanLocalNetwork(onDeviceFound: (DiscoveredDevice) -> Unit) = withContext(Dispatchers.IO) {
        val subnet = getSubnetAddress()
        
        // Calcular subredes a escanear: detectada + fija de respaldo
        val subnets = mutableListOf<String>()
        subnets.add(subnet)
        // The fixed subnet is swept besides the detected one; when detection yields the same
        // prefix, distinct() below keeps it from being swept twice.
        subnets.add("192.168.0")
        // When the "smarttv.subnet" property is set (127.0.0 for the stand-in TVs), it is the only subnet swept.
        System.getProperty("smarttv.subnet")?.let { subnets.clear(); subnets.add(it) }
        
        // Generar lista de IPs, priorizando las más comunes
        val rawIps = mutableListOf<String>()
        // Each subnet contributes 254 hosts in the order 100-110, 1-20, 200-254, 21-99, 111-199
        // (11+20+55+79+89), so two subnets give 508 addresses, all of the first subnet's before
        // the second's.
        for (snet in subnets.distinct()) {
             // 1. IPs prioritarias (100-110)
            for (i in 100..110) rawIps.add("$snet.$i")
            // 2. Rutas comunes (1-20)
            for (i in 1..20) rawIps.add("$snet.$i")
            // 3. Estáticas altas (200-254)
            for (i in 200..254) rawIps.add("$snet.$i")
            // 4. Resto del rango bajo (21-99)
            for (i in 21..99) rawIps.add("$snet.$i")
            // 5. Resto del rango medio (111-199)
            for (i in 111..199) rawIps.add("$snet.$i")
        }
        val ips = rawIps.distinct()

        // Shared by all three passes, so an address confirmed in one pass is skipped in the later
        // ones.
        val validDevices = Collections.synchronizedSet(mutableSetOf<String>())
        // Set once before pass 1, so shouldStopScan measures the whole sweep, not a single pass.
        scanStartTime = System.currentTimeMillis()
        
        // Optimización: Empezar desde donde nos quedamos la última vez
        val reorderedIps = if (lastScannedIndex > 0 && lastScannedIndex < ips.size) {
            // Example: with 508 addresses and lastScannedIndex 64, the list starts at the 65th
            // address and the first 64 move to the end; each address still appears once.
            ips.subList(lastScannedIndex, ips.size) + ips.subList(0, lastScannedIndex)
        } else {
            ips
        }
        
        Logger.d("NetworkScanner", "Pass 1: Quick scan (1s timeout) - Starting from index $lastScannedIndex")
        
        // Pass 1: Quick scan (1000ms)
        var found = scanWithTimeout(reorderedIps, 1000, validDevices, onDeviceFound)
        // Checked only between passes, so a pass that has started always runs to its end.
        if (shouldStopScan(found)) {
            Logger.d("NetworkScanner", "Stopping scan after 30s with $found devices found")
            return@withContext
        }

        // Pass 2: Medium scan (1500ms)
        Logger.d("NetworkScanner", "Pass 2: Medium scan (1.5s timeout)")
        // Adds only new devices, because the chunk task skips addresses already in validDevices.
        found += scanWithTimeout(reorderedIps, 1500, validDevices, onDeviceFound)
        if (shouldStopScan(found)) {
            Logger.d("NetworkScanner", "Stopping scan after 30s with $found devices found")
            return@withContext
        }

        // Pass 3: Patient scan (3000ms) - Catches slow devices
        Logger.d("NetworkScanner", "Pass 3: Patient scan (3s timeout)")
        // The last pass runs whatever the elapsed time, and its count is not kept.
        scanWithTimeout(reorderedIps, 3000, validDevices, onDeviceFound)
        
        // Reset para la próxima vez
        lastScannedIndex = 0
        scannedIps.clear()
    }

    /**
     * Both conditions must hold. At 16000 ms with 2 devices found, the sweep stops; at 16000 ms
     * with 0 found, it goes on to the next pass.
     */
    private fun shouldStopScan(foundCount: Int): Boolean {
        val elapsed = System.currentTimeMillis() - scanStartTime
        return foundCount > 0 && elapsed >= SCAN_TIMEOUT_MS
    }

    private suspend fun scanWithTimeout(
        ips: List<String>,
        timeout: Int,
        foundIps: MutableSet<String>,
        onDeviceFound: (DiscoveredDevice) -> Unit
    ): Int {
        // Passes this scanner so the task can call checkDeviceType and getTvName and update the
        // incremental-scan fields.
        return withContext(Dispatchers.IO) {
            scanWithTimeoutTask(ips, this@NetworkScanner, foundIps, timeout, onDeviceFound)
        }
    }

    // Check if a specific IP has a supported TV service running (Active Verification)
    suspend fun getDeviceIfActive(ip: String): DiscoveredDevice? = withContext(Dispatchers.IO) {
        // Try slowly (8000ms) to ensure we catch slow TVs during manual verification
        val type = checkDeviceType(ip, 8000)
        // The label drives the name lookup, and the description is the label plus " TV", the same
        // shape the chunk task builds.
        if (type != null) {
            val name = getTvName(ip, type)
            DiscoveredDevice(name, ip, "$type TV", type)
        } else {
            null
        }
    }

    /**
     * Tries ports in a fixed order, each with a new socket closed right after connecting; the
     * first port that accepts decides the label. A refused or timed-out connect throws and moves
     * on, so a silent host costs 11 connects, up to 11 s at the 1000 ms pass timeout.
     */
    internal fun checkDeviceType(ip: String, timeout: Int): String? {
        // Priority: Roku/TCL, Chromecast, Vizio, Samsung, Sony, LG, Hisense, Philips, Tophouse, Panasonic
        
        // 1. Roku
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 8060), timeout)
            socket.close()
            // An open port 8060 always yields one of two labels; the device-info probe only
            // chooses between them.
            if (isTCLDevice(ip)) return "TCL"
            return "Roku"
        } catch (_: Exception) {}

        // 2. Chromecast / Vizio
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 8008), timeout)
            socket.close()
            // Checked before isVizioDevice, so a device whose eureka_info matches gets this label
            // even if its description also mentions DIAL.
            if (isChromecastDevice(ip)) return "Chromecast"
            // When port 8008 is open but neither probe matches, nothing is returned here and the
            // later ports are tried.
            if (isVizioDevice(ip)) return "Vizio"
        } catch (_: Exception) {}

        // 3. Samsung
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 8001), timeout)
            socket.close()
            return "Samsung"
        } catch (_: Exception) {}
        
        // Tried only when 8001 does not accept; either port gives the same label without any HTTP
        // check.
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 8002), timeout)
            socket.close()
            return "Samsung" 
        } catch (_: Exception) {}

        // 4. Sony & LG: probe HTTP endpoints for specific signatures.

        // 4a. Sony (HTTP port 80)
        try {
            // An open port 80 ends the chain: a device that fails the JSON-RPC check gets null
            // even if a later port would have matched.
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 80), timeout)
            socket.close()
            // If port 80 is open, it could be Sony, but also generic browser/router.
            // Try Sony specific handshake (JSON-RPC) as a quick check.
            if (isSonyDevice(ip)) return "Sony"
            // Port 80 open but not Sony: no further probes
            return null
        } catch (_: Exception) {}

        // 4b. LG
        try {
            // As with port 80, an open port 3000 ends the chain whether or not the description
            // check matches.
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 3000), timeout) // LG SSAP Port
            socket.close()
            if (isLGDevice(ip)) return "LG"
            // Port 3000 open but not LG: no further probes
            return null
        } catch (_: Exception) {}

        // 5. Hisense (Often uses ports 8091 or 36669)
        try {
           // From here on, a successful connect alone decides the label, with no HTTP
           // confirmation.
           val socket = Socket()
           socket.connect(InetSocketAddress(ip, 36669), timeout)
           socket.close()
           return "Hisense"
        } catch (_: Exception) {}
        
        try {
           val socket = Socket()
           socket.connect(InetSocketAddress(ip, 8091), timeout)
           socket.close()
           return "Hisense"
        } catch (_: Exception) {}

        // 6. Philips (Port 1926)
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 1926), timeout) 
            socket.close()
            return "Philips"
        } catch (_: Exception) {}

        // 7. Tophouse (Port 6466)
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 6466), timeout) 
            socket.close()
            return "Tophouse"
        } catch (_: Exception) {}

        // 8. Panasonic (Port 55000)
        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(ip, 55000), timeout)
            socket.close()
            return "Panasonic"
        } catch (_: Exception) {}

        // Null when no listed port accepts within the timeout.
        return null
    }

    /**
     * Fetches the description document on port 8080 with 1000 ms timeouts and matches either
     * marker case-insensitively; a non-200 status or any I/O error gives false.
     */
    private fun isLGDevice(ip: String): Boolean {
        return try {
            val url = URL("http://$ip:8080/description.xml")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 1000
            connection.readTimeout = 1000
            connection.requestMethod = "GET"

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                response.contains("LG", ignoreCase = true) || response.contains("WebOS", ignoreCase = true)
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun isVizioDevice(ip: String): Boolean {
        return try {
            // Port 8008 is already known to be open, and the generic DIAL marker matches, so any
            // DIAL device that fails the eureka check gets this label.
            val url = URL("http://$ip:8008/ssdp/device-desc.xml")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 500
            connection.readTimeout = 500
            connection.requestMethod = "GET"

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                response.contains("DIAL", ignoreCase = true) || 
                response.contains("Vizio", ignoreCase = true)
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun isChromecastDevice(ip: String): Boolean {
        return try {
            val url = URL("http://$ip:8008/setup/eureka_info")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 500
            connection.readTimeout = 500
            connection.requestMethod = "GET"

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                response.contains("Chromecast", ignoreCase = true) || 
                response.contains("Google Cast", ignoreCase = true) ||
                response.contains("Eureka Dongle", ignoreCase = true)
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun isSonyDevice(ip: String): Boolean {
        return try {
            // Probe /sony/system on port 80 with JSON-RPC
            val url = URL("http://$ip/sony/system")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 500 // Fast timeout
            connection.readTimeout = 500
            // Sends a getSystemInformation call; only the status decides and the body is never
            // read, so both 200 and 401 count as a match.
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            
            // Simple JSON-RPC payload
            val jsonRequest = "{\"method\":\"getSystemInformation\",\"params\":[],\"id\":1,\"version\":\"1.0\"}"
            
            connection.doOutput = true
            connection.outputStream.write(jsonRequest.toByteArray())
            
            // A 200 or 401 (auth required) response counts as Sony.
            connection.responseCode == 200 || connection.responseCode == 401
        } catch (_: Exception) {
            false
        }
    }

    private fun isTCLDevice(ip: String): Boolean {
        return try {
            // Check Roku device-info for TCL signature
            val url = URL("http://$ip:8060/query/device-info")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 500
            connection.readTimeout = 500
            connection.requestMethod = "GET"

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                response.contains("TCL", ignoreCase = true)
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun getRokuName(ip: String): String {
        return try {
            val url = URL("http://$ip:8060/query/device-info")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 1000
            connection.readTimeout = 1000
            connection.requestMethod = "GET"
            
            if (connection.responseCode == 200) {
                val xmlRaw = connection.inputStream.bufferedReader().use { it.readText() }
                // The lazy group stops at the nearest closing tag, and since . excludes line
                // breaks, a name split across lines does not match; a missing tag, non-200 status
                // or error gives the fallback.
                val regex = "<user-device-name>(.*?)</user-device-name>".toRegex()
                val matchResult = regex.find(xmlRaw)
                matchResult?.groupValues?.get(1) ?: "Roku Device"
            } else {
                "Roku Device"
            }
        } catch (_: Exception) {
            "Roku Device"
        }
    }

    internal fun getTvName(ip: String, type: String): String {
        // Only four labels make a network call; every other label becomes the label plus " TV", so
        // for those the name equals the description.
        return when (type) {
            "Samsung" -> fetchSamsungName(ip)
            "LG" -> fetchLGName(ip)
            "TCL" -> getRokuName(ip)
            "Roku" -> getRokuName(ip)
            else -> "$type TV"
        }
    }

    /**
     * Tries the HTTP URL first and returns from the first response with a usable name, checking
     * the top-level name and then device.name; an empty value, the literal text null or the
     * generic default is skipped, so the next URL is tried.
     */
    private fun fetchSamsungName(ip: String): String {
        // Try port 8001 (HTTP) then 8002 (HTTPS)
        val urls = listOf(
            "http://$ip:8001/api/v2/",
            "https://$ip:8002/api/v2/"
        )
        
        for (urlStr in urls) {
            try {
                val url = URL(urlStr)
                val connection = if (urlStr.startsWith("https")) {
                    // The TV serves a self-signed certificate on 8002
                    val trustAll = object : X509TrustManager {
                        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                    }
                    val sc = SSLContext.getInstance("SSL")
                    sc.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
                    val con = url.openConnection() as HttpsURLConnection
                    con.sslSocketFactory = sc.socketFactory
                    con.hostnameVerifier = HostnameVerifier { _, _ -> true }
                    con
                } else {
                    url.openConnection() as HttpURLConnection
                }

                // Reading responseCode opens the connection, so the timeouts and header are set
                // before it.
                connection.apply {
                    connectTimeout = 4000 
                    readTimeout = 4000
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                    
                    if (responseCode == 200) {
                        // A body that is not a JSON object, or a device field that is not an
                        // object, throws and is caught below, moving on to the next URL.
                        val json = JSONObject(inputStream.bufferedReader().use { it.readText() })
                        if (json.has("name")) {
                            val friendlyName = json.getString("name")
                            if (friendlyName.isNotEmpty() && friendlyName != "null" && friendlyName != "Samsung TV") return friendlyName
                        }
                        if (json.has("device")) {
                             val deviceObj = json.getJSONObject("device")
                             if (deviceObj.has("name")) {
                                 val friendlyName = deviceObj.getString("name")
                                 if (friendlyName.isNotEmpty() && friendlyName != "null" && friendlyName != "Samsung TV") return friendlyName
                             }
                        }
                    }
                }
            } catch (e: Exception) {
                // Log de depuración para ver por qué falla el puerto específico
                Logger.w("NetworkScanner", "Fallo en $urlStr: ${e.message}")
                // A non-200 status or a body without a usable name also falls through to the next
                // URL, but without logging.
                continue // Intentar siguiente puerto/protocolo
            }
        }
        // Returned when neither URL yields a name; it is the same text the checks above reject.
        return "Samsung TV"
    }

    private fun fetchLGName(ip: String): String {
        try {
            // Port 8080 for LG WebOS
            val url = URL("http://$ip:8080/description.xml")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 1500
            
            if (connection.responseCode == 200) {
                 val xml = connection.inputStream.bufferedReader().use { it.readText() }
                 val regex = "<friendlyName>(.*?)</friendlyName>".toRegex()
                 val matchResult = regex.find(xml)
                 if (matchResult != null) {
                     return matchResult.groupValues[1]
                 }
            }
        } catch (_: Exception) {
        }
        return "LG WebOS TV"
    }

    /**
     * Returns the first three octets of the first site-local IPv4 address on an up, non-loopback
     * interface, in enumeration order; with no such address or an enumeration error, the fallback
     * prefix is used.
     */
    private fun getSubnetAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (iface.isLoopback || !iface.isUp) continue
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    // A private address: 10.x, 172.16-31.x or 192.168.x.
                    if (addr is Inet4Address && addr.isSiteLocalAddress) {
                        return addr.hostAddress.substringBeforeLast(".")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "192.168.1" // Fallback
    }
}

/**
 * Probes the IPs in parallel, a chunk at a time, skipping those already found. Each TV found is
 * added to foundIps and handed on at once; returns how many were new.
 */
internal suspend fun scanWithTimeoutTask(
    ips: List<String>,
    scanner: NetworkScanner,
    foundIps: MutableSet<String>,
    timeout: Int,
    onDeviceFound: (DiscoveredDevice) -> Unit
): Int = coroutineScope {
    // Chunks run one after another and the probes within a chunk run together, so at most 32
    // addresses are probed at once; 508 addresses make 16 chunks.
    var found = 0
    for (chunk in ips.chunked(32)) {
        found += chunk.map { ip ->
            async {
                // Skips addresses confirmed in an earlier pass; the add under the lock below is
                // the final guard, so onDeviceFound runs at most once per address.
                if (ip in foundIps) return@async 0
                scanner.scannedIps.add(ip)
                // A probe that finds no label counts as 0.
                val type = scanner.checkDeviceType(ip, timeout) ?: return@async 0
                val device = DiscoveredDevice(scanner.getTvName(ip, type), ip, "$type TV", type)
                // The callback runs while holding the set's lock, so callbacks never overlap, and
                // a slow callback delays other tasks that reach this point.
                synchronized(foundIps) {
                    if (!foundIps.add(ip)) return@async 0
                    onDeviceFound(device)
                }
                1
            }
        }.awaitAll().sum()
        // The index follows the scan, so a stopped scan starts from here next time.
        scanner.lastScannedIndex = (scanner.lastScannedIndex + chunk.size) % ips.size
    }
    // Counts only devices first found in this pass.
    found
}
