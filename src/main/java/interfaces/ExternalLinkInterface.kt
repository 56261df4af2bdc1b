package interfaces

/** Links the web app asks to open outside the WebView. */
interface ExternalLinkInterface {
    fun openExternalUrl(receivedUrl: String)
}
