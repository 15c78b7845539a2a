package ar.com.obdefen.smarttv.android

// PLACEHOLDER: replaced by the real session.
class VizioPairingSession(context: android.content.Context, ip: String) {
    fun getAuthToken(): String? = null
    fun startPairing(): Boolean = false
    fun pair(pin: String): Boolean = false
}
