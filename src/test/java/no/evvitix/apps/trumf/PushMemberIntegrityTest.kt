/*
 * Robolectric tests of registering the member id and push token with a stub tag server, showing
 * push messages, asking for the notification permission and running the integrity check when Play
 * is absent. start resets the stub's state and the process-wide singletons an earlier test left
 * behind, so each test begins as a new process would. Tests launch through LaunchActivity, drive
 * the page through the bridge, and poll the tag server's JSON with await, because registrations
 * finish off the main thread. fcmGaveToken seeds a stored token so a launch has one to register
 * without reaching FCM.
 */
package no.evvitix.apps.trumf

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.ralnoro.mkt.mobile.sdk.SasCollector
import constants.SavedDataKey
import no.evvitix.apps.trumf.fcmservice.MyFirebaseMessagingService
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import testsupport.FakeAndroidKeyStore
import testsupport.HostWebView
import testsupport.Stubs
import util.Logger

/** Member and push registration, push messages, integrity in the background. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class PushMemberIntegrityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val collector get() = SasCollector.getInstance()
    /**
     * The tag server keys tokens and devices under this string, the device id with its prefix.
     */
    private val device get() = "evvitix/" + collector.getDeviceId()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun start() {
        Stubs.start()
        FakeAndroidKeyStore.install()
        HostWebView.clear()
        // Resets the stub tag server, so tokens, devices and detached entries from earlier tests
        // do not show.
        Stubs.post("/_stub/tagserver", """{"reset": true}""")
        // As on a device: Firebase Sessions binds to its own service; Play's integrity service is not here.
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(app).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE")
        // Process-wide singletons that an earlier test left holding its own Application.
        collector.shutdown()
        collector.initialize(app)
        FirebaseApp.clearInstancesForTest()
        // Reflection because clearStoreForTest is not public; nulling mInstance makes the next
        // getInstance build a manager for this test's application.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() = collector.shutdown()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, LaunchActivity::class.java)) {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        // MainActivity is built from the intent LaunchActivity started, as a launcher tap would.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
        AppStart.settle()
    }

    private fun page(action: String, data: String = "null") {
        // data is inserted as raw JSON, so a string must arrive quoted, as in "\"1001\""; the
        // default sends null.
        AppStart.callBridge(main.get().findViewById<WebView>(R.id.web_view), """{"action":"$action","data":$data}""")
        AppStart.settle()
    }

    /** The data of the last message of that action the page got, as JSON text, or null. */
    private fun sent(action: String): String? = HostWebView.SENT.map(::JSONObject)
        .lastOrNull { it.getString("action") == action }?.get("data")?.toString()

    private fun tagServer(): JSONObject = JSONObject(Stubs.get("/_stub/tagserver"))

    private fun <T> await(value: () -> T?): T {
        // 250 rounds with a 20 ms sleep give about 5 s; idling the main looper each round lets
        // posted callbacks run.
        repeat(250) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("not reached in 5 s")
    }

    /** The token FCM gave this device before, kept where Firebase Messaging keeps it (no FCM here). */
    private fun fcmGaveToken(token: String) {
        // The marker file and the preferences entry hold the token; appVersion is this build's
        // versionCode and the timestamp is now.
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|100000000000|*",
            JSONObject().put("token", token).put("appVersion", version)
                .put("timestamp", System.currentTimeMillis()).toString()).commit()
    }

    @Test
    fun memberIdAndPushTokenReachTheTagServer_consentThePage_andAForcedLogOutDetaches() {
        fcmGaveToken("fcm-1")
        launch()
        Logger.setLoggedIn(true)
        page("LoadingComplete")
        // The tag server gets the FCM token with an Android- prefix once the page has loaded and
        // the user is logged in.
        assertEquals("Android-fcm-1", await { tagServer().getJSONObject("tokens").optJSONObject(device) }.getString("token"))

        page("GetMemberId", "\"1001\"")
        val identity = await { tagServer().getJSONObject("devices").optJSONObject(device) }
        assertEquals("1001", identity.getString("value"))

        // Cleared so sent sees only the reply to the consent request.
        HostWebView.clear()
        page("SetPushNotificationsConsent")
        // Notifications are not disabled here, so consent is answered true without a permission
        // request.
        assertEquals("true", sent("PushNotificationsGranted"))

        page("ForceLogOut")
        // ForceLogOut detaches the identity registered just before, member 1001.
        val detached = await { tagServer().getJSONArray("detached").optJSONObject(0) }
        assertEquals("1001", detached.getJSONObject("identity").getString("value"))
    }

    @Test
    fun newTokenIsRegistered_messageShownAsNotification_whoseTargetReachesThePageAfterLoading() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Logged in and push enabled before onNewToken, so the new token is registered and not
        // only kept.
        Logger.setLoggedIn(true)
        Logger.setPushNotificationsEnabled(true)
        service.onNewToken("fcm-2")
        assertEquals("Android-fcm-2", await { tagServer().getJSONObject("tokens").optJSONObject(device) }.getString("token"))

        val push = """{"template":"creative.pushNotification","creativeId":"c9","content":{"title":"Trumf","body":"Ny bonus"},
            "actions":[{"event":"push_open","link":"bonus/42"}]}"""
        // The MobileMessage payload's action link becomes the navigateTo extra of the
        // notification's content intent.
        service.onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com").addData("MobileMessage", push).build())
        val notification = notifications.allNotifications.single()
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals("bonus/42", opened.getStringExtra("navigateTo"))

        launch(opened)
        // Nothing is sent before LoadingComplete; afterwards NavigateTo carries the target and
        // Logger's target is cleared to an empty string.
        assertNull(sent("NavigateTo"))
        page("LoadingComplete")
        assertEquals("bonus/42", await { sent("NavigateTo") })
        assertEquals("", Logger.getNavigateTarget())
    }

    @Test
    fun backgroundIntegrityCheckRunsItsFailurePathWithoutPlay() {
        launch()
        Logger.saveToken("access-token")
        main.pause().resume()
        // Play Store not found (-2): logged, both at the start and in the background, and the app goes on.
        await { ShadowLog.getLogsForTag("MainActivity").firstOrNull { it.msg.startsWith("Failed to check app integrity") } }
        val failed = await {
            ShadowLog.getLogsForTag("BackgroundSync").firstOrNull { it.msg.startsWith("Background integrity check failed") }
        }
        // -2 is the code the check is expected to report when Play is not found; the activity must
        // not finish.
        assertTrue(failed.msg, failed.msg.contains("StandardIntegrityException: -2"))
        assertFalse(main.get().isFinishing)
    }

    @Test
    fun pushConsentAsksForThePermission_grantTellsThePage_denialOpensTheSettings() {
        launch()
        // Notifications disabled, so each consent request asks for POST_NOTIFICATIONS; the loop
        // grants once, then denies.
        notifications.setNotificationsEnabled(false)
        HostWebView.clear()
        for (result in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            page("SetPushNotificationsConsent")
            val asked = shadowOf(main.get()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            // The permission result is fed in by hand, since Robolectric does not answer
            // permission requests.
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
            AppStart.settle()
        }
        // Only the grant sends PushNotificationsGranted; the denial instead opens the app's
        // notification settings.
        assertEquals(listOf("true"), HostWebView.SENT.map(::JSONObject)
            .filter { it.getString("action") == "PushNotificationsGranted" }.map { it.get("data").toString() })
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
    }

    @Test
    fun signedOutTokenIsOnlyKept_memberIdWithoutNotificationsRegistersNoToken() {
        fcmGaveToken("fcm-3")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        Logger.setPushNotificationsEnabled(true)
        // Not logged in, so the new token replaces the seeded one in storage and nothing is
        // registered.
        service.onNewToken("fcm-4")
        // The token is read from the encrypted preferences when they exist, otherwise from the
        // plain ones.
        val prefs = SecurePrefs.getInstance().let { it.encryptedPrefs ?: it.plainPrefs }
        assertEquals("fcm-4", prefs.getString(SavedDataKey.PushToken.key, null))

        launch()
        Logger.setLoggedIn(true)
        notifications.setNotificationsEnabled(false)
        page("GetMemberId", "\"1002\"")
        assertEquals("1002", await { tagServer().getJSONObject("devices").optJSONObject(device) }.getString("value"))
        // One more settle before checking that no token was registered, since the member id alone
        // must not register one.
        AppStart.settle()
        assertEquals(0, tagServer().getJSONObject("tokens").length())
    }
}
