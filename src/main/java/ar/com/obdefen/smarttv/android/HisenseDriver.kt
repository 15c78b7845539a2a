/*
 * Controls the TV through an MQTT broker at its address. connect() builds an asynchronous client
 * with fixed credentials, and its callbacks set CONNECTED on success or go through fail() to ERROR
 * on a failed connect or a lost link. sendCommand() turns a universal key into a key name and
 * launchApp() builds a JSON payload; publish() sends both on topics that include this driver's
 * client id. Publishing before connect() or after disconnect() finds no client and does nothing.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.UniversalKey.*
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Hisense VIDAA TV: the remote protocol over MQTT on port 36669, with the fixed credentials of the
 * TV's remote service. Keys and app launches are publishes to the TV's remote and UI services.
 */
class HisenseDriver(override val deviceName: String, ip: String) : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    /**
     * Generated once per driver, so reconnects and every topic use the same id.
     */
    private val clientId = MqttAsyncClient.generateClientId()
    private var client: MqttAsyncClient? = null

    /**
     * Returns at once; the outcome arrives later on the Paho client's threads through the listener
     * and callback.
     */
    override fun connect(ip: String, isReconnect: Boolean) {
        connectionStatus.value = ConnectionStatus.CONNECTING
        val options = MqttConnectOptions().apply {
            userName = "hisenseservice"
            password = "multimqttservice".toCharArray()
            mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
        }
        client = MqttAsyncClient("tcp://$ip:36669", clientId, MemoryPersistence()).apply {
            setCallback(object : MqttCallback {
                // A link that drops after connecting also ends in ERROR.
                override fun connectionLost(cause: Throwable?) = fail("Link lost", cause)
                override fun messageArrived(topic: String?, message: MqttMessage?) {}
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            connect(options, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) {
                    connectionStatus.value = ConnectionStatus.CONNECTED
                }
                override fun onFailure(token: IMqttToken?, e: Throwable?) = fail("Connect failed", e)
            })
        }
    }

    private fun fail(message: String, e: Throwable?) {
        Logger.e("Hisense", message, e)
        connectionStatus.value = ConnectionStatus.ERROR
    }

    /**
     * Errors while disconnecting are ignored, and the status becomes DISCONNECTED either way.
     */
    override fun disconnect() {
        runCatching { client?.disconnect() }
        client = null
        connectionStatus.value = ConnectionStatus.DISCONNECTED
    }

    /**
     * Names become KEY_ plus the TV's name: BACK sends KEY_RETURNS, REWIND sends KEY_BACK, NUM_4
     * sends KEY_4 and POWER sends KEY_POWER. The ranges follow UniversalKey's declaration order,
     * so a key added inside one of them is sent too.
     */
    override fun sendCommand(key: UniversalKey) {
        val name = when (key) {
            BACK -> "RETURNS"
            ENTER -> "OK"
            REWIND -> "BACK"
            FAST_FORWARD -> "FORWARDS"
            in NUM_0..NUM_9 -> key.name.removePrefix("NUM_")
            in POWER..HOME, MENU, EXIT, in UP..RIGHT, in PLAY..STOP -> key.name.replace("_", "")
            else -> {
                Logger.w("Hisense", "No Hisense key for $key")
                return
            }
        }
        publish("remote_service", "sendkey", "KEY_$name")
    }

    /**
     * Launches go to the UI service, while keys go to the remote service.
     */
    override fun launchApp(appId: String) = publish("ui_service", "launchapp", "{\"appId\":\"$appId\"}")

    /**
     * Uses QoS 0 and no retain, so each publish is sent at most once and the broker does not keep
     * it. An exception from the client is logged and the command is lost.
     */
    private fun publish(service: String, action: String, payload: String) {
        try {
            // With client id abc, a key goes to
            // /remoteapp/tv/remote_service/abc$normal/actions/sendkey, with a literal dollar sign.
            client?.publish("/remoteapp/tv/$service/$clientId\$normal/actions/$action", payload.toByteArray(), 0, false)
        } catch (e: Exception) {
            Logger.e("Hisense", "Publish failed", e)
        }
    }
}
