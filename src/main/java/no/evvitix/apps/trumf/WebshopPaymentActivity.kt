/*
 * Shows a web shop payment page, passed as the "webshopPaymentUrl" extra, in a WebView and ends
 * the flow by local broadcast. After each page load the URL goes to
 * WebshopPaymentResponse.fromUrl. A non-null result hides the WebView, finishes the activity and
 * broadcasts WebshopPaymentResponse with the result as "response". Back broadcasts
 * WebshopPaymentCancel instead.
 */
package no.evvitix.apps.trumf

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import constants.IntentAction
import util.Logger
import no.evvitix.apps.trumf.objects.WebshopPaymentResponse

class WebshopPaymentActivity : AppCompatActivity() {

    private val context: Context = this

    /**
     * View references
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webpayment)

        // The views, the loading and the back handler are set up only when the extra is present.
        // Without it the empty layout shows and back keeps its default behaviour.
        intent.getStringExtra("webshopPaymentUrl")?.let {

            // Get view references
            webView = findViewById(R.id.activity_login_web_view)
            progressBar = findViewById(R.id.activity_webpayment_progress_bar)

            // Web view settings
            webView.settings.javaScriptEnabled = true

            // Web view client
            webView.webViewClient = object: WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    progressBar.visibility = View.GONE

                    // Check if we should finish this activity as this is now the response page
                    url?.let {
                        // A null result means the page is not the response page, so the payment
                        // stays open.
                        val paymentResponse = WebshopPaymentResponse.fromUrl(it)
                        paymentResponse?.let {
                            Logger.log(TAG, it.toString())
                            // Hidden so the response page is not visible while the activity
                            // closes.
                            webView.visibility = View.INVISIBLE
                            finish()

                            val intent = IntentAction.WebshopPaymentResponse.toIntent()
                            intent.putExtra("response", it)
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning false lets the WebView follow every navigation itself, so
                    // redirects to the response URL still reach onPageFinished.
                    return false
                }

            }

            // Load the url
            webView.loadUrl(it)

            // Run on back button pressed
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back closes the payment and tells the web app it was cancelled.
                    finish()
                    LocalBroadcastManager.getInstance(context).sendBroadcast(IntentAction.WebshopPaymentCancel.toIntent())
                }
            }
            onBackPressedDispatcher.addCallback(this, callback)
        }
    }

    companion object {
        private val TAG: String = WebshopPaymentActivity::class.java.simpleName
    }
}
