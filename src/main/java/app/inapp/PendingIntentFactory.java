/*
 * Creates a one-shot, immutable PendingIntent that starts the notification Intent's activity
 * directly, always with request code 421.
 */
package app.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PendingIntentFactory {
    public PendingIntent create(Context context, Intent notificationIntent) {
        return PendingIntent.getActivity(context, 421, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
