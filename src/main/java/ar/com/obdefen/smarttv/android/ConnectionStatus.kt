/*
 * Four connection states: not connected, in progress, connected, or failed.
 */
package ar.com.obdefen.smarttv.android

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
