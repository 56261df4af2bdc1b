package model

/** Where the QR sheet was opened from; the key labels its tracking event. */
enum class QrSource(val key: String) {
    Webapp("webapp"),
    Offline("offline"),
    Shortcut("shortcut"),
}
