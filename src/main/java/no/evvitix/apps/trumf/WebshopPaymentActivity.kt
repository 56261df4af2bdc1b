package no.evvitix.apps.trumf

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.c_2
import constants.IntentAction
import d.v_2
import util.Logger
import no.evvitix.apps.trumf.objects.WebshopPaymentResponse

class WebshopPaymentActivity : c_2() {

    private val context: Context = this

    /**
     * View references
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        c1.c_2.b.a(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webpayment)

        // Without a webshopPaymentUrl extra nothing is set up: webView stays uninitialised and no
        // back callback is registered.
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
                        // Every finished page is checked, and a URL that parses as a payment
                        // response closes the activity and broadcasts the response.
                        val paymentResponse = WebshopPaymentResponse.fromUrl(it)
                        paymentResponse?.let {
                            Logger.log(TAG, it.toString())
                            // Hidden so the response page is not shown while the activity closes.
                            webView.visibility = View.INVISIBLE
                            finish()

                            val intent = IntentAction.WebshopPaymentResponse.toIntent()
                            intent.putExtra("response", it)
                            C1.a_2.b(context).d(intent)
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning false lets the WebView load every link itself, so each page
                    // reaches onPageFinished.
                    return false
                }

            }

            // Load the url
            webView.loadUrl(it)

            // Run on back button pressed
            val callback = object : v_2(true) {
                override fun d() {
                    // Back only sends the cancel broadcast and does not finish this activity.
                    C1.a_2.b(context).d(IntentAction.WebshopPaymentCancel.toIntent())
                }
            }
            c().h(this, callback)
        }
    }

    companion object {
        private val TAG: String = WebshopPaymentActivity::class.java.simpleName
    }
}
