package util

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import constants.SavedDataKey
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.SecurePrefs
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse

/**
 * The app's log and its state (tokens, signed-in flag, app URL and client id with their
 * overrides, saved data, push flags, navigate target, start flag). The state lives in
 * SecurePrefs' preferences: tokens and ids in the encrypted ones once they exist, the rest in the
 * plain "sharedPrefs" file, which is opened here when nothing has set it yet.
 */
object Logger {
    private const val DEFAULT_TAG = "Trumf"

    @JvmStatic
    val instance: Logger
        get() = this

    // ── Log ───────────────────────────────────────────────────────────────────

    @JvmStatic
    fun log(tag: String?, message: String?) {
        Log.d(tag ?: DEFAULT_TAG, message ?: "null")
    }

    @JvmStatic
    fun log(message: String?) = log(DEFAULT_TAG, message)

    @JvmStatic
    fun debug(tag: String?, message: String?) = log(tag, message)

    @JvmStatic
    fun debug(message: String?) = log(DEFAULT_TAG, message)

    @JvmStatic
    fun info(message: String?) {
        Log.i(DEFAULT_TAG, message ?: "null")
    }

    @JvmStatic
    fun error(tag: String?, message: String?) {
        Log.e(tag ?: DEFAULT_TAG, message ?: "null")
    }

    @JvmStatic
    fun logError(message: String?) = error(DEFAULT_TAG, message)

    // ── Storage ───────────────────────────────────────────────────────────────

    private val plainPrefs: SharedPreferences
        get() {
            val securePrefs = SecurePrefs.getInstance()
            return securePrefs.plainPrefs ?: TrumfApplication.appContext
                .getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
                .also { securePrefs.plainPrefs = it }
        }

    private val securePrefs: SharedPreferences
        get() = SecurePrefs.getInstance().encryptedPrefs ?: plainPrefs

    @JvmStatic
    fun putString(key: String, value: String?) {
        plainPrefs.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getString(key: String): String? = plainPrefs.getString(key, null)

    private fun putBoolean(key: SavedDataKey, value: Boolean) {
        plainPrefs.edit().putBoolean(key.key, value).apply()
    }

    private fun getBoolean(key: SavedDataKey): Boolean = plainPrefs.getBoolean(key.key, false)

    private fun putSecure(key: SavedDataKey, value: String?) {
        securePrefs.edit().putString(key.key, value).apply()
    }

    private fun getSecure(key: SavedDataKey): String? = securePrefs.getString(key.key, null)

    // ── Tokens and session ────────────────────────────────────────────────────

    @JvmStatic
    fun saveToken(token: String?) = putSecure(SavedDataKey.AccessToken, token)

    @JvmStatic
    fun getStoredToken(): String? = getSecure(SavedDataKey.AccessToken)

    @JvmStatic
    var idToken: String?
        get() = getSecure(SavedDataKey.IdToken)
        set(value) = putSecure(SavedDataKey.IdToken, value)

    @JvmStatic
    fun clearTokens() {
        putSecure(SavedDataKey.AccessToken, null)
        putSecure(SavedDataKey.IdToken, null)
    }

    @JvmStatic
    fun setSessionId(sessionId: String?) = putSecure(SavedDataKey.SessionId, sessionId)

    @JvmStatic
    fun setUserId(userId: String?) = putSecure(SavedDataKey.UserId, userId)

    /** The signed-in session as the API calls need it. */
    @JvmStatic
    val session: Session
        get() = Session

    object Session {
        fun accessToken(): String? = getStoredToken()
    }

    /** The last fetched QR code, kept as JSON; an expired one counts as none. */
    @JvmStatic
    fun setCachedQrCode(response: FetchQrCodeResponse?) =
        putSecure(SavedDataKey.CachedQrCode, response?.let { Gson().toJson(it) })

    @JvmStatic
    fun getCachedQrCode(): FetchQrCodeResponse? {
        val json = getSecure(SavedDataKey.CachedQrCode) ?: return null
        val response = try {
            Gson().fromJson(json, FetchQrCodeResponse::class.java)
        } catch (e: Exception) {
            null
        }
        return response?.takeUnless { it.isExpired() }
    }

    @JvmStatic
    fun setLoggedIn(loggedIn: Boolean) = putBoolean(SavedDataKey.SignedIn, loggedIn)

    @JvmStatic
    fun isLoggedIn(): Boolean = getBoolean(SavedDataKey.SignedIn)

    // ── App URL and client id ─────────────────────────────────────────────────

    /** An empty override means none. */
    @JvmStatic
    fun setOverrideAppUrl(url: String?) = putString(SavedDataKey.OverrideAppUrl.key, url)

    @JvmStatic
    fun getAppUrl(context: Context): String {
        val override = getString(SavedDataKey.OverrideAppUrl.key)
        return if (override.isNullOrEmpty()) context.getString(R.string.app_url) else override
    }

    @JvmStatic
    fun setOverrideClientId(clientId: String?) = putString(SavedDataKey.OverrideClientId.key, clientId)

    @JvmStatic
    val clientId: String
        get() {
            val override = getString(SavedDataKey.OverrideClientId.key)
            return if (override.isNullOrEmpty())
                TrumfApplication.appContext.getString(R.string.OAuthClientId) else override
        }

    @JvmStatic
    fun getBaseUrl(): String = TrumfApplication.appContext.getString(R.string.base_url)

    // ── Push ──────────────────────────────────────────────────────────────────

    @JvmStatic
    fun setPushNotificationsEnabled(enabled: Boolean) =
        putBoolean(SavedDataKey.PushNotificationsEnabled, enabled)

    @JvmStatic
    fun isPushNotificationsEnabled(): Boolean = getBoolean(SavedDataKey.PushNotificationsEnabled)

    @JvmStatic
    fun setPushToken(token: String?) = putSecure(SavedDataKey.PushToken, token)

    /** A push token is handed on only for a signed-in user who allows notifications. */
    @JvmStatic
    fun shouldRegisterPushToken(): Boolean = isLoggedIn() && isPushNotificationsEnabled()

    // ── Start ─────────────────────────────────────────────────────────────────

    @JvmStatic
    fun handleNavigateTo(target: String?) = putString(SavedDataKey.NavigateTo.key, target)

    /** Empty when there is nothing to navigate to. */
    @JvmStatic
    fun getNavigateTarget(): String = getString(SavedDataKey.NavigateTo.key) ?: ""

    @JvmStatic
    fun setShowQrOnStart(show: Boolean) = putBoolean(SavedDataKey.ShowQrOnStart, show)

    @JvmStatic
    fun getShowQrOnStart(): Boolean = getBoolean(SavedDataKey.ShowQrOnStart)

    /** Whether the device has a platform authenticator: a screen lock that can guard keys. */
    @JvmStatic
    fun getDeviceFlag(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
}
