/*
 * Runs SmartCast's two-step PIN pairing for one IP and keeps the token in private shared
 * preferences keyed by that IP. startPairing must come first: it keeps the TV's challenge item,
 * which pair() sends back with the PIN. Both steps block on the network and give false instead of
 * throwing.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import org.json.JSONObject

/**
 * Pairs with a Vizio SmartCast TV: the TV shows a PIN, the user types it, and the TV's auth token is
 * saved for this IP.
 */
class VizioPairingSession(context: Context, private val ip: String) {
    private val prefs = context.getSharedPreferences("vizio_tokens", Context.MODE_PRIVATE)
    /**
     * Set by startPairing and read by pair; null until a start answer arrives.
     */
    private var challenge: JSONObject? = null

    /** The token saved for this TV, or null before it is paired. */
    fun getAuthToken(): String? = prefs.getString(ip, null)

    /** Asks the TV to show a PIN; false when it does not. */
    fun startPairing(): Boolean = try {
        val device = JSONObject().put("DEVICE_ID", DEVICE_ID).put("DEVICE_NAME", "Smart TV Remote")
        val answer = smartCast(ip, "/pairing/start", device, null)
        // Kept even when the answer is not SUCCESS; a missing ITEM throws and gives false.
        challenge = answer.getJSONObject("ITEM")
        answer.succeeded()
    } catch (e: Exception) {
        Logger.e(TAG, "Pairing start failed on $ip", e)
        false
    }

    /** Sends the PIN; on success saves the TV's auth token. */
    fun pair(pin: String): Boolean = try {
        // Without a prior start this throws, so pair returns false.
        val item = challenge!!
        val answer = smartCast(ip, "/pairing/pair", JSONObject().put("DEVICE_ID", DEVICE_ID)
            .put("CHALLENGE_TYPE", item.get("CHALLENGE_TYPE")).put("RESPONSE_VALUE", pin)
            .put("PAIRING_REQ_TOKEN", item.get("PAIRING_REQ_TOKEN")), null)
        if (answer.succeeded()) prefs.edit().putString(ip, answer.getJSONObject("ITEM").getString("AUTH_TOKEN")).apply()
        else Logger.w(TAG, "PIN refused: ${answer.optJSONObject("STATUS")}")
        answer.succeeded()
    } catch (e: Exception) {
        Logger.e(TAG, "Pairing failed on $ip", e)
        false
    }

    private companion object {
        const val TAG = "VizioPairing"
        const val DEVICE_ID = "smarttv-remote-android"
    }
}
