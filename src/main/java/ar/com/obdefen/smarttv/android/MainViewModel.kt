/*
 * Holds the state behind the remote-control screen and exposes it as read-only StateFlows: found
 * TVs, scan and connection status, a fixed shortcut list and one-shot UI signals. Devices come
 * from three sources (a probe of the last-used IP, a network sweep and an Android TV discovery
 * callback) and merge into one list keyed by IP. Connecting picks a driver from the device's type
 * string, saves IP and type to encrypted preferences for auto-connect on the next start, and
 * collects the driver's status flow, which schedules backoff reconnects on ERROR. Key strings from
 * the UI are mapped to UniversalKey before reaching the driver, and multi-key actions run as timed
 * coroutine sequences.
 */
package ar.com.obdefen.smarttv.android

import android.app.Application
import android.content.SharedPreferences

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Input
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Alias of an AES-256-GCM master key, created on first use; it protects the preference file
     * below.
     */
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    /**
     * Holds last_connected_ip and last_connected_type. Key names use deterministic AES256_SIV, so
     * the same name always finds its entry; values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "collie_secure_prefs",
        masterKeyAlias,
        application.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Every change assigns a new list instead of mutating this one, so collectors always see a
     * fresh value.
     */
    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices = _devices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning = _isScanning.asStateFlow()

    /**
     * Written only by the collector in observeDriverStatus, so it mirrors whichever driver is
     * current.
     */
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus = _connectionStatus.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected = _isConnected.asStateFlow()

    private val scanner = NetworkScanner()
    private val androidTvDiscovery: AndroidTVDiscovery
    private var scanJob: Job? = null
    /**
     * Replaced whenever a new driver is observed, so the status of only one driver feeds these
     * flows.
     */
    private var connectionJob: Job? = null
    /**
     * Tries since the last CONNECTED: reset there, raised in reconnect, and read both for the
     * retry cap and for the backoff delay.
     */
    private var reconnectAttempts = 0

    /**
     * Default until a device is chosen; instantiateDriver replaces it on every connect or
     * auto-connect.
     */
    private var driver: SmartTVDriver = SamsungTizenDriver(application.applicationContext)
    /**
     * Null after disconnect; reconnect, openApp, launchAppSequence and analytics logging all read
     * it.
     */
    private var connectedDevice: DiscoveredDevice? = null

    private val _shortcutList = MutableStateFlow<List<ShortcutItem>>(emptyList())
    val shortcutList = _shortcutList.asStateFlow()

    /**
     * Holds a request such as "SHOW_KEYBOARD" until the UI handles it and calls clearUiAction.
     */
    private val _uiAction = MutableStateFlow<String?>(null)
    val uiAction = _uiAction.asStateFlow()

    /**
     * Raised by instantiateDriver when a Vizio device has no stored token; the UI pairs with
     * vizioPairingDevice until dismissVizioPairing clears both.
     */
    private val _showVizioPairing = MutableStateFlow(false)
    val showVizioPairing = _showVizioPairing.asStateFlow()
    private val _vizioPairingDevice = MutableStateFlow<DiscoveredDevice?>(null)
    val vizioPairingDevice = _vizioPairingDevice.asStateFlow()

    init {
        androidTvDiscovery = AndroidTVDiscovery(application.applicationContext) { device ->
            // Under the same lock as updateDeviceList, as the sweep edits the list too.
            synchronized(this) {
                val currentList = _devices.value.toMutableList()
                // Entries are keyed by IP. A second report for the same IP is ignored here, even with
                // a different name; the sweep's guess for that IP (a port) gives way to the discovered TV.
                if (!currentList.any { it.ip == device.ip && it.type == device.type }) {
                    currentList.removeAll { it.ip == device.ip }
                    currentList.add(device)
                    _devices.value = currentList
                }
            }
        }

        // Shortcuts are set before any device work starts, so the list is already filled when
        // discovery and scanning begin.
        loadShortcuts()
        
        // Start discovery
        androidTvDiscovery.start()
        
        // Auto-connect logic on startup
        val lastIp = prefs.getString("last_connected_ip", null)
        // The elvis also covers a stored null; a missing type falls to "Samsung", which
        // instantiateDriver's else branch turns into the Samsung driver.
        val lastType = prefs.getString("last_connected_type", "Samsung") ?: "Samsung"
        if (lastIp != null) {
            // Only IP and type are saved, so the rebuilt device gets fixed text for its other
            // fields, and analytics logs that text until connect supplies a real device.
            val device = DiscoveredDevice("Smart TV", lastIp, "Unknown", lastType)
            connectedDevice = device
            // Unlike connect(), this path skips the duplicate check and the preference writes, and
            // passes isReconnect = true.
            instantiateDriver(device)
            observeDriverStatus()
            driver.connect(lastIp, isReconnect = true)
        }

        // Initial scan
        scan()
    }

    /**
     * With reconnect's formula the five tries wait 2, 4, 8, 16 and 32 seconds.
     */
    private val maxReconnectAttempts = 5

    private fun observeDriverStatus() {
        // The old collector must stop first, or the previous driver's status could still overwrite
        // these flows and trigger reconnects.
        connectionJob?.cancel()
        connectionJob = viewModelScope.launch {
            // collect suspends for the life of the job and ends only on cancel here or when
            // viewModelScope is cleared.
            driver.connectionStatus.collect { status ->
                _connectionStatus.value = status
                _isConnected.value = status == ConnectionStatus.CONNECTED
                
                if (status == ConnectionStatus.CONNECTED) {
                    // A success resets backoff, so a later drop starts again at 2 s.
                    reconnectAttempts = 0
                    connectedDevice?.let { dev ->
                        FirebaseMonitoring.logConnectionSuccess(dev.brand, dev.model)
                        FirebaseMonitoring.logTVConnected(dev.brand, 0) 
                    }
                } else if (status == ConnectionStatus.ERROR) {
                    connectedDevice?.let { dev ->
                        FirebaseMonitoring.logConnectionFailure(dev.brand, "Driver error", dev.model)
                    }
                    // After five failed tries with no CONNECTED in between, ERROR stops scheduling
                    // retries; a manual reconnect() still runs, waiting 64 s at count 5.
                    if (reconnectAttempts < maxReconnectAttempts) {
                        reconnect()
                    }
                }
            }
        }
    }

    fun scan() {
        // Repeat calls are no-ops while a scan runs; the flag drops when the sweep returns or on
        // stopScan.
        if (_isScanning.value) return
        _isScanning.value = true

        scanJob = viewModelScope.launch {
            // 1. PRIORIDAD ABSOLUTA: Buscar la TV guardada activamente (IO para no bloquear hilo principal)
            val lastIp = prefs.getString("last_connected_ip", null)
            if (lastIp != null) {
                // A child of scanJob, so it can finish after the sweep has reported the same IP;
                // updateDeviceList handles that duplicate.
                launch(Dispatchers.IO) {
                    val savedDevice = scanner.getDeviceIfActive(lastIp)
                    if (savedDevice != null) {
                        updateDeviceList(savedDevice)
                    }
                }
            }
            
            // 2. Escaneo global en paralelo
            scanner.scanLocalNetwork { device ->
                updateDeviceList(device)
            }
            
            // Reached once scanLocalNetwork returns, even if the saved-IP probe is still running.
            _isScanning.value = false
        }
    }

    fun stopScan() {
        // Cancelling the parent also cancels the saved-IP probe.
        scanJob?.cancel()
        _isScanning.value = false
    }

    // The saved TV's probe, the sweep and discovery report from different threads, so one edit runs at a time.
    @Synchronized
    private fun updateDeviceList(device: DiscoveredDevice) {
        val currentList = _devices.value.toMutableList()
        val existing = currentList.find { it.ip == device.ip }
        if (existing == null) {
            currentList.add(device)
            // toList gives the flow a new instance, so it emits even though the elements are
            // shared.
            _devices.value = currentList.toList()
            Logger.i("MainViewModel", "UI UPDATED: Added ${device.ip} (${device.name})")
            // Only the first sighting of an IP reaches analytics; name refreshes do not.
            FirebaseMonitoring.logTVDiscovered(device.brand, device.ip)
        } else if (existing.name != device.name && existing.type == device.type) {
            // A TV found another way (an Android TV from discovery) keeps its entry.
            val index = currentList.indexOf(existing)
            currentList[index] = device
            _devices.value = currentList.toList()
            Logger.i("MainViewModel", "UI UPDATED: Refreshed name for ${device.ip} to ${device.name}")
        }
    }

    /**
     * A repeat is skipped only for the same IP while CONNECTING or CONNECTED; in ERROR or
     * DISCONNECTED the driver is rebuilt, which is how reconnect() retries.
     */
    fun connect(device: DiscoveredDevice) {
        // Evitar duplicados si ya estamos conectados o conectando al mismo
        if (connectedDevice?.ip == device.ip && 
            (_connectionStatus.value == ConnectionStatus.CONNECTED || _connectionStatus.value == ConnectionStatus.CONNECTING)) {
            Logger.d("MainViewModel", "Already connecting/connected to ${device.ip}, skipping duplicate request.")
            return
        }

        connectedDevice = device
        // Saved before the driver is built, so even a Vizio device still waiting for pairing
        // becomes the auto-connect target on the next start.
        prefs.edit().putString("last_connected_ip", device.ip).apply()
        prefs.edit().putString("last_connected_type", device.type).apply()

        // Desconectar el driver actual
        driver.disconnect()

        // On false (a Vizio device with no stored token) no connect is made; the pairing flags are
        // already set by then.
        if (instantiateDriver(device)) {
            observeDriverStatus()
            driver.connect(device.ip, isReconnect = false)
        }
    }

    /**
     * Returns false only in the Vizio branch when getAuthToken gives null; that return leaves
     * driver unchanged because the assignment never completes. Any type string not listed falls to
     * the Samsung driver.
     */
    private fun instantiateDriver(device: DiscoveredDevice): Boolean {
        driver = when (device.type) {
            "AndroidTV" -> AndroidTVDriver(getApplication())
            "LG" -> LGWebOSDriver(getApplication(), device.name)
            "Vizio" -> {
                val pairingSession = VizioPairingSession(getApplication(), device.ip)
                val token = pairingSession.getAuthToken()
                if (token != null) {
                    VizioDriver(device.name, device.ip, token)
                } else {
                    _vizioPairingDevice.value = device
                    _showVizioPairing.value = true
                    return false // No continuamos hasta tener el token
                }
            }
            "Hisense" -> HisenseDriver(device.name, device.ip)
            "Roku" -> RokuDriver(device.name, device.ip)
            "Philips" -> PhilipsDriver(device.name, device.ip)
            "Panasonic" -> PanasonicDriver(device.name, device.ip)
            else -> SamsungTizenDriver(getApplication(), device.name)
        }
        return true
    }

    /**
     * The saved IP and type stay in preferences, so reconnect() and the next start can still reach
     * the TV.
     */
    fun disconnect() {
        driver.disconnect()
        connectedDevice = null
    }

    // The screen is finished for good: discovery and the TV connection end with it.
    override fun onCleared() {
        // viewModelScope jobs are cancelled by the framework; discovery and the driver are not
        // coroutines, so they are stopped here.
        androidTvDiscovery.stop()
        driver.disconnect()
    }

    fun sendCommand(key: String) {
        // An unknown key throws in mapStringToUniversal; the catch turns that into a log line and
        // an early return, so nothing is sent or logged to analytics.
        val universalKey = try {
            mapStringToUniversal(key)
        } catch (e: Exception) {
            Logger.e("MainViewModel", "Blocked invalid command attempt: $key")
            return
        }
        // Sent whether or not a device is set; only the analytics call depends on connectedDevice.
        driver.sendCommand(universalKey)
        connectedDevice?.let { dev ->
            FirebaseMonitoring.logCommandSent(key, dev.brand)
        }
    }

    // Mapea los códigos de tecla en texto a UniversalKey
    private fun mapStringToUniversal(key: String): UniversalKey {
        // A key string not listed here is refused, and sendCommand logs and skips it.
        return when (key) {
            "KEY_POWER" -> UniversalKey.POWER
            "KEY_HOME" -> UniversalKey.HOME
            "KEY_UP" -> UniversalKey.UP
            "KEY_DOWN" -> UniversalKey.DOWN
            "KEY_LEFT" -> UniversalKey.LEFT
            "KEY_RIGHT" -> UniversalKey.RIGHT
            "KEY_ENTER" -> UniversalKey.ENTER
            "KEY_RETURN" -> UniversalKey.BACK
            "KEY_EXIT" -> UniversalKey.EXIT
            "KEY_VOLUP" -> UniversalKey.VOLUME_UP
            "KEY_VOLDOWN" -> UniversalKey.VOLUME_DOWN
            "KEY_MUTE" -> UniversalKey.MUTE
            "KEY_CHUP" -> UniversalKey.CHANNEL_UP
            "KEY_CHDOWN" -> UniversalKey.CHANNEL_DOWN
            "KEY_PLAY" -> UniversalKey.PLAY
            "KEY_PAUSE" -> UniversalKey.PAUSE
            "KEY_STOP" -> UniversalKey.STOP
            "KEY_REWIND" -> UniversalKey.REWIND
            "KEY_FF" -> UniversalKey.FAST_FORWARD
            "KEY_INFO" -> UniversalKey.INFO
            "KEY_MENU" -> UniversalKey.MENU
            "KEY_TV" -> UniversalKey.TV
            "KEY_AMAZON" -> UniversalKey.PRIME_VIDEO
            "KEY_SEARCH" -> UniversalKey.SEARCH
            "KEY_SOURCE" -> UniversalKey.SOURCE
            "KEY_HDMI" -> UniversalKey.HDMI
            "KEY_GUIDE" -> UniversalKey.GUIDE
            "KEY_SPACE" -> UniversalKey.SPACE
            "KEY_TOOLS" -> UniversalKey.TOOLS
            "KEY_C" -> UniversalKey.LETTER_C
            "KEY_N" -> UniversalKey.LETTER_N
            "KEY_0" -> UniversalKey.NUM_0
            "KEY_1" -> UniversalKey.NUM_1
            "KEY_2" -> UniversalKey.NUM_2
            "KEY_3" -> UniversalKey.NUM_3
            "KEY_4" -> UniversalKey.NUM_4
            "KEY_5" -> UniversalKey.NUM_5
            "KEY_6" -> UniversalKey.NUM_6
            "KEY_7" -> UniversalKey.NUM_7
            "KEY_8" -> UniversalKey.NUM_8
            "KEY_9" -> UniversalKey.NUM_9
            "KEY_NETFLIX" -> UniversalKey.NETFLIX
            "KEY_YOUTUBE" -> UniversalKey.YOUTUBE
            else -> throw IllegalArgumentException("Unknown key: $key")
        }
    }

    /**
     * Targets connectedDevice, else a device rebuilt from preferences; with neither, it returns
     * without scheduling anything.
     */
    fun reconnect() {
        val deviceToConnect = connectedDevice ?: run {
            val lastIp = prefs.getString("last_connected_ip", null)
            val lastType = prefs.getString("last_connected_type", "Samsung") ?: "Samsung"
            lastIp?.let { DiscoveredDevice("Smart TV", it, "Unknown", lastType) }
        } ?: return

        viewModelScope.launch {
            // Doubles per attempt: at count 3, 1 shl 3 = 8, times 2000 gives 16000 ms.
            val delayMs = (1L shl reconnectAttempts) * 2000L
            Logger.d("MainViewModel", "Reconnecting in ${delayMs}ms (Attempt ${reconnectAttempts + 1})")
            delay(delayMs)
            // Raised after the wait, just before connect, so the log above shows the number of the
            // attempt being made.
            reconnectAttempts++
            connect(deviceToConnect)
        }
    }

    /**
     * Unlike sendCommand, this does nothing while no device is connected.
     */
    fun openApp(appId: String) {
        connectedDevice?.let { device ->
            driver.launchApp(appId)
            FirebaseMonitoring.logAppLaunched(appId, device.brand)
        }
    }

    /**
     * Every ID is sent in order, 2 s apart, and none is checked for success; four IDs take 6 s in
     * all.
     */
    private fun launchAppSequence(ids: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            for ((index, id) in ids.withIndex()) {
                if (index > 0) delay(2000)
                
                // Checked for each ID, so a disconnect mid-sequence stops the remaining launches.
                if (connectedDevice != null) {
                    Logger.d("MainViewModel", "Trying app ID: $id")
                    driver.launchApp(id)
                }
            }
        }
    }

    fun openPrime() {
        launchAppSequence(listOf("3201512006785", "3201910019365", "org.tizen.primevideo", "org.tizen.ignition"))
    }

    fun openFlow() {
        launchAppSequence(listOf("3201710015067", "3201608010191"))
    }

    fun openTwitch() {
        launchAppSequence(listOf("3201910019378", "3201412000028"))
    }

    fun openLiveTV() {
        // The first key goes through sendCommand (mapping and analytics); the second goes straight
        // to the driver 1 s later, so only the first is logged.
        sendCommand("KEY_TV")
        viewModelScope.launch(Dispatchers.IO) {
            delay(1000)
            driver.sendCommand(UniversalKey.TV) 
        }
    }

    fun openSpeakerList() {
        // Nothing is read back from the TV: the keys follow fixed menu positions, with 4.6 s of
        // waits in all.
        viewModelScope.launch(Dispatchers.IO) {
            // 1. Abrir el menú principal
            driver.sendCommand(UniversalKey.MENU)
            delay(1500)

            // 2. Bajar una posición y entrar
            driver.sendCommand(UniversalKey.DOWN)
            delay(500)
            driver.sendCommand(UniversalKey.ENTER)
            delay(1000)

            // 3. Entrar al primer elemento
            driver.sendCommand(UniversalKey.ENTER)
            delay(1000)

            // 4. Bajar dos posiciones y entrar
            driver.sendCommand(UniversalKey.DOWN)
            delay(300)
            driver.sendCommand(UniversalKey.DOWN)
            delay(300)
            
            driver.sendCommand(UniversalKey.ENTER)
        }
    }

    // Envía el texto como una secuencia de teclas
    fun sendText(text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Example: "n1 c" sends KEY_N, KEY_1, KEY_SPACE and KEY_C. Characters with no mapping
            // are skipped with no pause.
            text.forEach { char ->
                // Mapeo de cada carácter a su código de tecla
                val keyCode = when {
                    char.isDigit() -> "KEY_$char"
                    char.isLetter() -> "KEY_${char.uppercaseChar()}"
                    char == ' ' -> "KEY_SPACE"
                    char == '\n' -> "KEY_ENTER"
                    else -> null
                }

                if (keyCode != null) {
                    Logger.d("SamsungTV", "Sending text char: $char -> $keyCode")
                    sendCommand(keyCode)
                    // Each sent key adds 350 ms, so ten keys take 3.5 s.
                    delay(350)
                }
            }
        }
    }

    /**
     * The StateFlow keeps its last value, so the UI clears it after acting to avoid handling the
     * same action twice.
     */
    fun clearUiAction() {
        _uiAction.value = null
    }

    fun dismissVizioPairing() {
        _showVizioPairing.value = false
        _vizioPairingDevice.value = null
    }

    /**
     * Each action lambda calls back into this view model when run; "apps" and "home" both send
     * KEY_HOME.
     */
    private fun loadShortcuts() {
        // Forzamos el orden estricto usando una lista estática
        _shortcutList.value = listOf(
            ShortcutItem("audio_bt", "Audio BT", Icons.Default.Headphones, 0xFFBB86FC, { openSpeakerList() }),
            ShortcutItem("source", "Origen", Icons.Default.Input, 0xFFFFFFFF, { sendCommand("KEY_SOURCE") }),
            ShortcutItem("search", "Buscar", Icons.Default.Search, 0xFFFFFFFF, { sendCommand("KEY_SEARCH"); _uiAction.value = "SHOW_KEYBOARD" }),
            ShortcutItem("apps", "Apps", Icons.Default.Apps, 0xFFFFFFFF, { sendCommand("KEY_HOME") }),
            ShortcutItem("home", "Home", Icons.Default.Home, 0xFFFFFFFF, { sendCommand("KEY_HOME") }),
            ShortcutItem("live_tv", "TV Aire", Icons.Default.Tv, 0xFF00BFFF, { openLiveTV() }),
            ShortcutItem("settings", "Config", Icons.Default.Settings, 0xFF808080, { sendCommand("KEY_MENU") })
        )
    }

    fun moveShortcut(from: Int, to: Int) {
        // Sin efecto: el orden de los accesos directos es fijo
    }
}
