/*
 * Controls the TV with HTTP on port 8060. connect() GETs query/device-info, and a 200 answer sets
 * CONNECTED; keys and launches are empty POSTs to keypress/<name> and launch/<appId>. Calls run
 * one at a time on a one-thread IO scope, in the order they were made, and any non-200 answer or
 * IO failure sets ERROR.
 */
package ar.com.obdefen.smarttv.android

import ar.com.obdefen.smarttv.android.ConnectionStatus.*
import ar.com.obdefen.smarttv.android.UniversalKey.*
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Roku TV driver: the External Control Protocol, plain HTTP on port 8060 (device-info, keypress, launch).
 */
class RokuDriver(override val deviceName: String, private var ip: String) : SmartTVDriver {
    override val connectionStatus = MutableStateFlow(DISCONNECTED)
    private val http = OkHttpClient()
    private val io = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    override fun connect(ip: String, isReconnect: Boolean) {
        // The address is stored before the call, so later keys go to the latest address.
        this.ip = ip
        connectionStatus.value = CONNECTING
        call("query/device-info", post = false)
    }

    override fun disconnect() {
        connectionStatus.value = DISCONNECTED
    }

    override fun sendCommand(key: UniversalKey) {
        // Several universal keys share one name: PLAY and PAUSE both send Play, HOME and EXIT send
        // Home, and MENU, INFO and TOOLS send Info.
        val name = when (key) {
            POWER -> "PowerOff"
            VOLUME_UP -> "VolumeUp"
            VOLUME_DOWN -> "VolumeDown"
            MUTE -> "VolumeMute"
            CHANNEL_UP -> "ChannelUp"
            CHANNEL_DOWN -> "ChannelDown"
            HOME, EXIT -> "Home"
            BACK -> "Back"
            MENU, INFO, TOOLS -> "Info"
            UP -> "Up"
            DOWN -> "Down"
            LEFT -> "Left"
            RIGHT -> "Right"
            ENTER -> "Select"
            PLAY, PAUSE -> "Play"
            REWIND -> "Rev"
            FAST_FORWARD -> "Fwd"
            SEARCH -> "Search"
            TV -> "InputTuner"
            SOURCE, HDMI -> "InputHDMI1"
            // Literal keys are Lit_ plus a character: space goes URL-encoded as %20, NUM_4 sends
            // Lit_4 and LETTER_C sends Lit_c.
            SPACE -> "Lit_%20"
            in NUM_0..NUM_9, LETTER_C, LETTER_5, LETTER_N -> "Lit_" + key.name.last().lowercaseChar()
            else -> {
                Logger.w("RokuDriver", "No Roku key for $key")
                return
            }
        }
        call("keypress/$name")
    }

    override fun launchApp(appId: String) {
        call("launch/$appId")
    }

    /** Sends the request off the main thread, in order; a failure is ERROR, the first answer CONNECTED. */
    private fun call(path: String, post: Boolean = true) = io.launch {
        val request = Request.Builder().url("http://$ip:8060/$path")
        // The empty body makes keypress and launch POSTs; device-info stays a GET.
        if (post) request.post(ByteArray(0).toRequestBody())
        val code = try {
            http.newCall(request.build()).execute().use { it.code }
        } catch (e: IOException) {
            Logger.e("RokuDriver", "$path failed", e)
            0
        }
        if (code != 200) {
            Logger.w("RokuDriver", "$path answered $code")
            connectionStatus.value = ERROR
        } else if (!post) {
            connectionStatus.value = CONNECTED
        }
    }
}
