package app.inapp;

import android.content.Intent;

/**
 * Hooks into the host app. Callers check for a delegate before each call, so none of these run
 * when no delegate is set.
 */
public interface MessagingDelegate {

    enum MessageType { IN_APP_MESSAGE, PUSH_NOTIFICATION }

    /**
     * Optional custom notification intent for use with push messaging.
     * @param actionLink link used for the push message action.
     * @return {@link Intent} opened by the notification, or <code>null</code> to open the app's default launch Intent.
     */
    Intent getNotificationIntent(String actionLink);

    /**
     * Callback upon opening of a message link.
     * @param uri URI associated with the message link.
     * @param type MessageType instance indicating if this is for push notification or in-app message.
     */
    void onLinkOpened(String uri, MessageType type);

    /**
     * Callback upon dismissal of an in-app message.
     */
    void onInAppDismissed();
}
