package app.qr

/**
 * State of the message hub connection as the QR sheet shows it.
 */
enum class ConnectionState {
    Connected,
    Disconnected,
    Error
}
