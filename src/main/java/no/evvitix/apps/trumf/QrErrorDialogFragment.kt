/*
 * Shows a transparent error dialog with a title, a message and an optional entry for showing a QR
 * code. newInstance stores the strings in the arguments and serializes the QR response to JSON
 * with Gson. onCreate parses them back, and onViewCreated binds them to the layout. Each button
 * action is a companion function that receives the fragment, and the dialog reaches other screens
 * only through LocalBroadcastManager: the QR area sends ShowQrCode with the JSON, reload sends
 * ReloadWebview, and cancelling sends ReloadWebview as well.
 */
package no.evvitix.apps.trumf

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import constants.IntentAction
import com.google.gson.Gson
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse

class QrErrorDialogFragment : AppCompatDialogFragment() {
    private var errorMessage: String? = null
    private var errorTitle: String? = null
    /**
     * Stays null when no qr_info argument was given, which hides the QR views.
     */
    private var qrResponse: FetchQrCodeResponse? = null

    /**
     * These view references are filled in onViewCreated and are null before that.
     */
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var reloadButton: View? = null
    private var qrLabel: TextView? = null
    private var qrContainer: ViewGroup? = null
    private var closeButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            errorMessage = bundle.getString(ARGUMENT_KEY_ERROR_MESSAGE)
            errorTitle = bundle.getString(ARGUMENT_KEY_ERROR_TITLE)
            // The response travels as a JSON string because the bundle holds only strings here,
            // and Gson rebuilds the object.
            bundle.getString(ARGUMENT_KEY_QR_INFO)?.let { jsonString ->
                qrResponse = Gson().fromJson(jsonString, FetchQrCodeResponse::class.java)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Makes sure the background never is to dark.
        dialog?.window?.setDimAmount(0f)
        return inflater.inflate(R.layout.error_qr_dialog, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById(R.id.title)
        closeButton = view.findViewById(R.id.close_button)
        messageView = view.findViewById(R.id.message)
        reloadButton = view.findViewById(R.id.reload_button)
        qrContainer = view.findViewById(R.id.qr_container)
        qrLabel = view.findViewById(R.id.qr_label)

        // INVISIBLE keeps the layout space rather than collapsing it, so the other views do not
        // shift when there is no QR response.
        qrContainer?.visibility = if (qrResponse != null) View.VISIBLE else View.INVISIBLE
        qrLabel?.visibility = if (qrResponse != null) View.VISIBLE else View.INVISIBLE
        qrContainer?.setOnClickListener { view: View -> showQrCode(this, view) }
        reloadButton?.setOnClickListener { view: View -> reloadWebview(this, view) }
        closeButton?.setOnClickListener { view: View -> dismissDialog(this, view) }
        messageView?.text = errorMessage
        titleView?.text = errorTitle
    }

    /**
     * onCancel runs for back press or an outside tap, but not for dismiss(). Closing with the
     * button therefore sends no reload, while cancelling does.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val intent = IntentAction.ReloadWebview.createIntent()
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    companion object {
        private const val ARGUMENT_KEY_ERROR_MESSAGE = "error_message"
        private const val ARGUMENT_KEY_ERROR_TITLE = "error_title"
        private const val ARGUMENT_KEY_QR_INFO = "qr_info"

        /**
         * Title and message are always stored. Without a qrResponse the qr_info key is left out,
         * and the QR views stay hidden.
         */
        fun newInstance(
            qrResponse: FetchQrCodeResponse?,
            title: String,
            errorMessage: String,
        ): QrErrorDialogFragment {
            val fragment = QrErrorDialogFragment()
            val args = Bundle()
            args.putString(ARGUMENT_KEY_ERROR_TITLE, title)
            args.putString(ARGUMENT_KEY_ERROR_MESSAGE, errorMessage)
            qrResponse?.let {
                args.putString(ARGUMENT_KEY_QR_INFO, Gson().toJson(it))
            }
            fragment.arguments = args
            return fragment
        }

        private fun showQrCode(
            dialog: QrErrorDialogFragment,
            view: View,
        ) {
            dialog.dismiss()
            val response = dialog.qrResponse
            if (response != null) {
                val jsonString = Gson().toJson(response)
                if (jsonString != null) {
                    val showQRIntent = IntentAction.ShowQrCode.createIntent()
                    // The extra key is the same string as ARGUMENT_KEY_QR_INFO, carrying the same
                    // JSON format.
                    showQRIntent.putExtra("qr_info", jsonString)

                    // context is null once the fragment is detached, and in that case no broadcast
                    // is sent.
                    if (dialog.context != null) {
                        LocalBroadcastManager.getInstance(dialog.context!!).sendBroadcast(showQRIntent)
                    }
                }
            }
        }

        private fun reloadWebview(
            dialog: QrErrorDialogFragment,
            unused: View,
        ) {
            // The broadcast is sent before dismiss, while the fragment can still reach its
            // context.
            val intent = IntentAction.ReloadWebview.createIntent()
            if (dialog.context != null) {
                LocalBroadcastManager.getInstance(dialog.context!!).sendBroadcast(intent)
            }
            dialog.dismiss()
        }

        private fun dismissDialog(
            dialog: QrErrorDialogFragment,
            view: View,
        ) {
            // A plain dismiss, which does not trigger onCancel, so no reload is requested.
            dialog.dismiss()
        }
    }
}
