/*
 * Renders the QR sheet from the view model's UI state. The close button only calls onCloseDtk, so
 * the caller decides how the sheet goes away. Below it, a square box shows the QR bitmap once the
 * state holds one, a spinner while loading without one, and nothing when neither holds. The
 * scanned notice follows the box.
 */
package dtkdialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.qr.QrCodeViewModel
import no.evvitix.apps.trumf.R

/**
 * The QR sheet's content: a close control, the member's QR code (a spinner while it loads) and,
 * for a while after the code was scanned, a notice saying so.
 */
@Composable
fun DtkDialog(qrCodeViewModel: QrCodeViewModel, onCloseDtk: () -> Unit) {
    // The sheet subscribes to the state flow while in composition, so each new state redraws it.
    val state by qrCodeViewModel.uiState.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onCloseDtk, modifier = Modifier.align(Alignment.End)) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.dtk_close))
        }
        // aspectRatio(1f) makes the box as tall as it is wide, so the QR code, spinner and empty
        // state all take the same square.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            val bitmap = state.qrBitmap
            // A bitmap takes precedence over isLoading, so a state with both set shows the image
            // rather than the spinner.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.dtk_qr_code),
                    modifier = Modifier.fillMaxWidth()
                )
            } else if (state.isLoading) {
                CircularProgressIndicator()
            }
        }
        // The notice is added below the square, so it lengthens the column without moving the
        // code.
        if (state.scanned) {
            Text(
                text = stringResource(R.string.dtk_scanned),
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}
