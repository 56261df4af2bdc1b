/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the SasCollector singleton, for
 * which this service is also the MessagingDelegate. onCreate first gives SecurePrefs its plain
 * preferences and context, then registers this service as the delegate. After that, incoming
 * message data and new tokens are forwarded to SasCollector, and Logger decides whether a token
 * gets registered.
 */
package no.evvitix.apps.trumf.fcmservice

import android.content.Context
import android.content.Intent
import app.inapp.MessagingDelegate
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralnoro.mkt.mobile.sdk.SasCollector
import no.evvitix.apps.trumf.SecurePrefs
import util.Logger

/**
 * Service for handling FCM notifications.
 */
class MyFirebaseMessagingService : FirebaseMessagingService(), MessagingDelegate {

    /**
     * Returns null for a null or empty target. Otherwise it returns the app's launch intent with
     * the target stored in the "navigateTo" extra, so the launched activity can route to it.
     */
    override fun getNotificationIntent(target: String?): Intent? {
        Logger.debug(TAG, "message received : getNotificationIntent - $target")

        if (target.isNullOrEmpty()) return null

        // Resolve App main Activity based on package manager.
        return packageManager.getLaunchIntentForPackage(packageName)!!
                .apply { putExtra("navigateTo", target) }
    }

    override fun onLinkOpened(link: String, sasMobileMessageType: MessagingDelegate.MessageType) {
        Logger.debug("SAS", "action : not implemented")
    }

    override fun onInAppDismissed() {
        Logger.debug("SAS", "Message dismissed")
    }

    override fun onCreate() {
        super.onCreate()
        // SecurePrefs gets its preferences and context before this service is registered as the
        // delegate, so both are set by the time SasCollector can call back into it.
        SecurePrefs.getInstance().plainPrefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
        SecurePrefs.getInstance().setAppContext(this)
        // Register for callbacks
        SasCollector.getInstance().setMobileMessagingDelegate(this)

        Logger.debug(TAG, "onCreate: register push token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.debug(TAG, "Received remote message with data: " + remoteMessage.data)
        // The raw data map is passed on unchanged.
        SasCollector.getInstance().handleMobileMessage(remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        Logger.debug(TAG, "New FCM token: $token")
        // The token is stored through Logger even when registration is skipped below.
        Logger.setPushToken(token)

        if (Logger.shouldRegisterPushToken()) {
            Logger.debug(TAG, "onNewToken: register push token")
            SasCollector.getInstance().registerForMobileMessages(token)
        }
    }

    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.simpleName
    }
}
