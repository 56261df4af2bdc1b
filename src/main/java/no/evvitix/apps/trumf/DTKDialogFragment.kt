/*
 * Shows a Compose bottom sheet that hosts the DtkDialog screen, with the QR code shown at a
 * readable screen brightness. One QrCodeViewModel is shared between the Compose content and the
 * lifecycle callbacks. onResume connects it to the hub and raises the brightness; onPause
 * disconnects, stops scanning and hands brightness back to the system. Closing the sheet or the
 * DtkDialog calls dismiss(), and onDismiss then sends a close tracking event when a tracker
 * exists.
 */
package no.evvitix.apps.trumf

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.ComposeView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dtkdialog.DtkDialog
import app.qr.QrCodeViewModel
import theme.ModelTheme
import tracking.TrackingEvent

class DTKDialogFragment : BottomSheetDialogFragment() {
    /**
     * Created directly by a field initializer rather than through a ViewModel provider, so a new
     * instance comes with every new fragment instance.
     */
    private val qrCodeViewModel = QrCodeViewModel()

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                ModelTheme(false, false) {
                    // Nothing here ever sets this to false, so skipPartiallyExpanded stays true
                    // and the sheet opens straight to full height.
                    val expanded by rememberSaveable {
                        mutableStateOf(true)
                    }
                    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = expanded)
                    // On API 30 and later the status bar inset is read even while the bar is
                    // hidden. Older versions fall back to the platform dimen resource, and use 0
                    // when that resource cannot be found.
                    val statusBarHeight = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        requireActivity().windowManager.currentWindowMetrics.windowInsets
                            .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.statusBars())
                            .top
                    } else {
                        @Suppress("DEPRECATION")
                        val resourceId =
                            resources.getIdentifier("status_bar_height", "dimen", "android")
                        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
                    }

                    // Boost brightness when dialog opens
                    LaunchedEffect(Unit) {
                        boostBrightnessIfDim()
                    }

                    // A swipe-down or outside-tap dismisses the whole fragment, not just the
                    // sheet.
                    ModalBottomSheet(
                        onDismissRequest = {
                            dismiss()
                        },
                        sheetState = sheetState,
                        // Keeps the top edge of the sheet below the status bar
                        windowInsets =
                            WindowInsets(
                                top = statusBarHeight,
                                bottom = 0
                            )
                    ) {
                        DtkDialog(
                            qrCodeViewModel = qrCodeViewModel,
                            onCloseDtk = {
                                dismiss()
                            })
                    }
                }
            }
        }
    }

    /**
     * Boost screen brightness to 50%.
     * Only changes if current brightness is below 50%.
     */
    private fun boostBrightnessIfDim() {
        val currentBrightness = readScreenBrightness(requireContext())
        // Compares against the system setting, not the window override. For example, a system
        // value of 100/255 ≈ 0.39 leads to a 0.5 override. A missing setting gives -1, which also
        // triggers the boost.
        if (currentBrightness < 0.5f) {
            val window = requireActivity().window
            val layoutParams = window.attributes
            layoutParams.screenBrightness = 0.5f
            // The attributes must be assigned back to the window for the new brightness to take
            // effect.
            window.attributes = layoutParams
        }
    }

    /**
     * Reset brightness to system default (follow system settings).
     */
    private fun resetBrightness() {
        val window = requireActivity().window
        val layoutParams = window.attributes
        // -1 removes the override, so the window follows the system brightness again.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layoutParams
    }

    /**
     * Read the current system screen brightness (0.0 to 1.0), or -1 if it is not available.
     */
    private fun readScreenBrightness(context: Context): Float {
        return try {
            val brightness = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            )
            // The system setting ranges from 0 to 255. For example, 128 gives about 0.502, which
            // is not boosted.
            brightness / 255.0f
        } catch (e: Settings.SettingNotFoundException) {
            // This -1 is below 0.5, so boostBrightnessIfDim treats an unreadable setting as dim.
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    override fun onPause() {
        super.onPause()
        // Hub work and scanning stop while the screen is paused, and the brightness override is
        // removed so it does not persist while paused.
        qrCodeViewModel.disconnectFromHub()
        qrCodeViewModel.stopScan()
        // Restore the system brightness
        resetBrightness()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPause, so the hub connection is only active while resumed.
        qrCodeViewModel.connectToHub()
        // Boost brightness again if the screen is dim
        boostBrightnessIfDim()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val tracker = TrumfApplication.instance.getTracker()
        // The tracker may be null, in which case no event is sent.
        tracker?.let { TrackingEvent.builder().event("dtk", "close").send(it) }
    }
}
