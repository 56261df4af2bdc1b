/*
 * Exposes the sign-in state as a StateFlow mapped from AuthRepository's state, and passes login
 * and session-end events on to the repository. The repository's scope joins viewModelScope's job
 * with the IO dispatcher, so its work runs off the main thread and is cancelled along with the
 * view model.
 */
package viewmodel

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.auth2.AuthRepository
import app.auth2.AuthState
import app.net.connect.ConnectApi
import dtk.DtkDialogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import signin.SignInState

/**
 * The delegate gives one DataStore for the "auth" file per process; a second DataStore open on the
 * same file would fail.
 */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

/**
 * The sign-in state for MainActivity, taken from AuthRepository, whose session check runs off the
 * main thread.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AuthRepository(
        ConnectApi(DtkDialogConfig.instance.apiConfig()),
        application.authDataStore,
        CoroutineScope(viewModelScope.coroutineContext + Dispatchers.IO)
    )

    // Each repository state maps to one UI state. Eagerly starts collecting at once, so value
    // reads Initial only until the repository first emits.
    val signInState: StateFlow<SignInState> = repository.state.map { state ->
        when (state) {
            AuthState.LoggedIn -> SignInState.SignedIn
            AuthState.NotLoggedIn -> SignInState.SignedOut()
            is AuthState.SignedOut -> SignInState.SignedOut(state.message)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SignInState.Initial)

    fun onLoginSucceeded() {
        viewModelScope.launch { repository.setLoggedIn(true) }
    }

    fun onSessionEnded() {
        viewModelScope.launch { repository.setLoggedIn(false) }
    }
}
