/*
 * Encodes the fetched code's text as a QR matrix with ZXing and turns that matrix into a
 * black-on-white ARGB bitmap, with a one-module quiet zone.
 */
package auth

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse

/**
 * Draws the QR code of a fetched code as a black-on-white bitmap.
 */
object QrCodeGenerator {
    private const val SIZE = 512

    fun generate(response: FetchQrCodeResponse): Bitmap {
        val matrix = QRCodeWriter().encode(
            response.code, BarcodeFormat.QR_CODE, SIZE, SIZE,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        // The pixels are filled in row-major order, so pixel i sits at column i % width and row i
        // / width. With a width of 512, i = 1025 lands at column 1, row 2, which matches the
        // layout createBitmap reads when the stride equals the width.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
