package ar.com.obdefen.smarttv.android

// --- ENUM DE COMANDOS (Lo que entiende nuestra App) ---
enum class UniversalKey {
    // Control Principal
    POWER, VOLUME_UP, VOLUME_DOWN, MUTE,
    /**
     * Each SmartTVDriver receives these through sendCommand. Inserting a constant shifts the
     * ordinals of every constant after it.
     */
    CHANNEL_UP, CHANNEL_DOWN, HOME, BACK,

    // Menú y Opciones
    MENU, SOURCE, GUIDE, INFO, TOOLS, EXIT,

    // Navegacion
    UP, DOWN, LEFT, RIGHT, ENTER,

    // Multimedia
    PLAY, PAUSE, STOP, REWIND, FAST_FORWARD,

    // Apps Directas
    NETFLIX, YOUTUBE, PRIME_VIDEO, DISNEY, SPOTIFY, APPLE_TV, FLOW, TWITCH,

    // Teclado Numerico & Colores
    NUM_0, NUM_1, NUM_2, NUM_3, NUM_4, NUM_5, NUM_6, NUM_7, NUM_8, NUM_9,
    RED, GREEN, YELLOW, BLUE,

    // Entrada de Texto
    SEARCH, HDMI, TV,
    LETTER_C, LETTER_5, LETTER_N, SPACE
}
