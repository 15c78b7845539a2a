package ar.com.obdefen.smarttv.android

import android.content.Context

/**
 * Helper centralizado para Firebase Analytics y Crashlytics (modo stub: no registra nada)
 *
 * Uso:
 * - Performance: FirebaseMonitoring.startTrace("trace_name") / stopTrace()
 */
object FirebaseMonitoring {

    // ========== INITIALIZATION ==========

    fun initialize(@Suppress("UNUSED_PARAMETER") context: Context) {
        // Firebase stub mode - no external platform initialization needed
    }

    // ========== CUSTOM EVENTS ==========

    fun logTVDiscovered(brand: String, ip: String) {
        // Firebase events disabled - stub mode
    }

    /**
     * Every log method ignores its arguments and returns at once. Calling one has no side effect,
     * whatever thread it runs on.
     */
    fun logTVConnected(brand: String, @Suppress("UNUSED_PARAMETER") connectionTimeMs: Long) {
        // Firebase events disabled - stub mode
    }

    fun logConnectionSuccess(brand: String, @Suppress("UNUSED_PARAMETER") model: String? = null) {
        // Firebase events disabled - stub mode
    }

    fun logConnectionFailure(brand: String, @Suppress("UNUSED_PARAMETER") errorMessage: String? = null, @Suppress("UNUSED_PARAMETER") model: String? = null) {
        // Firebase events disabled - stub mode
    }

    fun logCommandSent(command: String, @Suppress("UNUSED_PARAMETER") brand: String) {
        // Firebase events disabled - stub mode
    }

    fun logScanCompleted(@Suppress("UNUSED_PARAMETER") devicesFound: Int, @Suppress("UNUSED_PARAMETER") scanTimeMs: Long) {
        // Firebase events disabled - stub mode
    }

    fun logAppLaunched(@Suppress("UNUSED_PARAMETER") appId: String, @Suppress("UNUSED_PARAMETER") brand: String) {
        // Firebase events disabled - stub mode
    }

    fun logButtonWorked(@Suppress("UNUSED_PARAMETER") brand: String, @Suppress("UNUSED_PARAMETER") buttonName: String, @Suppress("UNUSED_PARAMETER") model: String? = null) {
        // Firebase events disabled - stub mode
    }

    fun logButtonFailed(@Suppress("UNUSED_PARAMETER") brand: String, @Suppress("UNUSED_PARAMETER") buttonName: String, @Suppress("UNUSED_PARAMETER") model: String? = null) {
        // Firebase events disabled - stub mode
    }

    fun logButtonFeedback(@Suppress("UNUSED_PARAMETER") brand: String, @Suppress("UNUSED_PARAMETER") buttonName: String, @Suppress("UNUSED_PARAMETER") worked: Boolean, @Suppress("UNUSED_PARAMETER") model: String? = null) {
        // Firebase events disabled - stub mode
    }

    /**
     * Crashlytics - Error no fatal (loguear y continuar)
     */
    fun logNonFatalError(@Suppress("UNUSED_PARAMETER") message: String, @Suppress("UNUSED_PARAMETER") exception: Exception? = null) {
        // Firebase error logging disabled - stub mode
    }

    // ========== USER PROPERTIES ==========

    fun setUserProperty(@Suppress("UNUSED_PARAMETER") key: String, @Suppress("UNUSED_PARAMETER") value: String) {
        // Firebase user properties disabled - stub mode
    }

    // ========== PERFORMANCE TRACING ==========

    /**
     * Trace sin operación (modo stub)
     */
    class Trace {
        /**
         * start and stop keep no state, so calling them repeatedly or in any order does nothing.
         */
        fun start() {
        }

        fun stop() {
        }

        fun putAttribute(@Suppress("UNUSED_PARAMETER") key: String, @Suppress("UNUSED_PARAMETER") value: String) {
            // Firebase trace attributes disabled - stub mode
        }
    }

    /**
     * Crear un trace para medir performance
     */
    fun startTrace(traceName: String): Trace {
        // The returned Trace records nothing, so skipping stopTrace loses no data and holds
        // nothing open.
        return Trace().apply {
            start()
        }
    }

    /**
     * Detener un trace
     */
    fun stopTrace(@Suppress("UNUSED_PARAMETER") trace: Trace, @Suppress("UNUSED_PARAMETER") attributes: Map<String, String> = emptyMap()) {
        // Firebase trace disabled - stub mode
    }

    /**
     * Ejecutar el escaneo de red (medición desactivada - modo stub)
     */
    inline fun <T> measureNetworkScan(block: () -> T): T {
        // This adds no timing around the block. It runs exactly once, and its result or exception
        // passes straight to the caller.
        return block() // Firebase logging disabled - stub mode
    }

    /**
     * Ejecutar la conexión (medición desactivada - modo stub)
     */
    inline fun <T> measureTVConnection(brand: String, block: () -> T): T {
        // brand is not used, and block runs once with its result returned unchanged.
        return block() // Firebase logging disabled - stub mode
    }

    /**
     * Medir tiempo de comando
     */
    inline fun <T> measureCommandExecution(command: String, block: () -> T): T {
        // command is not used. The block's result or exception reaches the caller untouched.
        return block() // Firebase logging disabled - stub mode
    }
}
