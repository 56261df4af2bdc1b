/*
 * Shows a live camera preview and broadcasts each newly scanned barcode inside the app. onCreate
 * registers the permission launcher, which onViewCreated uses when camera permission is missing.
 * onResume builds the detector, camera source and surface callback once per surface lifetime. The
 * camera starts either when the surface is created with permission held, or when a permission
 * result grants it. The detector's processor filters repeated and too-early barcodes before
 * vibrating and broadcasting them.
 */
package app.scanner

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import constants.IntentAction
import no.evvitix.apps.trumf.R

import java.io.IOException

class ScannerFragment : Fragment() {
    /**
     * These live on the companion, so they survive the fragment being recreated and are shared by
     * every instance. A barcode seen in one scanner therefore counts as already seen in the next.
     */
    companion object {
        var lastBarcode = ""
        var cooldownMs = 2000
    }

    private var detector: BarcodeDetector? = null
    private var surfaceView: SurfaceView? = null
    private var cameraSource: CameraSource? = null
    /**
     * Becomes true after the first broadcast and is never reset, so the cooldown check applies
     * from the second distinct barcode on.
     */
    private var barcodeDetected = false
    private var barcodeValue = ""
    private var permissionRequester: ActivityResultLauncher<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scanner, container, false)
    }

    override fun onResume() {
        super.onResume()

        startCamera()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        surfaceView = view.findViewById(R.id.surfaceView)

        if (!hasCameraPermission()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AlertDialog.Builder(requireActivity(), android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Appen trenger tilgang til kamera")
                    .setMessage("For å kunne scanne strekkoder, trenger appen tilgang til kameraet ditt.")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        permissionRequester!!.launch(Manifest.permission.CAMERA)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        // Ignore
                    }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }

            else {
                permissionRequester!!.launch(Manifest.permission.CAMERA)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered in onCreate so the launcher exists before onViewCreated may launch it. The
        // result ignores granted and rechecks the permission itself.
        permissionRequester = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (hasCameraPermission()) {
                try {
                    // Started here directly because surfaceCreated may already have run without
                    // permission and skipped the start.
                    cameraSource!!.start(surfaceView!!.holder)
                }

                catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            else {
                AlertDialog.Builder(requireActivity(), android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Appen trenger tillatelse til kamera")
                    .setMessage("For å kunne scanne strekkoder, trenger appen tilgang til kameraet ditt.   \nDu kan gi tillatelse i innstillinger og prøve igjen.")
                    .setPositiveButton("Åpne innstillinger") { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The package-scheme URI makes the settings screen open this app's own
                        // details page.
                        val uri = Uri.fromParts("package", requireActivity().packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        // Ignore
                    }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        }
    }

    /**
     * Returns false when the fragment has no activity, so requireActivity is only reached while
     * attached.
     */
    private fun hasCameraPermission() = activity != null
            && ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun startCamera() {
        // A resume while the surface lives, e.g. under a dialog, keeps the camera source, detector
        // and surface callback made before; surfaceDestroyed clears them for the next resume.
        if (cameraSource != null) return
        activity?.let { activity ->
            detector = BarcodeDetector.Builder(activity).setBarcodeFormats(96).build()
            val displayMetrics = DisplayMetrics().apply {
                requireActivity().windowManager.defaultDisplay.getRealMetrics(this)
            }

            // The preview height is 65% of the real screen height and the width is the full screen
            // width. For example, a 2400-pixel tall display gives a height of 1560.
            val height = (displayMetrics.heightPixels  * 0.65).toInt()
            val width = displayMetrics.widthPixels

            cameraSource = CameraSource.Builder(activity, detector!!)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true)
                .build()

            surfaceView!!.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    @Suppress("DEPRECATION")
                    try {
                        val source = cameraSource
                        // Permission is checked again because the surface may appear before the
                        // user grants it. In that case the permission result callback starts the
                        // camera instead.
                        if (source != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            source.start(holder)
                        }
                    }

                    catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                }

                // Camera and detector are released whenever the surface goes away, and the next
                // resume makes new ones with a callback of their own.
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    cameraSource?.stop()
                    detector?.release()
                    cameraSource = null
                    // Removing this callback keeps it from firing for a later surface, which gets
                    // its own callback from the next startCamera.
                    holder.removeCallback(this)
                }
            })

            detector?.setProcessor(object : Detector.Processor<Barcode> {
                // Set when the processor is created, so the first cooldown is measured from attach
                // time.
                private var lastDetectionTime = System.currentTimeMillis()

                override fun release() {
                }

                override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                    val barcodes = detections.detectedItems
                    // Only the first barcode in each frame's detections is considered.
                    if (barcodes.size() != 0) {
                        barcodeValue = barcodes.valueAt(0).rawValue
                        val timeSinceLastDetection = System.currentTimeMillis() - lastDetectionTime
                        // A barcode equal to the last broadcast one is ignored no matter how much
                        // time has passed.
                        if (!lastBarcode.contentEquals(barcodeValue)) {
                            // A different barcode arriving within cooldownMs of the previous
                            // broadcast is dropped without updating lastBarcode, so it is retried
                            // on later frames. With the default 2000, a new code 1500 ms after the
                            // last is skipped and one at 2500 ms is sent.
                            if (barcodeDetected && timeSinceLastDetection < cooldownMs) {
                                return
                            }

                            // Time and value are recorded before sending so the following frames
                            // of the same code are filtered.
                            lastDetectionTime = System.currentTimeMillis()
                            lastBarcode = barcodeValue
                            barcodeDetected = true

                            val intent = IntentAction.ReceivedBarcode.toIntent()
                            intent.putExtra("barcode", barcodeValue)
                            (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).run {
                                if (hasVibrator()) {
                                    vibrate(400L)
                                }
                            }
                            // Sent through LocalBroadcastManager, so only receivers registered
                            // with this app's local manager get the barcode extra.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                        }
                    }
                }
            })
        }
    }
}
