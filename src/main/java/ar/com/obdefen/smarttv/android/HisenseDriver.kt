package ar.com.obdefen.smarttv.android

import kotlinx.coroutines.flow.MutableStateFlow

// PLACEHOLDER: replaced by the real driver.
class HisenseDriver(override val deviceName: String, ip: String) : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    override fun connect(ip: String, isReconnect: Boolean) {}
    override fun disconnect() {}
    override fun sendCommand(key: UniversalKey) {}
    override fun launchApp(appId: String) {}
}
