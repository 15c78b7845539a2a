// Stand-in for a Roku TV: the External Control Protocol on 127.0.0.103 port 8060 (device-info, keypress, launch).
package ar.com.obdefen.smarttv.android.stubs

import okhttp3.mockwebserver.MockResponse

/**
 * Answers device-info with its name and power mode, takes the ECP key names (Lit_ characters too)
 * and app launches, and answers 404 to anything else.
 */
object RokuStandIn {
    private val keys = ("Home Rev Fwd Play Select Left Right Down Up Back InstantReplay Info Backspace Search Enter " +
        "VolumeDown VolumeMute VolumeUp PowerOff PowerOn Power ChannelUp ChannelDown InputTuner InputHDMI1 InputAV1").split(" ")
    @Volatile private var on = true

    fun start() {
        StandInTVs.http("127.0.0.103", 8060) { r ->
            val path = r.path.orEmpty()
            val arg = path.substringAfterLast('/')
            when {
                // A real Roku's device-info carries many more fields; this one gives only the
                // vendor, model, device name and power mode.
                r.method == "GET" && path == "/query/device-info" -> return@http MockResponse().setBody(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info><vendor-name>Roku</vendor-name>" +
                        "<model-name>Roku TV</model-name><user-device-name>Roku Dormitorio</user-device-name>" +
                        "<power-mode>${if (on) "PowerOn" else "DisplayOff"}</power-mode></device-info>"
                )
                r.method != "POST" -> return@http MockResponse().setResponseCode(405)
                path == "/keypress/$arg" && (arg in keys || arg.startsWith("Lit_") && arg.length > 4) -> {
                    on = when (arg) { "PowerOff" -> false; "PowerOn" -> true; "Power" -> !on; else -> on }
                    StandInTVs.say("Roku", "key $arg")
                }
                path == "/launch/$arg" && arg.isNotEmpty() -> StandInTVs.say("Roku", "launch $arg")
                else -> return@http MockResponse().setResponseCode(404)
            }
            MockResponse()
        }
    }
}
