/*
 * Checks each collector job end to end. The jobs are: session focus and defocus, app events, the
 * request date header, push token registration, push notifications and in-app messages with their
 * clicks, identity attach and detach, geofences from a location, shutdown on a 422 answer, and the
 * offline event store with cleanup of old cached files. Where needed, a test first sets how the
 * tag server stub answers with tell. It then drives the work with Robolectric activities or
 * collector calls, and polls the stub's records through awaitEvent and await. Tests that need a
 * fresh start call shutdown and then initialize(app). Tests that touch process-wide state, such as
 * the default locale and zone or IdentityServiceLocator's client field, restore it in finally.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.collector.EncryptedPreferences;
import app.identity.IdentityServiceLocator;
import app.inapp.InAppDialogFragment;
import app.inapp.LargeInAppMessageView;
import app.storage.OfflineEventStore;

/** One test per collector job, through the SDK's public calls. */
public class CollectorJobsTest extends CollectorTestBase {
    /**
     * The app id the collector reports. Tests expect it in appId fields, in the geofence key and
     * as the prefix of a push spot_id.
     */
    static final String APP = "no.evvitix.apps.trumf";

    /**
     * Events filed by the stub nest their attributes under event.attributes.
     */
    static JsonObject attributes(JsonObject filed) {
        return filed.getAsJsonObject("event").getAsJsonObject("attributes");
    }

    @Test
    public void startFocusDefocusAndAppEventsShareTheServersSession() {
        assertTrue(collector.isInitialized());
        assertEquals("http://127.0.0.1:18089/t", collector.getTagServer());
        // setup drives the activity to resumed, which makes the collector send focus.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        JsonObject focus = awaitEvent("focus");
        assertEquals("evvitix", focus.get("tenant").getAsString());
        assertTrue(focus.getAsJsonObject("event").get("newSession").getAsBoolean());
        assertEquals(collector.getDeviceId(), focus.getAsJsonObject("event").get("deviceId").getAsString());
        assertEquals("new", attributes(focus).get("visitor_state").getAsString());
        // The session id comes back on the filed event. Defocus and app events must carry this
        // same id, and the collector must keep it as its current session.
        String session = focus.get("session").getAsString();

        // Pausing and stopping the activity sends defocus. Its session id appears both as the
        // cookie and as the event's sessionId.
        activity.pause().stop();
        JsonObject defocus = awaitEvent("defocus");
        assertEquals(session, defocus.get("cookie").getAsString());
        assertEquals(session, defocus.getAsJsonObject("event").get("sessionId").getAsString());
        assertEquals(session, collector.getSession().getCurrentSessionId());

        // The attribute map becomes the event's attributes, and the event is stamped with the app
        // id.
        collector.addAppEvent("coupon_opened", Map.of("coupon", "7"));
        JsonObject custom = awaitEvent("coupon_opened");
        assertEquals("7", attributes(custom).get("coupon").getAsString());
        assertEquals(APP, custom.getAsJsonObject("event").get("appId").getAsString());
        assertEquals(session, custom.get("session").getAsString());
    }

    @Test
    public void dateHeaderIsEnglishAndGmtWhateverTheDevicesLocaleAndZone() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // The tag server client is made once per process; dropping it makes the next request make it afresh.
        Field client = IdentityServiceLocator.class.getDeclaredField("client");
        client.setAccessible(true);
        try {
            // Under Norwegian names and the Oslo zone, a date built with device defaults would
            // either fail to parse against the US-English GMT pattern or be off by at least one
            // hour (3,600,000 ms), far beyond the 60,000 ms allowed below.
            Locale.setDefault(new Locale("nb", "NO"));
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
            // Clearing the client makes the next request build it under the changed defaults.
            client.set(null, null);
            collector.addAppEvent("dated", null);
            String date = awaitEvent("dated").get("date").getAsString();
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The assertion message is the date string itself, so a failure shows what was
            // actually sent.
            assertTrue(date, Math.abs(http.parse(date).getTime() - System.currentTimeMillis()) < 60000);
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
            // Cleared again so the next request builds its client under the restored defaults.
            client.set(null, null);
        }
    }

    @Test
    public void pushTokenIsRegistered() {
        AtomicReference<Boolean> registered = new AtomicReference<>();
        // The stub files the token under tenant/deviceId, prefixed with "Android-" and stamped
        // with the app id.
        collector.registerMobileMessages("fcm-token-1", registered::set);
        await(() -> registered.get() != null);
        assertTrue(registered.get());
        JsonObject token = stub().getAsJsonObject("tokens").getAsJsonObject("evvitix/" + collector.getDeviceId());
        assertEquals("Android-fcm-token-1", token.get("token").getAsString());
        assertEquals(APP, token.get("appId").getAsString());
    }

    @Test
    public void pushShownAsNotificationWhenNoActivityAndAsInAppMessageWithAction() {
        String push = "{\"template\":\"creative.pushNotification\",\"creativeId\":\"c2\",\"taskId\":\"t2\",\"content\":{\"title\":\"Sale\",\"body\":\"Half price\"},"
                + "\"actions\":[{\"event\":\"push_open\",\"link\":\"https://shop.example/sale\"}]}";
        // No activity has been set up in this test yet, so the push is shown as a system
        // notification whose text is the content body.
        assertTrue(collector.handleMobileMessage(Map.of("MobileMessage", push)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        awaitEvent("spot_viewable");
        // Starting the last intent saved in the notification's PendingIntent stands for a tap. It
        // files push_open with the action's link as uri and the app id plus "_" plus the template
        // as spot_id.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Robolectric.buildActivity(Activity.class, opened[opened.length - 1]).setup();
        JsonObject click = attributes(awaitEvent("push_open"));
        assertEquals("https://shop.example/sale", click.get("uri").getAsString());
        assertEquals(APP + "_creative.pushNotification", click.get("spot_id").getAsString());

        String large = "{\"template\":\"creative.mobileInAppMessage.large\",\"creativeId\":\"c1\",\"dismissEvent\":\"iam_dismiss\","
                + "\"content\":{\"title\":\"Hi\",\"body\":\"Deal\",\"graphic\":\"http://127.0.0.1:18089/t/creatives/64x48.png?color=3366cc\"},"
                + "\"actions\":[{\"label\":\"Open\",\"event\":\"iam_click\",\"link\":\"https://shop.example/deal\"}]}";
        // With a FragmentActivity resumed, a large in-app message is shown as an
        // InAppDialogFragment instead.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(collector.handleMobileMessage(Map.of("MobileMessage", large)));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") != null);
        // Only one image request has been filed, because the push carried no graphic.
        assertEquals(1, stub().getAsJsonArray("images").size());
        InAppDialogFragment fragment = (InAppDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");
        // The buttons live in the dialog's own window, so they are looked up in the dialog's decor
        // view, not the activity's. The first tag is the first action.
        fragment.requireDialog().getWindow().getDecorView().findViewWithTag(LargeInAppMessageView.buttonTags[0]).performClick();
        JsonObject action = attributes(awaitEvent("iam_click"));
        assertEquals("https://shop.example/deal", action.get("uri").getAsString());
        assertEquals("c1", action.get("creative_id").getAsString());
        // Clicking an action also closes the dialog.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") == null);
        // The in-app click must not have filed a second push_open.
        assertEquals(1, events("push_open").size());
    }

    @Test
    public void identityAttachedThenDetachedOpensNewSession() {
        AtomicReference<Boolean> attached = new AtomicReference<>();
        // The stub files the identity under tenant/deviceId with its type, its value and a
        // mobile_platform variable.
        collector.identity("customer_id", "4711", attached::set);
        await(() -> attached.get() != null);
        assertTrue(attached.get());
        JsonObject identity = stub().getAsJsonObject("devices").getAsJsonObject("evvitix/" + collector.getDeviceId());
        assertEquals("customer_id", identity.get("type").getAsString());
        assertEquals("4711", identity.get("value").getAsString());
        assertEquals("Android", identity.getAsJsonObject("variables").get("mobile_platform").getAsString());

        AtomicReference<Boolean> detached = new AtomicReference<>();
        // The stub lists each detach with the identity it removed and a crossChannel flag, which
        // is false here.
        collector.detachIdentity(detached::set);
        await(() -> detached.get() != null);
        assertTrue(detached.get());
        JsonObject detach = stub().getAsJsonArray("detached").get(0).getAsJsonObject();
        assertEquals("4711", detach.getAsJsonObject("identity").get("value").getAsString());
        assertFalse(detach.get("crossChannel").getAsBoolean());
        // The first focus filed must mark a new session with visitor_state "new".
        JsonObject focus = awaitEvent("focus");
        assertTrue(focus.getAsJsonObject("event").get("newSession").getAsBoolean());
        assertEquals("new", attributes(focus).get("visitor_state").getAsString());
    }

    @Test
    public void locationGivesGeofencesThatAreRegisteredAndKept() {
        // The stub's config turns location monitoring on, and it answers geofence queries for this
        // tenant and app with a single fence.
        tell("{\"config\": {\"evvitix\": {\"location.monitoring.disabled\": false}}, \"geofences\": {\"evvitix/" + APP
                + "\": [{\"id\": \"store-1\", \"latitude\": 59.91, \"longitude\": 10.75, \"radius\": 150}]}}");
        // Restarting makes the collector fetch the new config. The await waits until monitoring is
        // no longer disabled.
        collector.shutdown();
        collector.initialize(app);
        await(() -> !collector.isLocationMonitoringDisabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9);
        here.setLongitude(10.75);
        here.setTime(System.currentTimeMillis());
        // Permission is granted and a last known position is set. The stub must record the query
        // with this latitude.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Starting an activity makes the collector query geofences for the last known position.
        Robolectric.buildActivity(Activity.class).setup();
        // The fences are kept through EncryptedPreferences. The decrypted text must hold the fence
        // id and an "INDEX" key.
        await(() -> EncryptedPreferences.getInstance().getDecryptedPreference(app, "geofences.enc", null) != null);
        String kept = EncryptedPreferences.getInstance().getDecryptedPreference(app, "geofences.enc", null);
        assertTrue(kept, kept.contains("\"store-1\"") && kept.contains("\"INDEX\""));
        // The raw shared-preferences value must not contain the fence id in readable form.
        assertFalse(app.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", 0).getString("geofences.enc", "").contains("store-1"));
        assertEquals(59.9, stub().getAsJsonArray("geofence_queries").get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void serversAnswer422ShutsTheCollectorDown() {
        // After a 422 answer to the next event, the collector shuts itself down.
        tell("{\"answer\": 422}");
        collector.addAppEvent("coupon_viewed", null);
        await(() -> !collector.isInitialized());
    }

    @Test
    public void unsentEventsAreStoredAndSentLater_oldRemoteFilesRemoved() throws Exception {
        // While the stub answers 503, the event is kept in the OfflineEventStore instead of being
        // lost.
        tell("{\"answer\": 503}");
        collector.addAppEvent("offline_event", Map.of("n", "1"));
        await(() -> OfflineEventStore.getInstance().readEvents(10).size() == 1);
        tell("{\"answer\": null}");
        // Once answers are normal, sending a new event also delivers the stored one, and the store
        // empties.
        collector.addAppEvent("online_event", null);
        assertEquals("1", attributes(awaitEvent("offline_event")).get("n").getAsString());
        awaitEvent("online_event");
        await(() -> OfflineEventStore.getInstance().readEvents(10).isEmpty());

        // The collector is shut down so that initialize runs again and performs its cleanup of
        // cached files.
        collector.shutdown();
        File dir = new File(app.getCacheDir(), "sas/remote_files");
        // mkdirs returns true only if the directory did not exist yet, so this asserts a clean
        // cache.
        assertTrue(dir.mkdirs());
        File old = Files.write(new File(dir, "old").toPath(), new byte[]{1}).toFile();
        File fresh = Files.write(new File(dir, "fresh").toPath(), new byte[]{1}).toFile();
        // The old file is dated 25 hours back, while the fresh one is brand new. Initializing must
        // delete the first and keep the second.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        collector.initialize(app);
        await(() -> !old.exists());
        assertTrue(fresh.exists());
    }
}
