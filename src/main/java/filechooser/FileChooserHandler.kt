package filechooser

import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Answers the page's file input: the system picker opens, and the picked content's URI, or null when
 * the pick is cancelled, goes to the page's callback. Made while the activity is being constructed,
 * as its result launcher must be registered before the activity starts.
 */
class FileChooserHandler(activity: ComponentActivity) {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val picker = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null
    }

    /** True: the chooser is taken over and the callback will be answered. */
    fun showFileChooser(callback: ValueCallback<Array<Uri>>?): Boolean {
        filePathCallback = callback
        picker.launch("*/*")
        return true
    }
}
