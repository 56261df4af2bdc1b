/*
 * Defines the app's broadcast actions as enum entries, each mapped to a prefixed action string.
 * Helpers build intents and filters from an entry and look an entry up by its string.
 */
package constants

import android.content.Intent
import android.content.IntentFilter

/**
 * The app's local-broadcast actions.
 */
enum class IntentAction {
    ShowQrCode,
    ReceivedBarcode,
    LoginDidSucceed,
    WebshopPaymentResponse,
    WebshopPaymentCancel,
    ReloadWebview,
    ConnectionChanged,
    LogOutComplete,
    ForceLogOutAndSendEmptyToken,
    LogOutCanceled;

    /**
     * The string is built from the entry's name on each read, so renaming an entry changes its
     * action string.
     */
    val action: String
        get() = "no.evvitix.apps.trumf.action.$name"

    fun toIntent(): Intent = Intent(action)

    fun createIntent(): Intent = toIntent()

    fun toIntentFilter(): IntentFilter = IntentFilter(action)

    companion object {
        /** Null for an action that is not one of these. */
        @JvmStatic
        fun fromAction(action: String): IntentAction? = entries.firstOrNull { it.action == action }
    }
}
