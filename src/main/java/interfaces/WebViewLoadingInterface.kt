package interfaces

/** The web app's loading: its completion, its errors and its reload. */
interface WebViewLoadingInterface {
    fun onLoadFailed(errorCode: Int, description: String)

    fun onLoadingComplete()

    fun onWebAppError()

    fun reloadPage()
}
