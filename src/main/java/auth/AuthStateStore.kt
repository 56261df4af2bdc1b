/*
 * Saves, loads and clears the AppAuth AuthState as one JSON string under a single key in the
 * authState preferences.
 */
package auth

import android.content.Context
import net.openid.appauth.AuthState
import no.evvitix.apps.trumf.TrumfApplication

/**
 * Keeps AppAuth's state across starts, serialized in its own preferences file.
 */
class AuthStateStore private constructor() {

    private val prefs
        get() = TrumfApplication.appContext.getSharedPreferences("authState", Context.MODE_PRIVATE)

    /** Null when nobody is signed in. */
    val authState: AuthState?
        @Synchronized get() = prefs.getString(KEY, null)?.let { AuthState.jsonDeserialize(it) }

    @Synchronized
    fun saveAuthState(state: AuthState) {
        // apply writes to disk asynchronously, but a read right after already sees the new value
        // in memory.
        prefs.edit().putString(KEY, state.jsonSerializeString()).apply()
    }

    @Synchronized
    fun clearAuthState() {
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        private const val KEY = "state"
        private val instance = AuthStateStore()

        fun getInstance(): AuthStateStore = instance
    }
}
