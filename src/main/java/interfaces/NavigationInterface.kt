/*
 * Callbacks for the WebView's geolocation and file prompts, plus the QR sheet, fragment visibility
 * and the end of navigation.
 */
package interfaces

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import model.QrSource

/** Native views and system prompts the web app opens. */
interface NavigationInterface {
    fun onGeolocationPermission(origin: String, callback: GeolocationPermissions.Callback)

    /**
     * Has the same shape as WebChromeClient.onShowFileChooser, where true means the callback will
     * be answered later.
     */
    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean

    fun openQrCode(source: QrSource)

    fun showFragment()

    fun hideFragment()

    fun onNavigationEnd()
}
