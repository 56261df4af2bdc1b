/*
 * Logs the user out through AuthManager, shows the server's follow-up page in a WebView and
 * reports the result by local broadcast. The response callback copies each Set-Cookie header into
 * the WebView's CookieManager for the request URL. It then loads the auth base URL joined to the
 * Location header, so the page runs with that session. Navigations to the app-scheme logout
 * redirect are intercepted: "cancel" broadcasts LogOutCanceled and "complete" broadcasts
 * LogOutComplete with sendEmptyToken set. Back also broadcasts LogOutCanceled, and a 400 or 401
 * failure forces a logout with an empty token.
 */
package no.evvitix.apps.trumf

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.SessionApi
import auth.AuthManager
import constants.IntentAction
import dtk.DtkDialogConfig
import util.Logger
import okhttp3.Response

class LogoutActivity : AppCompatActivity() {

    /**
     * The context and auth manager
     */
    private val context: Context = this
    /**
     * Built once per activity from the shared DtkDialogConfig instance's API and auth settings.
     */
    private val authManager: AuthManager = DtkDialogConfig.instance.let {
        AuthManager(SessionApi(it.apiConfig()), it.authConfig())
    }

    /**
     * View references
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Reuses the login layout, so the view ids below are the login screen's.
        setContentView(R.layout.activity_login)

        // Get view references
        webView = findViewById(R.id.activity_login_web_view)
        progressBar = findViewById(R.id.activity_login_progress_bar)

        // Web view settings
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Web view client
        webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The spinner is hidden after the first finished page and stays hidden for later
                // loads.
                progressBar.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only the page itself failing shows the error; a failed image or script of it does
                // not. Pressing OK on the dialog finishes the activity.
                if (request?.isForMainFrame == true) {
                    showError("$error")
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request turns into the text "null", which never matches the redirect and
                // falls through to the default handling.
                val url = "${request?.url}"
                val redirectUrl = "${TrumfApplication.appContext.getString(R.string.trumf_app_scheme)}://oauth/logout/redirect"
                return if (url.contains(redirectUrl)) {
                    if (url.contains("cancel")) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(IntentAction.LogOutCanceled.toIntent())
                        finish()
                    } else if (url.contains("complete")) {
                        // finish() only schedules the teardown, so the broadcast below is still
                        // sent.
                        finish()
                        val intent = IntentAction.LogOutComplete.toIntent()
                        intent.putExtra("sendEmptyToken", true)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        // Start logout flow
        startLogoutFlow()

        // Run on back button pressed
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(IntentAction.LogOutCanceled.toIntent())
                finish()
            }
        }
        // Passing this activity as lifecycle owner ties the callback to the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Displays an error dialog box with the given error message
     */
    private fun showError(error: String) {
        AlertDialog.Builder(
            this,
            android.R.style.Theme_Material_Dialog_Alert
        )
            .setTitle("En feil har oppstått!")
            .setMessage(error)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ -> finish() }
            .setIcon(
                android.R.drawable.ic_dialog_alert
            )
            .show()
    }

    /**
     * Starts the logout flow
     */
    private fun startLogoutFlow() = authManager.logout(
        { error -> runOnUiThread {
            // Failures are told apart by message text. Only an exact "400" or "401" forces the
            // logout; any other error opens the dialog, whose OK button finishes the activity.
            if (error.message == "400" || error.message == "401") {
                val intent = IntentAction.ForceLogOutAndSendEmptyToken.toIntent()
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                finish()
            } else {
                showError("Statuskode: ${error.localizedMessage}")
            }
        } },
        { response -> run {
            // Each Set-Cookie value is stored on its own under the same URL, so every cookie in
            // the response is kept.
            fun storeCookiesFrom(response: Response, url: String) {
                val cookieManager = CookieManager.getInstance()
                response.headers.values(
                    "Set-Cookie"
                ).forEach { cookie ->
                    cookieManager.setCookie(url, cookie)
                }
            }

            // Store the cookies
            val url = "${response?.request?.url}"
            // The response is asserted non-null, and storeCookiesFrom returns Unit. also only
            // makes sure the URL is built and loaded after the cookies are stored.
            storeCookiesFrom(response!!, url).also {
                // Build the url
                val locationHeader = response.headers.values("Location")
                // The header is joined directly to the base URL, so it has to be a path. first()
                // throws NoSuchElementException when the response has no Location header.
                val loginUrl = TrumfApplication.appContext.getString(R.string.auth_base_url) + locationHeader.first()
                Logger.log(TAG, loginUrl)

                // Load the url
                runOnUiThread { webView.loadUrl(loginUrl) }
            }
        } }
    )

    companion object {
        private val TAG: String = LogoutActivity::class.java.simpleName
    }
}
