package state

import android.graphics.Bitmap
import app.qr.ConnectionState

/**
 * What the QR sheet shows: the access token, the QR image once made, whether the code was just
 * scanned, and the hub connection.
 */
data class DtkState(
    val token: String? = null,
    val qrBitmap: Bitmap? = null,
    val isLoading: Boolean = true,
    val scanned: Boolean = false,
    val connectionState: ConnectionState = ConnectionState.Disconnected
)
