package dtk

import android.net.Uri
import net.openid.appauth.AppAuthConfiguration
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.TrumfApplication
import okhttp3.OkHttpClient
import java.net.HttpURLConnection
import java.net.URL

/**
 * The HTTP client the API calls share and the AppAuth settings for the sign-in provider.
 */
class DtkDialogConfig private constructor() {

    private val client by lazy { OkHttpClient() }

    fun apiConfig(): OkHttpClient = client

    /**
     * AppAuth talks https only. A provider configured with a plain http address (one on this
     * machine) is reached through a plain connection, and its issuer is accepted as it is.
     */
    fun authConfig(): AppAuthConfiguration {
        val endpoint = TrumfApplication.appContext.getString(R.string.OAuthAuthorizationEndpoint)
        if (Uri.parse(endpoint).scheme != "http") return AppAuthConfiguration.DEFAULT
        return AppAuthConfiguration.Builder()
            .setConnectionBuilder { uri -> URL(uri.toString()).openConnection() as HttpURLConnection }
            .setSkipIssuerHttpsCheck(true)
            .build()
    }

    companion object {
        val instance = DtkDialogConfig()
    }
}
