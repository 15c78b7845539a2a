package ar.com.obdefen.smarttv.android

import kotlinx.coroutines.flow.StateFlow

/**
 * connectionStatus always holds a current value, and collectors do not see repeated equal values.
 */
interface SmartTVDriver {
    val connectionStatus: StateFlow<ConnectionStatus>
    val deviceName: String
    /**
     * The default for isReconnect is set here, and overriding implementations cannot redeclare it.
     */
    fun connect(ip: String, isReconnect: Boolean = false)
    fun disconnect()
    fun sendCommand(key: UniversalKey)
    fun launchApp(appId: String)
}
