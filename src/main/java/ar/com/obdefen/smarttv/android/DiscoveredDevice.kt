package ar.com.obdefen.smarttv.android

data class DiscoveredDevice(
    val name: String,
    val ip: String,
    val model: String,
    val type: String = "Samsung",
    val mac: String? = null
) {
    /**
     * Example: "Sala - Marca TV" -> "Marca". With no " - " present, the whole name is used.
     */
    val brand: String get() {
        // Marca: texto tras el último " - " (o el nombre completo), sin el sufijo " TV"
        return name.substringAfterLast(" - ").removeSuffix(" TV")
    }
}
