package ar.com.obdefen.smarttv.android

/**
 * The order of the constants fixes ordinal and compareTo, so reordering them changes both.
 */
enum class PairingState {
    WELCOME,           // Pantalla de bienvenida
    WAITING_FOR_PIN,   // Esperando el PIN
    ENTERING_PIN,      // Ingresando PIN manualmente
    CONNECTING,        // Estableciendo conexión
    SUCCESS,           // Emparejamiento exitoso
    ERROR              // Error
}
