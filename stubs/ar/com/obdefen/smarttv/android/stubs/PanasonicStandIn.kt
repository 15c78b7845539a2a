// Stand-in for a Panasonic Viera TV: the network remote's SOAP service on 127.0.0.104 port 55000 (/nrc/control_0).
package ar.com.obdefen.smarttv.android.stubs

import okhttp3.mockwebserver.MockResponse

/**
 * Checks each SOAP call (action header and body, a known NRC code, a vc_app keyword); a 500 fault if wrong.
 */
object PanasonicStandIn {
    private const val URN = "urn:panasonic-com:service:p00NetworkControl:1"
    /**
     * Only these NRC codes are accepted here, and any other key gets the 500 fault, though a real
     * Viera knows more codes than this list.
     */
    private val codes = ("POWER VOLUP VOLDOWN MUTE CH_UP CH_DOWN HOME RETURN CANCEL MENU CHG_INPUT EPG INFO SUBMENU " +
        "UP DOWN LEFT RIGHT ENTER PLAY PAUSE STOP REW FF NETFLIX APPS RED GREEN YELLOW BLUE TV HDMI1 " +
        (0..9).joinToString(" ") { "D$it" }).split(" ").map { "NRC_$it-ONOFF" }

    private fun envelope(body: String) = MockResponse().setBody(
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<s:Body>$body</s:Body></s:Envelope>"
    )

    fun start() {
        StandInTVs.http("127.0.0.104", 55000) { r ->
            if (r.method == "GET") return@http if (r.path == "/nrc/ddd.xml") MockResponse().setBody(
                "<?xml version=\"1.0\"?><root><device><friendlyName>Panasonic TV</friendlyName></device></root>"
            ) else MockResponse().setResponseCode(404)
            val action = r.getHeader("SOAPACTION").orEmpty().trim('"').substringAfter("$URN#")
            val body = r.body.readUtf8()
            fun arg(name: String) = Regex("<$name>(.*?)</$name>").find(body)?.groupValues?.get(1)
            val event = when {
                r.path != "/nrc/control_0" || "<u:$action xmlns:u=\"$URN\">" !in body -> null
                action == "X_SendKey" -> arg("X_KeyEvent")?.takeIf { it in codes }?.let { "key $it" }
                action == "X_LaunchApp" && arg("X_AppType") == "vc_app" ->
                    arg("X_LaunchKeyword")?.substringAfter("product_id=", "")?.ifEmpty { null }?.let { "launch $it" }
                else -> null
            } ?: return@http envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>")
                .setResponseCode(500)
            StandInTVs.say("Panasonic", event)
            envelope("<u:${action}Response xmlns:u=\"$URN\"></u:${action}Response>")
        }
    }
}
