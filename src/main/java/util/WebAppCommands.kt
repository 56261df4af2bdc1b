/*
 * All messages pass through sendMessage, which wraps the payload, logs the message and posts the
 * script to the WebView. The typed senders pick the payload: JSON text is parsed into JSON, and
 * other values are serialized by Gson. A message sent before any WebView has been set is logged
 * and dropped, not queued. The tag and the view are shared by every caller of this object.
 */
package util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import model.LifecycleEvent
import model.MessageType
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.objects.AppEnvConfig
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse
import no.evvitix.apps.trumf.objects.TrumfAccountType
import org.json.JSONObject

/**
 * The messages to the web app. Each is a JSON object with an "action" and its "data", the same
 * form the bridge receives, handed to the page's window.onNativeAction as a string through
 * evaluateJavascript on the UI thread. The WebView given last with withWebView receives them.
 */
object WebAppCommands {
    private const val JS_RECEIVER = "window.onNativeAction"

    /**
     * withTag changes this tag for all later log lines, from every caller.
     */
    private var tag: String = WebAppCommands::class.java.simpleName
    private var webView: WebView? = null
    private val gson = Gson()

    fun withTag(tag: String): WebAppCommands {
        this.tag = tag
        return this
    }

    fun withWebView(webView: WebView): WebAppCommands {
        this.webView = webView
        return this
    }

    @JvmStatic
    @JvmOverloads
    fun sendMessage(type: MessageType, data: Any? = null) {
        // Null becomes JSON null, a JsonElement is kept as it is, and anything else is serialized
        // by Gson. So true stays a JSON boolean and a Kotlin string becomes a JSON string.
        val payload: JsonElement = when (data) {
            null -> JsonNull.INSTANCE
            is JsonElement -> data
            else -> gson.toJsonTree(data)
        }
        val message = JsonObject().apply {
            addProperty("action", type.name)
            add("data", payload)
        }.toString()
        // The view is read once, so the null check and the post act on the same view.
        val target = webView
        if (target == null) {
            Logger.log(tag, "No web view for message: $message")
            return
        }
        Logger.log(tag, "Send to web app: $message")
        // The message is quoted as a JS string literal, so the page receives text it must parse.
        // The && guard skips the call while the page has not defined its receiver.
        val script = "$JS_RECEIVER && $JS_RECEIVER(${JSONObject.quote(message)});"
        // Posting runs evaluateJavascript on the view's UI thread, so callers may send from any
        // thread.
        target.post { target.evaluateJavascript(script, null) }
    }

    /** JSON text as its value; anything else as a string. */
    private fun jsonOrString(text: String): JsonElement =
        try {
            // Text such as {"a":1} goes out as a JSON object rather than a quoted string. Text
            // that fails to parse falls back to a JSON string.
            JsonParser.parseString(text)
        } catch (e: Exception) {
            gson.toJsonTree(text)
        }

    fun sendLifecycleEvent(event: LifecycleEvent) = sendMessage(MessageType.LifecycleEvent, event.name)

    fun sendCanAccessQrCode(json: String) = sendMessage(MessageType.CanAccessQrCode, jsonOrString(json))

    fun sendStartFlag(flag: Boolean) = sendMessage(MessageType.StartFlag, flag)

    /** The target goes out once, then is cleared. */
    fun sendNavigateToTarget() {
        // The target is read and cleared before sending, so a second call sends "" instead of
        // repeating the target.
        val target = Logger.getNavigateTarget()
        Logger.handleNavigateTo("")
        sendMessage(MessageType.NavigateTo, target)
    }

    fun sendPushNotificationsGranted(granted: Boolean) =
        sendMessage(MessageType.PushNotificationsGranted, granted)

    fun sendPackageInfo(packageManager: PackageManager, packageName: String, context: Context) {
        val info = packageManager.getPackageInfo(packageName, 0)
        // isTestTrumfId is true whenever a non-empty client id override is stored.
        val config = AppEnvConfig(
            buildNumber = PackageInfoCompat.getLongVersionCode(info),
            version = info.versionName ?: "",
            osVersion = Build.VERSION.RELEASE ?: "",
            isTestTrumfId = !Logger.getString(constants.SavedDataKey.OverrideClientId.key).isNullOrEmpty(),
            urls = AppEnvConfig.URLs(Logger.getAppUrl(context), context.getString(R.string.base_url)),
        )
        sendMessage(MessageType.AppEnvConfig, config)
    }

    fun sendDeviceFlag(flag: Boolean) = sendMessage(MessageType.PlatformAuthenticatorAvailable, flag)

    @JvmStatic
    fun sendSavedData(savedData: String) = sendMessage(MessageType.SavedData, jsonOrString(savedData))

    fun sendAccessToken(token: String) = sendMessage(MessageType.AccessToken, token)

    fun sendQrCode(response: FetchQrCodeResponse?) = sendMessage(MessageType.QrCode, response)

    fun sendBarcode(barcode: String) = sendMessage(MessageType.ScanBarcodeResponse, barcode)

    fun sendLoginSucceeded(token: String) = sendMessage(MessageType.LoginDidSucceed, token)

    fun sendLoginCanceled() = sendMessage(MessageType.LoginCanceled)

    fun sendLoginError(message: String) = sendMessage(MessageType.LoginError, message)

    fun sendRegistrationRequired(url: String, accountType: TrumfAccountType) =
        sendMessage(MessageType.RegistrationRequired, JsonObject().apply {
            addProperty("url", url)
            add("accountType", gson.toJsonTree(accountType))
        })

    fun sendSignedOut() = sendMessage(MessageType.SignedOut)

    fun sendLogOutComplete() = sendMessage(MessageType.LogOutComplete)

    fun sendLogOutCanceled() = sendMessage(MessageType.LogOutCanceled)

    fun sendBackPressed() = sendMessage(MessageType.BackPressed)
}
