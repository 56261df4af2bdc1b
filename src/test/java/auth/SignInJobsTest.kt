/*
 * Runs the app's sign-in flows end to end. The app is launched, bridge messages go in through its
 * WebView, and HostWebView records the messages the app sends back to the page. A stub server at
 * Stubs.BASE plays the identity provider and API and is steered through its /_stub endpoints.
 * Login steps through AppAuth's activities by hand and fetches the provider's redirect over HTTP.
 * Results are read from page messages, the view model's sign-in state and stored session data.
 */
package auth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import app.auth2.AuthRepository
import app.auth2.AuthState
import app.net.connect.ConnectApi
import app.net.connect.ConnectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import no.evvitix.apps.trumf.AppStart
import no.evvitix.apps.trumf.LogoutActivity
import no.evvitix.apps.trumf.MainActivity
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.SecurePrefs
import no.evvitix.apps.trumf.api.ApiException
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import signin.SignInState
import testsupport.FakeAndroidKeyStore
import testsupport.HostDevice
import testsupport.HostWebView
import testsupport.Stubs
import util.Logger
import viewmodel.AuthViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Sign-in, token refresh, log-out, forced log-out and the session check. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class SignInJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var main: MainActivity
    private lateinit var webView: WebView

    @Before
    fun start() {
        Stubs.start()
        // A fresh broadcast manager, so activities of earlier tests don't receive this one's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Set up before launch, so the MainActivity started below runs with them in place.
        HostDevice.install(app)
        FakeAndroidKeyStore.install()
        HostWebView.clear()
        main = AppStart.launch()
        webView = main.findViewById(R.id.web_view)
    }

    /**
     * data is spliced in raw, so callers pass JSON text; the default sends null.
     */
    private fun send(action: String, data: String = "null") =
        AppStart.callBridge(webView, """{"action":"$action","data":$data}""")

    /** What the app sent to the page so far, as (action, data) pairs. */
    private fun page(): List<Pair<String, String>> = HostWebView.SENT.toList()
        .map { JSONObject(it).let { m -> m.getString("action") to m.opt("data").toString() } }

    /**
     * Tries up to 500 times, 20 ms apart (about 10 s). Before each try it runs the main looper's
     * queued tasks, so posted work and page messages can arrive. The first non-null value is
     * returned; a timeout fails with the page messages so far.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; page got ${page()}")
    }

    /**
     * Skips the first after messages, so passing page().size taken before an action keeps earlier
     * replies with the same action from matching.
     */
    private fun awaitPage(action: String, after: Int = 0) =
        await(action) { page().drop(after).firstOrNull { it.first == action }?.second }

    /**
     * Returns the view model stored for the activity, the same one the app reads.
     */
    private fun signInState() = ViewModelProvider(main)[AuthViewModel::class.java].signInState.value

    /** GET as the browser or WebView would, redirects not followed: (status, Location or body). */
    private fun browse(url: String, cookie: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        // The redirect is read, not followed, so the test hands the Location to the next step
        // itself.
        c.instanceFollowRedirects = false
        cookie?.let { c.setRequestProperty("Cookie", it) }
        // Without a Location the body is read; inputStream throws for a status of 400 or above.
        return c.responseCode to (c.getHeaderField("Location") ?: c.inputStream.bufferedReader().readText())
    }

    /**
     * Login from the page up to AppAuth's own activity: the browser opens the request at the
     * provider, whose redirect comes back through AppAuth's receiver (or, with cancel, the browser
     * is left). Returns what the sign-in activity answered with.
     */
    private fun login(type: String, cancel: Boolean = false) {
        // Drains starts already recorded, so the search below sees only this login's intent.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit // starts seen so far
        send("Login", """{"loginType":"$type"}""")
        val started = await("authorization intent") {
            generateSequence { shadowOf(main).nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className == AuthorizationManagementActivity::class.java.name }
        }
        // Running AppAuth's activity makes it start the browser intent carrying the authorization
        // URL.
        val auth = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started.intent).setup()
        val browserIntent = shadowOf(auth.get()).nextStartedActivity
        if (!cancel) {
            // The provider answers with a 302 to the redirect URI. It goes to AppAuth's receiver
            // as a browser would, and the receiver's forwarded intent becomes the management
            // activity's new intent.
            val (status, redirect) = browse(browserIntent.data.toString())
            assertEquals(302, status)
            val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create().get()
            auth.newIntent(shadowOf(receiver).nextStartedActivity)
        }
        // On resume the management activity finishes with the response if it got one, or as
        // canceled if not. Its result then answers MainActivity's original request.
        auth.pause().resume()
        shadowOf(main).receiveResult(started.intent, shadowOf(auth.get()).resultCode, shadowOf(auth.get()).resultIntent)
    }

    private fun signIn(type: String = "trumf"): String {
        login(type)
        return awaitPage("LoginDidSucceed")
    }

    /**
     * Decodes the JWT's payload, the second dot-separated part, from URL-safe Base64; the
     * signature isn't checked.
     */
    private fun claims(jwt: String) = JSONObject(String(android.util.Base64.decode(jwt.split(".")[1], android.util.Base64.URL_SAFE)))

    @Test
    fun corporateSignInReachesThePageAndSignsIn() {
        val token = signIn("corporate")
        assertEquals("company", claims(token).getString("acr"))
        await("SignedIn") { signInState().takeIf { it == SignInState.SignedIn } }
        // Signed in already: the next sign-in is a step-up for the same member.
        val before = page().size
        login("trumf")
        val stepUp = claims(awaitPage("LoginDidSucceed", before))
        assertEquals("ral:substantial", stepUp.getString("acr"))
        assertEquals(claims(token).getString("sub"), stepUp.getString("sub"))
    }

    @Test
    fun cancelAndRegistrationRequiredEndAsCanceled() {
        login("trumf", cancel = true)
        awaitPage("LoginCanceled")
        val before = page().size
        // Makes the stub's next sign-in fail with registration_required. The app reports that as
        // RegistrationRequired, with a URL for the account type, and then as LoginCanceled.
        Stubs.post("/_stub/signin/next", """{"error":"registration_required"}""")
        login("corporate")
        val registration = JSONObject(awaitPage("RegistrationRequired", before))
        assertEquals("corporate", registration.getString("accountType"))
        assertTrue(registration.getString("url").startsWith(Stubs.BASE + "/trumfid/registration?clientId=trumf-app"))
        awaitPage("LoginCanceled", before)
    }

    @Test
    fun forcedRefreshSendsANewTokenAndWithoutSessionLogsOut() {
        // Without a session a forced refresh yields an empty token and a log-out. After sign-in it
        // yields a new token with the same sid claim.
        send("RefreshAccessToken", """{"forceRefresh":1}""")
        assertEquals("", awaitPage("AccessToken"))
        awaitPage("LogOutComplete")
        val token = signIn()
        val before = page().size
        send("RefreshAccessToken", """{"forceRefresh":1}""")
        val fresh = awaitPage("AccessToken", before)
        assertNotEquals(token, fresh)
        assertEquals(claims(token).getString("sid"), claims(fresh).getString("sid"))
    }

    /**
     * The bridge request must make MainActivity start LogoutActivity, which is then built by hand.
     */
    private fun openLogout(): LogoutActivity {
        send("RequestLogOut")
        val intent = await("LogoutActivity") { shadowOf(main).nextStartedActivity }
        assertEquals(LogoutActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(LogoutActivity::class.java, intent).setup().get()
    }

    /**
     * The main-frame flag doubles as the redirect flag; the other fields are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = mainFrame
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The assertion requires the logout WebView's client to take over the URL rather than let the
     * WebView load it.
     */
    private fun follow(logout: LogoutActivity, url: String) {
        val view = logout.findViewById<WebView>(R.id.activity_login_web_view)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url)))
    }

    @Test
    fun logOutThroughTheServerPageCompletesOrCancels() {
        signIn()
        var logout = openLogout()
        var view = logout.findViewById<WebView>(R.id.activity_login_web_view)
        // The provider's logout cookie must be set for the page, so the page can be fetched again
        // below with it.
        var page = await("logout page") { shadowOf(view).lastLoadedUrl }
        assertTrue(page, page.startsWith(Stubs.BASE + "/connect/endsession?logoutId="))
        val cookies = CookieManager.getInstance().getCookie(page)
        assertTrue(cookies, cookies.contains("idsrv.logout="))
        // An image of the page that fails to load leaves the page up, with no error dialog.
        shadowOf(view).webViewClient.onReceivedError(view, request(Stubs.BASE + "/logo.png", mainFrame = false), null)
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Following the page's cancel link must end in LogOutCanceled and finish the activity.
        val cancel = Regex("href=\"([^\"]*cancel[^\"]*)\"").find(browse(page, cookies).second)!!.groupValues[1]
        follow(logout, cancel)
        awaitPage("LogOutCanceled")
        assertTrue(logout.isFinishing)

        logout = openLogout()
        view = logout.findViewById(R.id.activity_login_web_view)
        // The second log-out must load a page whose URL differs from the first.
        page = await("logout page") { shadowOf(view).lastLoadedUrl?.takeIf { it != page } }
        val cookie = CookieManager.getInstance().getCookie(page)
        // Confirms as a browser would: the callback link answers 302, and its Location goes to the
        // WebView client. That must give LogOutComplete, an empty token and the signed-out state.
        val confirm = Regex("href=\"(/connect/endsession/callback[^\"]*)\"").find(browse(page, cookie).second)!!.groupValues[1]
        val (status, back) = browse(Stubs.BASE + confirm, cookie)
        assertEquals(302, status)
        follow(logout, back)
        awaitPage("LogOutComplete")
        assertEquals("", awaitPage("AccessToken"))
        await("SignedOut") { signInState() as? SignInState.SignedOut }
    }

    @Test
    fun logOutWithoutSessionIsAForcedLogOut() {
        // Without a session, a log-out request still ends with LogOutComplete and an empty token.
        openLogout()
        awaitPage("LogOutComplete")
        assertEquals("", awaitPage("AccessToken"))
    }

    @Test
    fun forceLogOutEndsTheSessionOnTheServer() {
        val sid = claims(signIn()).getString("sid")
        val before = page().size
        send("ForceLogOut")
        awaitPage("LogOutComplete", before)
        // The stub must no longer list the session, and the stored AppAuth state must be gone.
        assertFalse(JSONObject(Stubs.get("/_stub/signin/sessions")).has(sid))
        assertEquals(null, AuthStateStore.getInstance().authState)
        await("SignedOut") { signInState() as? SignInState.SignedOut }
    }

    @Test
    fun sessionCheckKeepsSessionOrSignsOutOn401() = runBlocking {
        val sid = claims(signIn()).getString("sid")
        val scope = CoroutineScope(Dispatchers.IO)
        // A separate repository on its own preferences file, so the check runs apart from the
        // app's view model.
        val store = PreferenceDataStoreFactory.create(scope = scope) { File(app.filesDir, "check.preferences_pb") }
        val repository = AuthRepository(ConnectApi(OkHttpClient()), store, scope)
        await("session id") { runBlocking { store.data.first()[stringPreferencesKey("session_id")] } }
        assertEquals(setOf("webauthn-cred-1"), store.data.first()[stringSetPreferencesKey("credentials")])
        assertEquals(AuthState.LoggedIn, repository.state.first())

        // Ends the session on the server. A fresh repository on the same store must then reach
        // SignedOut and remove the stored session id.
        Stubs.post("/trumfid/logout/force", """{"sessionId":"$sid","subjectId":"member-1001"}""")
        val signedOut = AuthRepository(ConnectApi(OkHttpClient()), store, scope)
        // replayCache shows a state already emitted without suspending inside the polling loop.
        await("SignedOut") { signedOut.state.replayCache.lastOrNull() as? AuthState.SignedOut }
        assertEquals(null, store.data.first()[stringPreferencesKey("session_id")])
    }

    @Test
    fun sessionCheckRunsOffTheMainThreadAndReportsServerErrors() = runBlocking {
        signIn()
        val onMain = mutableListOf<Boolean>()
        val api = ConnectApi(OkHttpClient.Builder()
            .addInterceptor { onMain.add(Looper.myLooper() == Looper.getMainLooper()); it.proceed(it.request()) }.build())
        assertTrue(api.fetchUserInfo() is ConnectResult.Success)
        Stubs.post("/_stub/api", """{"down":true}""")
        // finally brings the stub API back up even if the assertions below fail.
        val error = try { runCatching { api.fetchUserInfo() }.exceptionOrNull() } finally { Stubs.post("/_stub/api", """{"down":false}""") }
        assertTrue(error.toString(), error is ApiException)
        assertEquals("Error calling /connect/userinfo; user info unavailable", error?.message)
        assertEquals(listOf(false, false), onMain)
    }

    @Test
    fun startActsOnTheSessionCheck() {
        val sid = claims(signIn()).getString("sid")
        await("SignedIn") { signInState().takeIf { it == SignInState.SignedIn } }
        // Drains main-looper work left from sign-in before the push flag is reset below.
        shadowOf(Looper.getMainLooper()).idle()
        // A live session: the start's SignedIn branch stores the device's notification permission.
        Logger.setPushNotificationsEnabled(false)
        AppStart.launch()
        await("SignedIn branch") { Logger.isPushNotificationsEnabled().takeIf { it } }

        // A session the server ended: the start's SignedOut branch clears the stored session id.
        Logger.setSessionId("session-1")
        Stubs.post("/trumfid/logout/force", """{"sessionId":"$sid","subjectId":"member-1001"}""")
        AppStart.launch()
        await("SignedOut branch") { true.takeIf { SecurePrefs.getInstance().encryptedPrefs.getString("sessionId", null) == null } }
    }
}
