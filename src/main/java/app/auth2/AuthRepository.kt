/*
 * Tracks login state as a replayed shared flow and keeps server session data in a preferences
 * DataStore. On construction it launches a coroutine that reads the login flag from AuthManager
 * and publishes LoggedIn or NotLoggedIn. When logged in, it also asks the server for user info. An
 * Unauthorized reply clears the stored username, session id and credentials and publishes
 * SignedOut, while a success stores the session id and credential set. Later changes arrive
 * through setLoggedIn.
 */
package app.auth2

import auth.AuthManager

import util.Logger
import app.net.connect.ConnectApi
import app.net.connect.ConnectResult

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class AuthRepository(
    private val api: ConnectApi,
    private val dataStore: DataStore<Preferences>,
    private val scope: CoroutineScope
) {

    private class Keys {
        val username = stringPreferencesKey("username")
        val sessionId = stringPreferencesKey("session_id")
        val credentials = stringSetPreferencesKey("credentials")
    }

    private val keys= Keys()
    
    /**
     * With replay of one and DROP_OLDEST, a new collector immediately receives the latest state,
     * and emit does not suspend because a newer state replaces an unconsumed older one.
     */
    private val events = MutableSharedFlow<AuthState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val state: SharedFlow<AuthState> = events.asSharedFlow()
    
    init {
        scope.launch {
            val isLoggedIn = AuthManager.getInstance().isLoggedIn()
            val newState = if (isLoggedIn) AuthState.LoggedIn else AuthState.NotLoggedIn
            events.emit(newState)
            if (isLoggedIn) {
                checkLoginStatus()
            }
        }
    }

    private suspend fun signOut() {
        dataStore.edit {
            it.remove(keys.username)
            it.remove(keys.sessionId)
            it.remove(keys.credentials)
        }
        events.emit(AuthState.SignedOut("Signed out from server."))
    }
    
    private suspend fun checkLoginStatus() {
        // The request runs in its own coroutine on scope, so checkLoginStatus returns before the
        // server answers. Failures from the call or the store edit are logged, not propagated.
        scope.launch {
            try {
                val response = api.fetchUserInfo()
                if (response == ConnectResult.Unauthorized) {
                    signOut()
                } else if (response is ConnectResult.Success) {
                    // A null session id leaves any previously stored id untouched, while the
                    // credential set is overwritten on every success.
                    dataStore.edit {
                        response.sessionId?.let { sessionId ->
                            it[keys.sessionId] = sessionId
                        }
                        it[keys.credentials] = response.credentials.toSet()
                    }
                }
            } catch (e: Exception) {
                Logger.error("AuthRepository", "Error ${e.localizedMessage}")
            }
        }
    }
    

    suspend fun setLoggedIn(loggedIn: Boolean) {
        events.emit(if (loggedIn) AuthState.LoggedIn else AuthState.NotLoggedIn)
    }
}
