package no.evvitix.apps.trumf

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.pm.ShortcutManagerCompat
import app.qr.ConnectionState
import app.qr.QrCodeViewModel
import auth.AuthStateStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import testsupport.FakeAndroidKeyStore
import testsupport.HostWebView
import testsupport.Stubs
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64

/** Jobs 10-12: the QR code for the page and the launcher, the QR sheet, and the scan notice. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class QrCodeTest {
    private lateinit var main: ActivityController<MainActivity>
    private val activity get() = main.get()

    @Before
    fun setUp() {
        Stubs.start()
        FakeAndroidKeyStore.install()
        HostWebView.clear()
    }

    @After
    fun tearDown() {
        Stubs.post("/_stub/qr", "{\"down\": false}")
    }

    @Test
    fun getQrCodeSendsTheIssuedCodeAndKeepsTheShortcutInStep() {
        launch(signedIn = true)
        bridge("{\"action\":\"GetQrCode\"}")
        assertEquals(lastIssuedCode(), lastQrCodeMessage()!!.getString("code"))
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(activity).single()
        assertEquals("QRCodeFragment", shortcut.intent.getStringExtra("fragment"))

        Stubs.post("/_stub/qr", "{\"down\": true}")
        bridge("{\"action\":\"GetQrCode\"}")
        assertTrue(JSONObject(HostWebView.SENT.last { "\"QrCode\"" in it }).isNull("data"))
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(activity).isEmpty())
    }

    @Test
    fun theSheetShowsTheCodeBrightensAndOpensOnceFromEachPlace() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver,
            Settings.System.SCREEN_BRIGHTNESS, 40)
        launch(signedIn = true)
        bridge("{\"action\":\"OpenDTK\"}")
        bridge("{\"action\":\"OpenDTK\"}")
        assertEquals(1, sheets())
        assertEquals(0.5f, activity.window.attributes.screenBrightness)
        assertTrue("QR-kode" in semantics(SemanticsProperties.ContentDescription).flatten())
        val bitmap = viewModel().uiState.value.qrBitmap!!
        assertEquals(lastIssuedCode(), decode(bitmap))
        sheet().dismiss()
        settle()
        assertEquals(0, sheets())

        // The error dialog's QR button, then the launcher shortcut's intent.
        QrErrorDialogFragment.newInstance(util.Logger.getCachedQrCode(), "Oisann", "Feil")
            .show(activity.supportFragmentManager, "LoadingFailedDialogFragment")
        settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("LoadingFailedDialogFragment")!!
        dialog.requireView().findViewById<View>(R.id.qr_container).performClick()
        settle()
        assertEquals(1, sheets())
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(activity).single().intent
        main.newIntent(shortcut)
        settle()
        assertEquals(1, sheets())

        main.pause()
        settle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(listOf("dtk/open/webapp", "dtk/close/null", "dtk/open/offline"), tracked())
    }

    @Test
    fun aScanShowsForEightSecondsAndPausingDisconnectsTheHub() {
        launch(signedIn = true, intent = shortcutIntent())
        assertEquals(1, sheets())
        waitFor { JSONObject(Stubs.get("/_stub/hub")).getJSONArray("connections").length() == 1 }
        val code = util.Logger.getCachedQrCode()!!.code
        Stubs.post("/_stub/hub/scanned", "{\"code\": \"$code\"}")
        waitFor { "Skannet" in texts() }
        assertTrue("dtk/scan/null" in tracked())

        idle(Duration.ofMillis(7000))
        assertTrue("Skannet" in texts())
        idle(Duration.ofMillis(1500))
        assertFalse("Skannet" in texts())

        main.pause()
        waitFor { JSONObject(Stubs.get("/_stub/hub")).getJSONArray("connections").length() == 0 }
    }

    @Test
    fun withoutASessionTheSheetShowsNoCodeAndConnectsNothing() {
        launch(signedIn = false)
        bridge("{\"action\":\"OpenDTK\"}")
        val state = viewModel().uiState.value
        assertNull(state.qrBitmap)
        assertFalse(state.isLoading)
        // Without an access token no negotiate is tried, so the state is not Error.
        assertEquals(ConnectionState.Disconnected, state.connectionState)
    }

    // --- the app, as a launcher starts it ---

    private fun launch(signedIn: Boolean, intent: Intent? = null) {
        if (signedIn) signIn()
        val start = intent ?: run {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
            shadowOf(launch).nextStartedActivity
        }
        main = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        settle()
    }

    private fun shortcutIntent() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW).putExtra("fragment", "QRCodeFragment")

    private fun bridge(json: String) {
        AppStart.callBridge(activity.findViewById<WebView>(R.id.web_view), json)
        settle()
    }

    private fun settle() = AppStart.settle()

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
            if (condition()) return
            settle()
        }
        assertTrue("condition not met in time", condition())
    }

    /** A session of the sign-in provider stand-in, kept as AppAuth's state the way sign-in leaves it. */
    private fun signIn() {
        val base = Stubs.BASE
        val verifier = "v".repeat(50)
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val redirect = "no.evvitix.apps.trumf://oauth/redirect"
        val authorize = URL("$base/connect/authorize?client_id=trumf-app&response_type=code&state=s" +
                "&code_challenge_method=S256&code_challenge=$challenge&redirect_uri=" +
                URLEncoder.encode(redirect, "UTF-8")).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        val code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code")
        val token = URL("$base/connect/token").openConnection() as HttpURLConnection
        token.doOutput = true
        token.outputStream.use {
            it.write(("grant_type=authorization_code&client_id=trumf-app&code=$code&code_verifier=$verifier" +
                    "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).toByteArray())
        }
        val answer = JSONObject(token.inputStream.readBytes().decodeToString())
        val config = AuthorizationServiceConfiguration(
            Uri.parse("$base/connect/authorize"), Uri.parse("$base/connect/token"))
        val request = TokenRequest.Builder(config, "trumf-app").setGrantType("authorization_code")
            .setAuthorizationCode(code).setRedirectUri(Uri.parse(redirect)).setCodeVerifier(verifier).build()
        val state = AuthState(config)
        state.update(TokenResponse.Builder(request).fromResponseJson(answer).build(), null)
        AuthStateStore.getInstance().saveAuthState(state)
    }

    // --- what the app shows and sends ---

    private fun lastIssuedCode(): String =
        JSONObject(Stubs.get("/_stub/qr")).getJSONArray("issued").let { it.getString(it.length() - 1) }

    private fun lastQrCodeMessage(): JSONObject? =
        HostWebView.SENT.lastOrNull { "\"QrCode\"" in it }?.let { JSONObject(it).optJSONObject("data") }

    private fun sheets() = activity.supportFragmentManager.fragments.count { it is DTKDialogFragment }

    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("DTKDialogFragment") as DTKDialogFragment

    private fun viewModel(): QrCodeViewModel =
        DTKDialogFragment::class.java.getDeclaredField("sessionTracker")
            .apply { isAccessible = true }.get(sheet()) as QrCodeViewModel

    private fun tracked(): List<String> = TrumfApplication.instance.getTracker()!!.tracked
        .map { "${it.get("e_c")}/${it.get("e_a")}/${it.get("e_n")}" }

    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    private fun texts(): List<String> = semantics(SemanticsProperties.Text).flatten().map { it.text }

    /** A semantics property of every Compose node in every window the app shows. */
    private fun <T> semantics(key: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): List<T> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val found = mutableListOf<T>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(key)?.let { found += it }
            node.children.forEach(::walk)
        }
        fun views(view: View) {
            if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
        }
        roots.filterIsInstance<View>().forEach(::views)
        return found
    }
}
