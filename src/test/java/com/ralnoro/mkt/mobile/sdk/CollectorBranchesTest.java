package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.inapp.SmallInAppFragment;
import app.inapp.SmallInAppView;

/** Rules and error paths of the collector. */
public class CollectorBranchesTest extends CollectorTestBase {

    static String small(String dismissEvent) {
        return "{\"template\":\"creative.mobileInAppMessage.small\",\"creativeId\":\"c3\",\"dismissEvent\":\"" + dismissEvent + "\","
                + "\"content\":{\"title\":\"Tip\",\"graphic\":\"http://127.0.0.1:18089/t/creatives/76x76.png\"}}";
    }

    static View closeButton(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag(SmallInAppView.closeTag);
    }

    @Test
    public void smallInAppMessageDismissedFromFragmentThenFromOverlay() {
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        collector.handleMobileMessage(Map.of("MobileMessage", small("dismiss_in_fragment")));
        await(() -> closeButton(fragmentActivity) != null);
        assertTrue(fragmentActivity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") instanceof SmallInAppFragment);
        closeButton(fragmentActivity).performClick();
        assertEquals("c3", awaitEvent("dismiss_in_fragment").getAsJsonObject("event").getAsJsonObject("attributes").get("creative_id").getAsString());
        await(() -> closeButton(fragmentActivity) == null);

        // A plain Activity gets the overlay; the controller is free again after the first dismissal.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        collector.handleMobileMessage(Map.of("MobileMessage", small("dismiss_in_overlay")));
        await(() -> closeButton(plain) != null);
        closeButton(plain).performClick();
        awaitEvent("dismiss_in_overlay");
        assertEquals(null, closeButton(plain));
        assertEquals(2, stub().getAsJsonArray("images").size());
    }

    @Test
    public void idleSessionEndsButNotForNoNewSessionEvents() {
        Robolectric.buildActivity(Activity.class).setup();
        String first = awaitEvent("focus").get("session").getAsString();
        await(() -> first.equals(collector.getSession().getCurrentSessionId()));
        long timeout = SessionData.sessionTimeout;
        SessionData.sessionTimeout = -1;
        try {
            collector.sendEvent(new SpotEvent("background_ping", null), MobileEvent.SessionIndicator.NO_NEW_SESSION);
            JsonObject ping = awaitEvent("background_ping");
            assertEquals(first, ping.get("session").getAsString());
            assertFalse(ping.getAsJsonObject("event").get("newSession").getAsBoolean());

            collector.addAppEvent("after_idle", null);
            JsonObject afterIdle = awaitEvent("after_idle");
            assertTrue(afterIdle.getAsJsonObject("event").get("newSession").getAsBoolean());
            assertNotEquals(first, afterIdle.get("session").getAsString());
        } finally {
            SessionData.sessionTimeout = timeout;
        }
    }

    @Test
    public void failedIdentityIsForgottenSoTheSameIdentityIsSentAgain() {
        tell("{\"answer\": 503}");
        AtomicReference<Boolean> first = new AtomicReference<>();
        collector.identity("email", "a@b.example", first::set);
        await(() -> first.get() != null);
        assertFalse(first.get());

        tell("{\"answer\": null}");
        AtomicReference<Boolean> second = new AtomicReference<>();
        collector.identity("email", "a@b.example", second::set);
        await(() -> second.get() != null);
        assertTrue(second.get());
        assertEquals("a@b.example", stub().getAsJsonObject("devices").getAsJsonObject("evvitix/" + collector.getDeviceId()).get("value").getAsString());
    }

    @Test
    public void unusableInputIsRefused() {
        assertFalse(collector.handleMobileMessage(Map.of("notification", "x")));
        assertFalse(collector.handleMobileMessage(Map.of("MobileMessage", "{not json")));
        AtomicReference<Boolean> blank = new AtomicReference<>();
        collector.identity("email", " ", blank::set);
        assertFalse(blank.get());

        collector.shutdown();
        assertFalse(collector.handleMobileMessage(Map.of("MobileMessage", small("x"))));
        AtomicReference<Boolean> registered = new AtomicReference<>();
        collector.registerMobileMessages("token", registered::set);
        assertFalse(registered.get());
    }
}
