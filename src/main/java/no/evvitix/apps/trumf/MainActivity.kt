/*
 * Hosts the app's web front end in a single WebView and connects it to native features: sign-in,
 * QR code, barcode scanner, push notifications, payment pages, location, file picking, image
 * saving and screen brightness. WebAppBridge is registered as the JavaScript object "Android" and
 * calls back into this activity through the interfaces it implements. Replies to the page go out
 * through WebAppCommands. Other components reach the activity through local broadcasts, which
 * broadcastReceiver dispatches by IntentAction. securePrefs.loadState (Started, Failed, Finished)
 * and securePrefs.isConnected are shared state that decide when reloads, lifecycle events and the
 * loading screen apply, so onCreate must configure securePrefs before initializeWebView starts the
 * first page load.
 */
package no.evvitix.apps.trumf

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.animation.doOnEnd
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.BackgroundSync
import repository.QrRepository
import auth.AuthManager
import auth.AuthService
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralnoro.mkt.mobile.sdk.SasCollector
import dtk.DtkDialog
import ui.dtkdialog.LogoutInterface
import filechooser.FileChooserHandler
import app.scanner.ScannerFragment
import integrity.IntegrityAttestor
import interfaces.ExternalLinkInterface
import interfaces.NavigationInterface
import interfaces.AuthenticationInterface
import interfaces.WebAppDataInterface
import interfaces.WebViewLoadingInterface
import interfaces.WebshopPaymentInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import constants.IntentAction
import model.LifecycleEvent
import model.MessageType
import model.QrSource
import constants.SavedDataKey
import net.openid.appauth.AuthorizationException
import app.auth.SessionApi
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse
import no.evvitix.apps.trumf.objects.RegistrationRequiredDTO
import no.evvitix.apps.trumf.objects.TrumfAccountType
import no.evvitix.apps.trumf.objects.VippsPaymentResponseJSDTO
import no.evvitix.apps.trumf.objects.WebshopPaymentResponse
import signin.SignInState
import tracking.TrackingEvent
import util.LoadState
import util.Logger
import util.WebAppCommands
import viewmodel.AuthViewModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext

/**
 * The activity is also its own CoroutineScope. Its context is only Dispatchers.Default with no
 * Job, so coroutines started with the bare launch calls below run on background threads and are
 * not tied to the activity lifecycle. Code in them that touches views must move to the main
 * thread.
 */
class MainActivity : BaseInjectActivity(), ExternalLinkInterface,
    WebViewLoadingInterface,
    AuthenticationInterface,
    WebAppDataInterface, NavigationInterface, WebshopPaymentInterface, LogoutInterface,
    CoroutineScope {
    /**
     * ID of the notification channel created in createNotificationChannel. The same ID is also
     * handed to SASCollector there.
     */
    private val channelId = "009"
    /**
     * Duration in milliseconds of the logo fade in startLogoFadeAnimation. It is converted with
     * toLong because ValueAnimator takes a Long.
     */
    private val animationDuration = 900

    /**
     * Bound in bindViews. Each WebAppCommands call that takes withWebView targets this view, so
     * calling one before initializeWebView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var myWebView: WebView
    /**
     * appView and appContainerView hold the web content and stay hidden while loadingView shows
     * the logo and progress bar. startLogoFadeAnimation makes them visible again, and
     * showLoadingScreen hides them.
     */
    private lateinit var appView: LinearLayout
    private lateinit var appContainerView: ConstraintLayout
    private lateinit var loadingView: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var noConnectionLabel: TextView
    private lateinit var logoView: ImageView
    /**
     * Assigned in checkConnectivity, which initializeWebView calls before registerNetworkCallback,
     * because that method uses this field.
     */
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Kept so that onDestroy can unregister the same callback object that registerNetworkCallback
     * registered.
     */
    private lateinit var mCallback: ConnectivityManager.NetworkCallback
    /**
     * Set by showFragment and read by hideFragment. After an earlier scanner is shown and
     * replaced, this field refers only to the newest one.
     */
    private var currentFragment: Fragment? = null
    /**
     * Holds the description of the most recent failed load. onLoadFailed sets it, and
     * onLoadingComplete sets it back to null.
     */
    private var errorDescription: String? = null
    /**
     * Registered in onCreate. Its result handler answers pendingCallback for pendingOrigin.
     */
    private lateinit var locationPermissionLauncher: ActivityResultLauncher<String>
    /**
     * pendingOrigin and pendingCallback hold a WebView geolocation request while the system
     * permission dialog is open. Both are cleared after the result arrives, so a later result
     * cannot answer the same request twice.
     */
    private var pendingOrigin: String? = null
    private var pendingCallback: GeolocationPermissions.Callback? = null
    /**
     * Registered in onCreate and launched from onAccountTypeSelected with the intent from
     * AuthManager.startAuthorization. The result is handled in the onCreate registration.
     */
    private lateinit var authLauncher: ActivityResultLauncher<Intent>

    /**
     * Singleton whose preferences, context and encrypted store are set up in onCreate. Reads of
     * loadState or isConnected elsewhere assume that setup has already run.
     */
    private val securePrefs = SecurePrefs.getInstance()
    private val sessionManager = AuthManager.getInstance()
    private var authService = AuthService.getInstance()
    private val viewModel: AuthViewModel by viewModels()
    /**
     * Built when the activity is constructed. Its fetchQrCode and logOut take the failure callback
     * first and the success callback second, as requestQrCodeForCallback and logOut below rely on.
     */
    private val qrRepository =
        QrRepository(SessionApi(DtkDialog.getApiClient()),
            DtkDialog.getScope())
    /**
     * Receives the WebView file chooser callback passed in through onShowFileChooser.
     */
    private val fileChooserHandler = FileChooserHandler(this)

    /**
     * A single receiver serves every local broadcast registered in initializeWebView. Intents
     * without an action, or whose action IntentAction.fromAction does not map, are ignored.
     * LocalBroadcastManager delivers to the main thread, so the branches can touch views directly.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val actionString = intent.action ?: return
            val action = IntentAction.fromAction(actionString) ?: return

            when (action) {
                IntentAction.ShowQrCode -> {
                    // Broadcasts open the QR dialog with the Offline source. This value is
                    // recorded as the tracking label in showDtkDialog.
                    showQrCodeState(QrSource.Offline)
                }
                IntentAction.ReceivedBarcode -> {
                    // A broadcast without the "barcode" extra is dropped, and nothing is sent to
                    // the page.
                    val barcode = intent.getStringExtra("barcode") ?: return
                    Logger.debug(TAG, "Scanned product and received barcode value: $barcode")
                    WebAppCommands.withTag(TAG).withWebView(myWebView).sendBarcode(barcode)
                }
                IntentAction.LoginDidSucceed -> {
                    // The token is stored through Logger first, so the QR fetch and the background
                    // sync below run with the signed-in state already saved.
                    val token = intent.getStringExtra("token") ?: return
                    Logger.debug(TAG, "Login succeeded.")
                    Logger.saveToken(token)
                    Logger.setLoggedIn(true)

                    // The empty callback means the QR result is used only for its side effects: on
                    // success the launcher shortcut is published, and on failure it is removed.
                    requestQrCodeForCallback {}
                    runIntegrityCheckInBackground()
                    WebAppCommands.withTag(TAG).withWebView(myWebView).sendLoginSucceeded(token)
                    viewModel.onLoginSucceeded()
                }
                IntentAction.WebshopPaymentResponse -> {
                    Logger.debug(TAG, "Got WebshopPaymentResponse")
                    // From API 33 the typed getSerializableExtra is used. Older releases use the
                    // deprecated untyped form with a cast. In both cases a missing extra gives
                    // null, and that null is still logged and forwarded to the page.
                    val extra: WebshopPaymentResponse? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra("response", WebshopPaymentResponse::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getSerializableExtra("response") as WebshopPaymentResponse?
                    }
                    Logger.debug(TAG, extra.toString())
                    WebAppCommands.sendMessage(MessageType.WebshopPaymentResponse, extra)
                }
                IntentAction.WebshopPaymentCancel -> {
                    WebAppCommands.sendMessage(MessageType.WebshopPaymentCancel)
                }
                IntentAction.ReloadWebview -> {
                    Logger.debug(TAG, "Reload webview")
                    // A reload happens only while the page has not finished loading. Once
                    // loadState is Finished, this broadcast does nothing.
                    val isNotLoaded = securePrefs.loadState != LoadState.Finished
                    if (isNotLoaded) {
                        reloadPage()
                    }
                }
                IntentAction.ConnectionChanged -> {
                    TODO()
                }
                IntentAction.LogOutComplete -> {
                    // The page is told first. The optional empty token then clears the page's
                    // token before native session state is reset, and the QR shortcut is removed
                    // after that.
                    WebAppCommands.sendLogOutComplete()
                    // logOut always puts this extra. A LogOutComplete broadcast from elsewhere
                    // without the extra counts as false.
                    val sendEmptyToken = intent.getBooleanExtra("sendEmptyToken", false)
                    if (sendEmptyToken) {
                        sendTokenToWeb("")
                    }
                    resetAuthentication()
                    // Removes the QR shortcut that publishQrCodeShortcut published.
                    ShortcutManagerCompat.removeAllDynamicShortcuts(applicationContext)
                }
                IntentAction.ForceLogOutAndSendEmptyToken -> {
                    // logOut(true) ends by broadcasting LogOutComplete with sendEmptyToken true.
                    // That broadcast comes back into this receiver and runs the branch above.
                    logOut(true)
                }
                IntentAction.LogOutCanceled -> {
                    WebAppCommands.sendLogOutCanceled()
                }
                else -> {}
            }
        }
    }

    /**
     * Dispatchers.Default with no Job, as used by launch in runIntegrityCheckInBackground and
     * refreshToken.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    private fun sendCanAccessQrCodeState() {
        // The value is fixed to true, so every call sends the same text, built by string
        // interpolation: {canAccessQrCode : true}.
        val canAccessQrCode = true
        val canAccessQrCodeJson = "{canAccessQrCode : $canAccessQrCode}"
        WebAppCommands.sendCanAccessQrCode(canAccessQrCodeJson)
    }

    /**
     * Maps a value from -1 to 100 onto the window's screenBrightness by dividing by 100. For
     * example, 50 gives 0.5 and 100 gives full brightness. A value of -1 gives -0.01, and any
     * negative screenBrightness makes the window follow the user's preferred brightness. Values
     * outside the range are ignored. The attributes are assigned back to the window because
     * changing the copy alone has no effect.
     */
    private fun applyBrightness(brightness: Int, activity: MainActivity) {
        if ((brightness in -1..100)) {
            val brightnessValue = brightness / 100f
            val layoutParams: WindowManager.LayoutParams = activity.window.attributes
            layoutParams.screenBrightness = brightnessValue
            activity.window.attributes = layoutParams

            Logger.debug(TAG, "Set Brightness: $brightnessValue")
        }
    }

    private fun initializeWebView() {
        // The ShowQrOnStart flag from the launching intent is stored through Logger.
        // onLoadingComplete later reads it back to tell the page whether to start normally.
        val showQrOnStart = intent.getBooleanExtra(SavedDataKey.ShowQrOnStart.key,
            false)
        Logger.info("Mainact QR set to $showQrOnStart")
        Logger.setShowQrOnStart(showQrOnStart)

        // Views are bound first because checkConnectivity and the network callback may change
        // noConnectionLabel, and the bridge setup needs myWebView.
        bindViews()
        // Create Notification Channel
        createNotificationChannel()
        // checkConnectivity only updates the label. securePrefs.isConnected is written by the
        // network callback registered next.
        checkConnectivity()
        registerNetworkCallback()
        // Initialize Firebase
        FirebaseApp.initializeApp(this)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)

        // The activity fills each of the eight interface parameters, so the bridge's callbacks all
        // land in the overrides in this class.
        WebAppBridge(this, this, this, this, this, this, this, this).also {
            it.configureWebView(myWebView)
            it.setupWebViewClient(myWebView)
            it.setupChromeClient(myWebView)

            // Page scripts reach the bridge's exposed methods under the global name "Android".
            myWebView.addJavascriptInterface(it, "Android")
        }

        Logger.debug(TAG, "APP-URL loaded: ${Logger.getAppUrl(applicationContext)}")
        // The result of this first load arrives later through onLoadingComplete or onLoadFailed,
        // which the bridge's WebViewClient drives.
        myWebView.loadUrl(Logger.getAppUrl(applicationContext))

        // Register broadcast receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
            IntentAction.LoginDidSucceed.toIntentFilter())
        // All filters share broadcastReceiver, so the single unregisterReceiver call in onDestroy
        // removes every one of these registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
            IntentAction.ConnectionChanged.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
            IntentAction.ReceivedBarcode.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentAction.ReloadWebview.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentAction.ShowQrCode.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
            IntentAction.WebshopPaymentResponse.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentAction.WebshopPaymentCancel.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentAction.LogOutComplete.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentAction.ForceLogOutAndSendEmptyToken.toIntentFilter())
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentAction.LogOutCanceled.toIntentFilter())
    }

    private fun checkConnectivity() {
        // Stores the manager in the field for registerNetworkCallback and onDestroy.
        connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // Check if the device is connected to a network
        val isConnected = connectivityManager.activeNetwork != null
        if (!isConnected) {
            Logger.info("No internet connection.")
            runOnUiThread { showNoConnectionLabel() }
        }
    }

    private fun showNoConnectionLabel() {
        noConnectionLabel.visibility = View.VISIBLE
    }

    /**
     * Registers the device's Firebase messaging token with SasCollector. This happens only when
     * the user is signed in according to Logger and notifications are enabled for the app.
     * onLoadingComplete, onMemberIdReceived, refreshPushNotificationStatus and handleSignInState
     * all call it, and each call fetches the token and registers again.
     */
    private fun initSasCollector() {
        if (!Logger.isLoggedIn()) {
            Logger.debug(TAG, "not setting up SASCollector, not logged in…")
            return
        }
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (notificationsEnabled) {
            Logger.debug(TAG,
                """
                SASCollector initialized ${SasCollector.getInstance().isInitialized()} with
                appID: ${SasCollector.getInstance().getApplicationId()}, 
                tenantID: ${SasCollector.getInstance().getTenantId()}, 
                tagserver: ${SasCollector.getInstance().getTagServer()},
                SAS version ${SasCollector.getInstance().getApplicationVersion()}
                """.trimIndent())
            // The token arrives asynchronously through the Task success listener. If the fetch
            // fails, no listener in this method runs.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token: String? ->
                if (token != null) {
                    Logger.debug(TAG,
                        """
                        SASCollector 1 found token $token, registering, initialized
                         ${SasCollector.getInstance().isInitialized()} with 
                         appID: ${SasCollector.getInstance().getApplicationId()}, 
                         tenantID: ${SasCollector.getInstance().getTenantId()},  
                         tagserver: ${SasCollector.getInstance().getTagServer()}
                        """.trimIndent())
                    SasCollector.getInstance().registerMobileMessages(token) { registered ->
                        Logger.debug(TAG, "SASCollector registered $registered")
                    }
                } else {
                    Logger.debug(TAG, "SASCollector no token")
                }
            }
        }
    }

    /**
     * Posted to the UI thread because reloadPage may run from the bridge's thread. The progress
     * bar is set to a fixed 50, and loadingView is raised above the content.
     */
    private fun showLoadingScreen() {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = 50
            logoView.visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE
            appView.visibility = View.GONE
            appContainerView.visibility = View.GONE
            noConnectionLabel.visibility = View.GONE
            loadingView.bringToFront()
        }
    }

    /**
     * Only failures before the page has finished loading are handled. Once loadState is Finished,
     * later errors from the WebView are ignored. A failure marks the state Failed, which makes
     * onResume reload the page. ERROR_HOST_LOOKUP selects the network-missing title and message,
     * and any other code gets the generic pair.
     */
    override fun onLoadFailed(errorCode: Int, description: String) {
        val loadState = securePrefs.loadState
        if (loadState != LoadState.Finished) {
            securePrefs.loadState = LoadState.Failed
            errorDescription = description
            val detailMessage = when (errorCode) {
                WebViewClient.ERROR_HOST_LOOKUP -> {
                    "Vi fant ingen internett-forbindelse. Sjekk tilkoblingen og prøv på nytt!"
                }
                else -> {
                    "Vi beklager – nå ble det krøll! " + "Prøv å laste appen på nytt."
                }
            }
            val title = when (errorCode) {
                WebViewClient.ERROR_HOST_LOOKUP -> {
                    "Mangler nettverk"
                }
                else -> {
                    "Oisann…"
                }
            }
            Logger.info("Loading failed ($errorCode): $description")
            showErrorDialog(title, detailMessage)
        }
    }

    /**
     * show cannot run after the activity state is saved, so the method returns early in that case.
     * The check is repeated inside both callbacks because the QR fetch completes later, when the
     * state may have changed.
     */
    private fun showErrorDialog(errorMessage: String, message: String) {
        if (supportFragmentManager.isStateSaved) {
            return
        }

        // The QR code is fetched first so the error dialog can still offer it. The failure
        // callback builds the dialog with null, and the success callback passes the fetched
        // response.
        qrRepository.fetchQrCode({
            // only show dialog if state not saved
            if (supportFragmentManager.isStateSaved) {
                return@fetchQrCode
            }
            QrErrorDialogFragment.newInstance(null,
                errorMessage,
                message)
                .show(supportFragmentManager,
                    "LoadingFailedDialogFragment")
        }, {
            // only show dialog if state not saved
            if (supportFragmentManager.isStateSaved) {
                return@fetchQrCode
            }
            QrErrorDialogFragment.newInstance(it,
                errorMessage,
                message)
                .show(supportFragmentManager,
                    "LoadingFailedDialogFragment")
        })
    }

    /**
     * Unlike showLoadingScreen, this leaves the other views as they are and only shows the spinner
     * and the no-connection label.
     */
    private fun showOfflineState() {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            noConnectionLabel.visibility = View.VISIBLE
        }
    }

    /**
     * The first completion after Started or Failed runs the setup steps. Later repeats only log.
     * loadState is set to Finished before the start flag and the navigation check go out, so
     * broadcasts and lifecycle calls from then on treat the page as loaded. The start flag is the
     * inverse of ShowQrOnStart: a launch with that flag true sends false.
     */
    override fun onLoadingComplete() {
        val loadState = securePrefs.loadState
        if (loadState != LoadState.Finished) {
            errorDescription = null // Clear the errorDescription.
            Logger.debug(TAG, "Did Finish loading.")
            initSasCollector()
            securePrefs.loadState = LoadState.Finished
            sendCanAccessQrCodeState()
            checkNavigateToTarget()
            // UI changes are posted to the main thread because this callback may arrive from the
            // bridge.
            runOnUiThread { updateLoadingUi() }
            if (Logger.isLoggedIn()) {
                Logger.setLoggedIn(true)
            }
            WebAppCommands.sendStartFlag(!Logger.getShowQrOnStart())
        } else {
            Logger.debug(TAG,
                "  !! TODO !! native-wrapper:loading-complete sent again - " + "check webapp.")
        }
    }

    private fun scheduleLogoFadeOut() {
        runOnUiThread { startLogoFadeAnimation() }
    }

    /**
     * Hides the progress bar, then fades the logo alpha from 1 to 0 over animationDuration. When
     * the animation ends, the loading view is replaced by the app content.
     */
    private fun startLogoFadeAnimation() {
        // Dismiss ProgressBar
        progressBar.visibility = View.GONE
        // Set up animation for logo.
        val logoAnimation = ValueAnimator.ofFloat(1f, 0f)
        logoAnimation.duration = animationDuration.toLong()
        logoAnimation.doOnEnd {
            appContainerView.bringToFront()
            loadingView.visibility = View.GONE
            appView.visibility = View.VISIBLE
            appContainerView.visibility = View.VISIBLE
            noConnectionLabel.visibility = View.GONE
        }
        logoAnimation.addUpdateListener { animation ->
            updateLogoAlpha(animation)
        }
        logoAnimation.start()
    }

    private fun updateLogoAlpha(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        logoView.alpha = value
    }

    /**
     * When Logger holds a non-empty navigation target, the page is sent the navigate command 2000
     * ms later. The command runs on a java.util.Timer background thread, not the UI thread. Each
     * call creates its own Timer.
     */
    private fun checkNavigateToTarget() {
        Logger.debug(TAG, "checkNavigateToTarget: '" + Logger.getNavigateTarget() + "'")
        if (Logger.getNavigateTarget().isNotEmpty()) {
            Logger.debug(TAG, "checkNavigateToTarget start to send")

            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    WebAppCommands.withTag(TAG).withWebView(myWebView).sendNavigateToTarget()
                }
            }

            val timer = Timer()
            timer.schedule(task, 2000)

        }
    }

    /**
     * initSasCollector checks notifications and sign-in again itself. The member ID is passed to
     * authService.registerMemberId whether or not notifications are enabled.
     */
    override fun onMemberIdReceived(memberId: String) {
        Logger.debug(TAG, "Member ID on user who is logged in: $memberId")
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (notificationsEnabled) {
            initSasCollector()
        } else {
            Logger.debug(TAG, "Notifications not allowed, dont set up SAS")
        }
        Logger.debug(TAG, "Registering user in SAS 360: Member id: $memberId")
        authService.registerMemberId(memberId)
    }

    /**
     * If notifications are already enabled, the page is told at once. Otherwise the permission
     * request, or the settings screen, decides the outcome.
     */
    override fun onPushPermissionCheck() {
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (notificationsEnabled) {
            updatePushNotificationState(true)
        } else {
            requestNotificationPermission() // This will ask permission
        }
    }

    /**
     * Registered in a field initializer, so it exists before the activity reaches STARTED, as
     * registerForActivityResult requires.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { isGranted: Boolean -> handlePermissionResult(isGranted) }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, notifications can
     * only be turned on in system settings, so the user is sent there.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                updatePushNotificationState(true)
            } else {
                notificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            openNotificationSettings()
        }
    }

    /**
     * A denial opens the app's notification settings so the user can still turn notifications on
     * manually.
     */
    private fun handlePermissionResult(isGranted: Boolean) {
        if (isGranted) {
            updatePushNotificationState(true)
        } else {
            openNotificationSettings()
        }
    }

    private fun openNotificationSettings() {
        val settingsIntent = Intent()
        settingsIntent.action =
            Settings.ACTION_APP_NOTIFICATION_SETTINGS // Set the action to
        // open app-specific notification settings
        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE,
            packageName) // Pass the package name of your app
        startActivity(settingsIntent)
    }

    /**
     * The device setting decides the result. The value stored in the app is only logged and then
     * overwritten with the device state, which is also sent to the page.
     */
    private fun refreshPushNotificationStatus() {
        // Check current push notification status.
        val isGrantedInApp = Logger.isPushNotificationsEnabled()
        val isGrantedOnDevice = NotificationManagerCompat.from(this).areNotificationsEnabled()
        Logger.info("Current push notifications status in app: $isGrantedInApp")
        Logger.info("Is push notifications granted on OS: $isGrantedOnDevice")
        if (isGrantedOnDevice) {
            initSasCollector()
        }
        updatePushNotificationState(isGrantedOnDevice)
        Logger.debug(TAG, "Push notification status has changed.")
        Logger.setPushNotificationsEnabled(isGrantedOnDevice)
    }

    private fun updatePushNotificationState(isGranted: Boolean) {
        WebAppCommands.withTag(TAG).withWebView(myWebView).sendPushNotificationsGranted(isGranted)
    }

    override fun onPackageInfoRequested() {
        sendPackageInfo()
    }

    /**
     * Passes the package manager and name so WebAppCommands can read this app's package
     * information for the page.
     */
    private fun sendPackageInfo() {
        WebAppCommands.withTag(TAG).withWebView(myWebView).sendPackageInfo(packageManager,
            packageName, applicationContext)
    }

    /**
     * An empty string is sent after logout to clear the page's token.
     */
    private fun sendTokenToWeb(accessToken: String) {
        WebAppCommands.withTag(TAG).withWebView(myWebView).sendAccessToken(accessToken)
    }

    /**
     * Runs BackgroundSync.run on Dispatchers.Default. Callers do not wait for it to finish.
     */
    private fun runIntegrityCheckInBackground() {
        launch {
            BackgroundSync.run()
        }
    }

    /**
     * Callbacks arrive on a ConnectivityManager thread, so view changes are posted to the UI
     * thread while isConnected is written directly from that thread. onLost fires for each network
     * that is lost; the app counts as offline only once no available network is left.
     */
    private fun registerNetworkCallback() {
        // The builder adds no extra constraints, so the callback follows networks matching the
        // builder's default capabilities.
        val networkRequest = NetworkRequest.Builder()
            .build()
        mCallback = object : ConnectivityManager.NetworkCallback() {
            // A new network can become available before the old one is reported lost.
            private val availableNetworks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                Logger.info("Network is available.")
                // For example, if Wi-Fi and mobile data are both available and Wi-Fi is lost, the
                // set still holds one network, so the app stays online.
                availableNetworks.add(network)
                // reloadPage and updateLoadingUi read this flag to choose between the loading
                // screen and the offline state.
                securePrefs.isConnected = true
                runOnUiThread { showConnectedState() }
            }

            override fun onLost(network: Network) {
                Logger.info("Network is lost.")
                availableNetworks.remove(network)
                if (availableNetworks.isNotEmpty()) return
                securePrefs.isConnected = false
                runOnUiThread { showNoConnectionLabel() }
            }
        }
        connectivityManager.registerNetworkCallback(networkRequest,
            mCallback)
    }

    /**
     * Hides the label and retries the page with reload only if it has not finished loading, so a
     * finished page is never reloaded when the network changes.
     */
    private fun showConnectedState() {
        noConnectionLabel.visibility = View.GONE
        // Reload the webview if the page has not finished loading.
        if (securePrefs.loadState != LoadState.Finished) {
            myWebView.reload()
        }
    }

    /**
     * Called on each onCreate. Creating a channel with an ID that already exists only updates its
     * name and description, so repeat calls are harmless. SasCollector receives the same channel
     * ID for the notifications it posts.
     */
    private fun createNotificationChannel() {
        val name: CharSequence = getString(R.string.channel_name)
        val description = getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
        SasCollector.getInstance().setPushNotificationChannelId(channel.id)
    }

    override fun reloadPage() {
        Logger.info("Did start reloading.")
        // The RELOAD event goes to the page before the new load replaces it.
        WebAppCommands.sendLifecycleEvent(LifecycleEvent.RELOAD)
        if (securePrefs.isConnected) {
            showLoadingScreen()
        } else {
            showOfflineState()
        }
        runOnUiThread {
            // loadState goes back to Started just before loadUrl, so the next completion or
            // failure is handled in full again.
            securePrefs.loadState = LoadState.Started
            myWebView.loadUrl(Logger.getAppUrl(applicationContext))
        }
    }

    /**
     * The page receives the QR response, or null when the fetch failed.
     */
    override fun fetchQrCode() {
        requestQrCodeForCallback {
            WebAppCommands.withTag(TAG).withWebView(myWebView).sendQrCode(it)
        }
    }

    override fun openQrCode(source: QrSource) {
        showQrCodeState(source)
    }

    private fun showQrCodeState(source: QrSource) {
        runOnUiThread {
            showDtkDialog(source)
        }
    }

    /**
     * The result is forwarded to callback in both cases, with null on failure. The launcher
     * shortcut follows the outcome: it is published on success and removed on failure, so it
     * exists only while a QR code could be fetched.
     */
    private fun requestQrCodeForCallback(callback: (FetchQrCodeResponse?) -> Unit) {
        qrRepository.fetchQrCode({
            Logger.info("Failed to get QR code info $it")
            ShortcutManagerCompat.removeAllDynamicShortcuts(applicationContext)
            callback(null)
        }, {
            Logger.info("Got QR code info $it")
            publishQrCodeShortcut()
            callback(it)
        })
    }

    // Publishes the dynamic launcher shortcut that opens the QR code.
    private fun publishQrCodeShortcut() {
        // The fixed ID "QRCode" means each publish replaces the same dynamic shortcut instead of
        // adding another. The "fragment" extra matches the check in handleIntent.
        val builder = ShortcutInfoCompat.Builder(this, "QRCode")
            .setShortLabel(getString(R.string.qr_notification_title))
            .setIcon(IconCompat.createWithResource(this, R.drawable.ic_notification))
        val intent = Intent(this, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("fragment", "QRCodeFragment")
        builder.setIntent(intent)
        val shortcut = builder.build()
        ShortcutManagerCompat.addDynamicShortcuts(this, listOf(shortcut))
    }

    /**
     * The tag lookup and synchronized block stop a second dialog when broadcasts, shortcuts and
     * the page ask at the same time. showNow commits synchronously, so the tag can be found by the
     * very next call. If a dialog is already open, the method returns before tracking, so only
     * openings that show a dialog are tracked.
     */
    private fun showDtkDialog(source: QrSource) {
        synchronized(this) {
            if (supportFragmentManager.findFragmentByTag("DTKDialogFragment") != null) {
                return
            }
            DTKDialogFragment()
                .showNow(supportFragmentManager, "DTKDialogFragment")
        }
        val tracker = TrumfApplication.instance.getTracker()
        tracker?.let {
            TrackingEvent.builder().event("dtk", "open")
                .label(source.key)
                .send(it)
        }
    }

    /**
     * Both callbacks do the same thing: the page gets sendSignedOut, and a LogOutComplete
     * broadcast carries sendEmptyToken. The local session is therefore cleared through
     * broadcastReceiver even when the server call fails.
     */
    override fun logOut(sendEmptyToken: Boolean) {
        qrRepository.logOut({ exception ->
            Logger.info(exception.localizedMessage)
            val signOutCompleteIntent = IntentAction.LogOutComplete.toIntent()
            signOutCompleteIntent.putExtra("sendEmptyToken", sendEmptyToken)
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(signOutCompleteIntent)
            WebAppCommands.withTag(TAG).withWebView(myWebView).sendSignedOut()
        }, { response ->
            Logger.info(response.toString())
            val signOutCompleteIntent = IntentAction.LogOutComplete.toIntent()
            signOutCompleteIntent.putExtra("sendEmptyToken", sendEmptyToken)
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(signOutCompleteIntent)
            WebAppCommands.withTag(TAG).withWebView(myWebView).sendSignedOut()
        })
    }

    /**
     * Runs on Dispatchers.Default. A null or empty token, for example when refresh is not
     * possible, logs the user out with an empty token sent to the page. Otherwise the token is
     * passed to the page.
     */
    override fun refreshToken(forceRefresh: Boolean) {
        launch {
            val accessToken = sessionManager.getAccessToken(forceRefresh)
            if (accessToken == null || accessToken.isEmpty()) {
                logOut(true)
            } else {
                sendTokenToWeb(accessToken)
            }
        }
    }

    /**
     * Each call adds a new ScannerFragment. currentFragment only tracks the most recent one. The
     * animations are given in enter, exit, popEnter, popExit order.
     */
    override fun showFragment() {
        val fragment = ScannerFragment()
        currentFragment = fragment

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.bottom_in,
            R.anim.bottom_out,
            R.anim.bottom_out,
            R.anim.bottom_in)
        // The scanner is added on top of nav_home_fragment, not put in its place, so the content
        // below stays in the container.
        transaction.add(R.id.nav_home_fragment, fragment)
        // commit is asynchronous and throws IllegalStateException if called after the activity
        // state has been saved.
        transaction.commit()
    }

    /**
     * Removes only the fragment in currentFragment and clears the last scanned barcode.
     */
    override fun hideFragment() {
        val fragment = currentFragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.bottom_in,
                    R.anim.bottom_out,
                    R.anim.bottom_out,
                    R.anim.bottom_in)
                .remove(fragment)
                .commit()

            // The barcode is reset only when there was a scanner to remove.
            ScannerFragment.lastBarcode = ""
        }
    }

    /**
     * finish is posted to the UI thread. The try only covers logging and posting, not the finish
     * itself.
     */
    override fun onNavigationEnd() {
        try {
            Logger.debug(TAG, "Reached Navigation End - Exit Application")

            runOnUiThread { finishActivity() }
        } catch (err: Exception) {
            Logger.debug(TAG, "Error, nav end: $err")
        }
    }

    private fun finishActivity() {
        finish()
    }

    override fun openExternalUrl(receivedUrl: String) {
        // The URL string is parsed as is and handed to whatever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(receivedUrl))
        startActivity(intent)
    }

    override fun openWebshopPayment(paymentUrl: String) {
        // The payment URL goes to WebshopPaymentActivity under the "webshopPaymentUrl" extra.
        val intent = Intent(this, WebshopPaymentActivity::class.java)
        intent.putExtra("webshopPaymentUrl", paymentUrl)
        startActivity(intent)
    }

    override fun openLogoutActivity() {
        startActivity(Intent(this, LogoutActivity::class.java))
    }

    override fun onDeviceInfoRequested() {
        // Logger derives the flag from the application context, and the result goes to the page
        // unchanged.
        val deviceFlag = Logger.getDeviceFlag(applicationContext)
        WebAppCommands.sendDeviceFlag(deviceFlag)
    }

    /**
     * When permission is already granted, the request is answered at once. If a rationale should
     * be shown, an explanation dialog comes first and its OK button starts the request. Otherwise
     * the system dialog opens directly. In both of the last two cases the request waits in
     * pendingOrigin and pendingCallback until the launcher result arrives.
     */
    override fun onGeolocationPermission(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        onLocationPermissionDialogOk(
                            origin, callback)
                    }
                    .show()
            } else {
                pendingOrigin = origin
                pendingCallback = callback
                locationPermissionLauncher.launch(
                    Manifest.permission
                        .ACCESS_FINE_LOCATION)
            }
        } else {
            // The third argument, false, means the WebView does not keep this grant, so the next
            // request from the origin comes back here.
            callback.invoke(origin, true, false)
        }
    }

    /**
     * Stores the request before launching, so the launcher result in onCreate can answer it.
     */
    private fun onLocationPermissionDialogOk(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        pendingOrigin = origin
        pendingCallback = callback
        locationPermissionLauncher
            .launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // Returns the handler's result. When it is true, the WebView expects filePathCallback to
        // be called later.
        return fileChooserHandler.showFileChooser(filePathCallback)
    }

    /**
     * installSplashScreen must run before super.onCreate. The layout must be set before
     * initializeWebView binds views. securePrefs is configured before the WebView starts loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Setup the securePrefs.
        securePrefs.loadState = LoadState.Started
        // Plain preferences are attached first, then the context, and the encrypted store
        // "securePrefs" is set up after that.
        securePrefs.plainPrefs =
            getSharedPreferences("sharedPrefs", MODE_PRIVATE)
        securePrefs.setAppContext(this)
        securePrefs.initEncryptedPrefs("securePrefs")

        // WEBVIEW
        initializeWebView()

        // DEEP LINKING
        this.handleIntent(this.intent)
        // START goes to the page after handleIntent, so any deep link message from the launching
        // intent has already been sent.
        WebAppCommands.withWebView(myWebView)
            .sendLifecycleEvent(LifecycleEvent.START)
        // The auth manager reports sign-in changes into this view model, which the collector below
        // observes.
        sessionManager.authViewModel = viewModel

        // deeplinking
        val action = this.intent?.action
        val intentData = this.intent?.data
        Logger.debug(TAG, "Intent action: $action")
        Logger.debug(TAG, "Intent data: $intentData")

        // sign-in state
        lifecycleScope.launch {
            // The sign-in state is collected only while the activity is at least STARTED.
            // Collection restarts on each return to the foreground, and handleSignInState then
            // sees the current state again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.signInState.collect { signInState ->
                    handleSignInState(signInState)
                }
            }
        }
        // Registered before the activity reaches STARTED, as registerForActivityResult requires.
        // The result answers the held geolocation request and then clears it, so retain stays
        // false.
        locationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()) { isGranted ->
            pendingCallback?.invoke(pendingOrigin, isGranted, false)
            pendingCallback = null
            pendingOrigin = null
        }

        authLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                WebAppCommands.withTag(TAG).withWebView(myWebView)
                    .sendLoginCanceled()
            } else if (result.resultCode == Activity.RESULT_OK) {
                Logger.debug(TAG, "onActivityResult - data  : $(result.data)")
                Logger.debug(TAG,
                    "onActivityResult - " + "resultCode  : $(result.resultCode)")
                sessionManager.handleAuthResult(result.data) { exception ->
                    handleAuthorizationException(exception)
                }
            }
        }

        // Every back press goes to the page, so the activity does not close on back. The page ends
        // the app through onNavigationEnd.
        onBackPressedDispatcher.addCallback(this) {
            WebAppCommands.withTag(TAG).withWebView(myWebView)
                .sendBackPressed()
        }

        // Integrity provider setup failures are only logged, so the rest of the app still starts.
        lifecycleScope.launch {
            try {
                IntegrityAttestor.prepareProvider(this@MainActivity)
            } catch (e: Exception) {
                Logger.debug(TAG, "Failed to check app integrity: $e")
            }
        }
    }

    /**
     * The push status is refreshed only after the first page load has finished. Before that,
     * updateLoadingUi refreshes it when loading completes.
     */
    override fun onStart() {
        Logger.debug(TAG, "on start main activity")
        super.onStart()
        if (securePrefs.loadState == LoadState.Finished) {
            Logger.debug(TAG, "On start. Check if we need to refresh the token.")
            refreshPushNotificationStatus()
        }
    }

    override fun onStop() {
        super.onStop()
        // BACKGROUND is sent when the activity is no longer visible. The matching FOREGROUND goes
        // out from onResume.
        WebAppCommands.sendLifecycleEvent(LifecycleEvent.BACKGROUND)
    }

    /**
     * A finished page gets FOREGROUND. A failed load is retried with reload. While loading has
     * only started, nothing is sent. Whenever a token is stored, the QR shortcut and background
     * sync are refreshed on each resume.
     */
    override fun onResume() {
        super.onResume()
        if (securePrefs.loadState == LoadState.Finished) {
            WebAppCommands.sendLifecycleEvent(LifecycleEvent.FOREGROUND)
        } else if (securePrefs.loadState == LoadState.Failed) {
            Logger.debug(TAG, "Loading failed, reloading webview.")
            myWebView.reload()
        }
        if (Logger.getStoredToken() != null) {
            requestQrCodeForCallback {}
            runIntegrityCheckInBackground()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent see this one, then handles it as
        // a deep link or shortcut.
        this.intent = intent
        this.handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registrations made in initializeWebView.
        connectivityManager.unregisterNetworkCallback(mCallback)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    private fun updateLoadingUi() {
        val isConnected = securePrefs.isConnected
        if (isConnected) {
            scheduleLogoFadeOut()
            refreshPushNotificationStatus()
        } else {
            // No connection, show label instead.
            progressBar.visibility = View.GONE
            noConnectionLabel.visibility = View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's own history and state are stored in the same bundle and restored in
        // onRestoreInstanceState.
        myWebView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        myWebView.restoreState(savedInstanceState)
    }

    // Handling type of access (deeplinks)
    private fun handleIntent(intent: Intent?) {
        // A link with either accepted scheme and the matching host is handled as a payment
        // response. Any other ACTION_VIEW intent may come from the QR shortcut.
        val appLinkData = intent?.data
        if (appLinkData != null && (appLinkData.scheme == "meny" ||
                    appLinkData.scheme == "meny.preprod") && appLinkData.host == "vipps") {
            // Handle deep link with scheme `meny://vipps`
            Logger.debug(TAG, "Handling Vipps deep link: $appLinkData")

            val paymentMethod = appLinkData.getQueryParameter("paymentMethod")
            val orderId = appLinkData.getQueryParameter("mwOrderId")
            val status = appLinkData.getQueryParameter("status")

            // paymentMethod and mwOrderId are required and status is optional. For example,
            // paymentMethod=card and mwOrderId=42 with no status sends a DTO whose status is null.
            // If either required parameter is missing, nothing is sent.
            if (paymentMethod != null && orderId != null) {
                val responseDTO = VippsPaymentResponseJSDTO(paymentMethod, orderId, status)
                WebAppCommands.withTag(TAG).withWebView(myWebView)
                    .sendMessage(MessageType.VippsPaymentResponse, responseDTO)
            }
        } else {
            val action = intent?.action
            if (action == Intent.ACTION_VIEW) {
                val fragmentParam = intent.getStringExtra("fragment")
                // Only the extra set by publishQrCodeShortcut opens the QR dialog, recorded with
                // the Shortcut source.
                if (fragmentParam != null && fragmentParam == "QRCodeFragment") {
                    showQrCodeState(QrSource.Shortcut)
                }
            }
        }
    }

    private fun bindViews() {
        appContainerView = findViewById(R.id.app_container_view_id)
        appView = findViewById(R.id.app_view)
        loadingView = findViewById(R.id.loading_view)
        myWebView = findViewById(R.id.web_view)
        progressBar = findViewById(R.id.progress_bar)
        noConnectionLabel = findViewById(R.id.no_connection_label)
        logoView = findViewById(R.id.logo_view)

        // The loading background color is read through the application context. loadingView is
        // raised so it covers the WebView until startLogoFadeAnimation brings the content forward.
        loadingView.setBackgroundColor(TrumfApplication.appContext.resources.getColor(
            R.color.colorLoadingBackground, null))
        loadingView.bringToFront()
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /**
         * Request code passed to requestPermissions when saveBase64Image asks for storage access.
         */
        private var storagePermissionRequestCode = 1
    }

    /**
     * Expects a data URL and decodes the part after the first comma, so
     * "data:image/png;base64,AAAA" yields "AAAA". If there is no comma, the data is not valid
     * Base64, the bytes are not an image, or MediaStore insert returns null, the exception is
     * caught and the failure toast is shown. Runs on the UI thread: the bridge calls it from its own
     * thread, where no toast can be shown.
     */
    override fun saveBase64Image(base64String: String) = runOnUiThread {
        try {
            val base64Image = base64String.split(",").toTypedArray()[1]
            val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                ?: throw Exception()

            // Up to API 29, the deprecated insertImage path needs WRITE_EXTERNAL_STORAGE. If it is
            // not granted, this call only asks for it and saves nothing, so the image is saved
            // only when the page calls again after the grant.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        storagePermissionRequestCode)
                } else {
                    MediaStore.Images.Media.insertImage(contentResolver, bitmap,
                        "Trumf", "Kvittering")
                    Toast.makeText(applicationContext, "Kvittering lagret", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                // Newer releases write through MediaStore into the Pictures folder without a
                // storage permission. Each save inserts a new row with the fixed display name.
                val resolver = applicationContext.contentResolver

                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "ImageName")
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }

                val imageUri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues,
                )!!
                resolver.openOutputStream(imageUri).use { output ->
                    if (output != null) {
                        try {
                            // PNG is lossless, so the quality value 100 is ignored by compress.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                            output.close()
                        } catch (e: Exception) {
                            Logger.debug(TAG, "saveBitmapImage: $e")
                        }
                    }

                    // After the bytes are written, the row is updated with IS_PENDING set to false
                    // together with the other values.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, false)

                    contentResolver.update(imageUri, contentValues, null, null)
                    Toast.makeText(applicationContext, "Kvittering lagret", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "Nedlasting feilet", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Posted to the UI thread because the bridge reports errors from its own thread. The generic
     * title and message are passed to showErrorDialog.
     */
    override fun onWebAppError() {
        runOnUiThread {
            showErrorDialog("Oisann…",
                "Vi beklager – nå ble det krøll! Prøv gjerne å laste appen på nytt.")
        }
    }

    /**
     * Called from the LogOutComplete branch after the page has been told. It clears both the auth
     * service and the stored session.
     */
    fun resetAuthentication() {
        Logger.debug(TAG, "Reset authentication")
        authService.reset()
        sessionManager.clearSession()
    }

    /**
     * SignedOut clears the session ID. SignedIn refreshes the QR shortcut and background sync,
     * stores whether the device allows notifications, and sets up SasCollector. Initial does
     * nothing.
     */
    private fun handleSignInState(signInState: SignInState) {
        Logger.debug(TAG, "Got sign in state $signInState")
        when (signInState) {
            is SignInState.SignedOut -> {
                Logger.setSessionId(null)
            }
            is SignInState.SignedIn -> {
                val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
                requestQrCodeForCallback {}
                runIntegrityCheckInBackground()
                Logger.setPushNotificationsEnabled(notificationsEnabled)
                initSasCollector()
            }
            is SignInState.Initial -> {
            }
        }
    }

    /**
     * Tries three outcomes in order. An authorization error with code OTHER, where both error and
     * description are present and the error maps to a registration type, sends the decoded
     * registration URL and a cancel. A user cancel or a state mismatch sends only a cancel. Any
     * other exception with a non-blank message becomes a login error. A null exception does
     * nothing.
     */
    private fun handleAuthorizationException(exception: AuthorizationException?) {
        if (exception == null) {
            return
        }
        val errorMessage = exception.errorDescription ?: exception.error
        if (exception.type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR && exception.code == AuthorizationException.AuthorizationRequestErrors.OTHER.code &&
            !exception.error.isNullOrBlank() && !exception.errorDescription.isNullOrBlank()
        ) {
            // A registration is required before the user can sign in.
            val accountType = when (RegistrationRequiredDTO.fromValue(exception.error!!)) {
                RegistrationRequiredDTO.RegistrationRequired -> TrumfAccountType.Trumf
                RegistrationRequiredDTO.CompanyRegistrationRequired -> TrumfAccountType.Corporate
                else -> null
            }
            if (accountType != null) {
                // The description carries the registration URL in encoded form. Uri.decode turns,
                // for example, "a%20b" into "a b".
                val registrationUrl = Uri.decode(exception.errorDescription)
                WebAppCommands.withTag(TAG).withWebView(myWebView)
                    .sendRegistrationRequired(registrationUrl!!, accountType)
                WebAppCommands.withTag(TAG).withWebView(myWebView)
                    .sendLoginCanceled()
                return
            }
        }
        if (exception.type == AuthorizationException.TYPE_GENERAL_ERROR && exception.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code ||
            exception.type == AuthorizationException.TYPE_GENERAL_ERROR && exception.code == AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH.code
        ) {
            WebAppCommands.withTag(TAG).withWebView(myWebView)
                .sendLoginCanceled()
        } else if (!errorMessage.isNullOrBlank()) {
            WebAppCommands.withTag(TAG).withWebView(myWebView)
                .sendLoginError(errorMessage)
        }
    }

    /**
     * Attestation runs off the main thread. If building the token fails, the error is logged and
     * tracked, and sign-in continues with a null token. The launch moves to Dispatchers.Main
     * because the ActivityResultLauncher must be launched on the main thread.
     */
    override fun onAccountTypeSelected(accountType: TrumfAccountType) {
        CoroutineScope(Dispatchers.Default).launch {
            var integrityToken: String? = null
            try {
                integrityToken = IntegrityAttestor.buildAssertToken(this@MainActivity)
            } catch (e: Exception) {
                Logger.info(e.message)
                Firebase.crashlytics.recordException(e)
                TrumfApplication.instance.getTracker()
                    ?.let {
                        TrackingEvent.builder()
                            .error(e)
                            .label("App Integrity Error")
                            .send(it)
                    }
            }

            withContext(Dispatchers.Main) {
                AuthManager.getInstance().startAuthorization(accountType,
                    integrityToken) { authIntent ->
                    authLauncher.launch(authIntent)
                }
            }
        }
    }

    /**
     * Bridge calls arrive off the UI thread, so the window change is posted there.
     */
    override fun onBrightnessChanged(brightness: Int) {
        runOnUiThread {
            applyBrightness(brightness, this)
        }
    }
}
