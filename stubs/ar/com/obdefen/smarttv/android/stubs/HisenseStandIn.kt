// Stand-in for a Hisense VIDAA TV's remote service: its MQTT 3.1.1 broker on 127.0.0.107:36669.
package ar.com.obdefen.smarttv.android.stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectMessage
import io.moquette.interception.messages.InterceptPublishMessage
import java.util.Properties
import org.json.JSONObject

/**
 * A Moquette broker that checks the remote service's credentials on CONNECT and prints each key
 * and app launch published to the TV.
 */
object HisenseStandIn {
    private var server: Server? = null

    private val credentials = IAuthenticator { _, user, password ->
        (user == "hisenseservice" && password?.let(::String) == "multimqttservice").also {
            if (!it) StandInTVs.say("Hisense", "connect refused")
        }
    }

    private val remote = object : AbstractInterceptHandler() {
        override fun getID() = "Hisense"

        override fun onSessionLoopError(error: Throwable) = Unit

        override fun onConnect(msg: InterceptConnectMessage) = StandInTVs.say("Hisense", "connect ${msg.clientID}")

        // A real TV acts on each key and launch; this broker only records a line for each one.
        override fun onPublish(msg: InterceptPublishMessage) {
            val payload = msg.payload.toString(Charsets.UTF_8)
            StandInTVs.say("Hisense", when (msg.topicName) {
                "/remoteapp/tv/remote_service/${msg.clientID}\$normal/actions/sendkey" -> "key $payload"
                "/remoteapp/tv/ui_service/${msg.clientID}\$normal/actions/launchapp" -> "launch " + JSONObject(payload).getString("appId")
                else -> "publish ${msg.topicName} $payload"
            })
            super.onPublish(msg)
        }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val config = MemoryConfig(Properties()).apply {
            setProperty("host", "127.0.0.107")
            setProperty("port", "36669")
            setProperty("allow_anonymous", "false")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
        }
        // Where the port is taken, a broker that another class loader started serves.
        server = Server().also { runCatching { it.startServer(config, listOf(remote), null, credentials, null) } }
    }
}
