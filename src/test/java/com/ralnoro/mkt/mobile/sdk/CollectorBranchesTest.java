/*
 * Exercises the collector's less common paths, each through its public calls. It covers a small
 * in-app message shown first inside a FragmentActivity and then over a plain Activity, and large
 * in-app views with no actions or with four. It also covers a message that cannot be attached to a
 * stopped activity, the end of an idle session, an identity retried after a server error, and
 * input the collector refuses. Every test polls what the tag server stub filed, using awaitEvent,
 * await and stub from CollectorTestBase, which resets the stub before each test and shuts the
 * collector down after it. The only static state a test changes, SessionData.sessionTimeout, is
 * restored in a finally block.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.inapp.LargeInAppMessageView;
import app.inapp.SmallInAppFragment;
import app.inapp.SmallInAppView;

/** Rules and error paths of the collector. */
public class CollectorBranchesTest extends CollectorTestBase {

    /**
     * Builds a small-template message JSON. The dismiss event name is pasted into the JSON text
     * unescaped, so it must not contain quotes or backslashes. The graphic points at the tag
     * server stub, which records each image request it serves.
     */
    static String small(String dismissEvent) {
        return "{\"template\":\"creative.mobileInAppMessage.small\",\"creativeId\":\"c3\",\"dismissEvent\":\"" + dismissEvent + "\","
                + "\"content\":{\"title\":\"Tip\",\"graphic\":\"http://127.0.0.1:18089/t/creatives/76x76.png\"}}";
    }

    /**
     * Searches the whole decor view, so the button is found whether it sits in a fragment or in an
     * overlay on the window. It returns null once the message has been removed.
     */
    static View closeButton(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag(SmallInAppView.closeTag);
    }

    @Test
    public void smallInAppMessageDismissedFromFragmentThenFromOverlay() {
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Showing the message is asynchronous, so the test waits for the close button before
        // touching it.
        collector.handleMobileMessage(Map.of("MobileMessage", small("dismiss_in_fragment")));
        await(() -> closeButton(fragmentActivity) != null);
        // Inside a FragmentActivity, the small message is hosted by a SmallInAppFragment under the
        // shared message tag.
        assertTrue(fragmentActivity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") instanceof SmallInAppFragment);
        closeButton(fragmentActivity).performClick();
        // The dismiss event carries the message's creativeId, "c3", as its creative_id attribute.
        assertEquals("c3", awaitEvent("dismiss_in_fragment").getAsJsonObject("event").getAsJsonObject("attributes").get("creative_id").getAsString());
        await(() -> closeButton(fragmentActivity) == null);

        // A plain Activity gets the overlay; the controller is free again after the first dismissal.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        collector.handleMobileMessage(Map.of("MobileMessage", small("dismiss_in_overlay")));
        await(() -> closeButton(plain) != null);
        closeButton(plain).performClick();
        awaitEvent("dismiss_in_overlay");
        // There is no await here: the overlay must already be gone by the time its dismiss event
        // has reached the stub.
        assertEquals(null, closeButton(plain));
        // The stub counts one image request for each of the two messages shown.
        assertEquals(2, stub().getAsJsonArray("images").size());
    }

    /**
     * The actions text is spliced in right after the content object, so it must be empty or begin
     * with a comma. The JSON is parsed with the collector's own handler, and the view is built
     * with null as its third argument.
     */
    static LargeInAppMessageView large(String actions) {
        PushData data = (PushData) SasCollectorBase.getCollector().getJsonHandler().fromJsonString(
                "{\"template\":\"creative.mobileInAppMessage.large\",\"content\":{\"title\":\"Hi\",\"body\":\"Deal\"}" + actions + "}", PushData.class);
        return new LargeInAppMessageView(SasCollectorBase.getCollector().getApplication(), data, null);
    }

    @Test
    public void largeInAppViewIsBuiltWithoutActionsAndWithMoreThanThreeActions() {
        // With no actions array at all, the view must still carry its root tag and a body view.
        LargeInAppMessageView none = large("");
        assertEquals(LargeInAppMessageView.rootTag, none.getTag());
        assertNotNull(none.findViewWithTag(LargeInAppMessageView.bodyTag));

        String action = "{\"label\":\"B\",\"event\":\"e\"}";
        // Four identical actions. The check only requires that a third button tag exists.
        LargeInAppMessageView four = large(",\"actions\":[" + action + "," + action + "," + action + "," + action + "]");
        assertEquals(LargeInAppMessageView.rootTag, four.getTag());
        assertNotNull(four.findViewWithTag(LargeInAppMessageView.buttonTags[2]));
    }

    @Test
    public void inAppMessageThatCannotBeAttachedLetsTheNextOneThrough() {
        // This message has no dismissEvent field.
        String message = "{\"template\":\"creative.mobileInAppMessage.large\",\"creativeId\":\"c4\","
                + "\"content\":{\"title\":\"Hi\",\"graphic\":\"http://127.0.0.1:18089/t/creatives/64x48.png\"}}";
        // A plain Activity is set up first and left as is. Only the FragmentActivity set up after
        // it is then paused and stopped.
        Robolectric.buildActivity(Activity.class).setup();
        // Stopped after another activity started, it stays the current activity but its state is saved.
        ActivityController<FragmentActivity> stopped = Robolectric.buildActivity(FragmentActivity.class).setup();
        stopped.pause().stop();
        // The message is accepted, and its spot_viewable event is filed, even though no fragment
        // can be added to the stopped activity.
        assertTrue(collector.handleMobileMessage(Map.of("MobileMessage", message)));
        awaitEvent("spot_viewable");
        // Running the main looper's pending work makes sure any queued fragment transaction has
        // run before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, stopped.get().getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag"));

        // A freshly resumed FragmentActivity gets the same message. This shows that the failed
        // attempt left nothing blocking later messages.
        FragmentActivity next = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(collector.handleMobileMessage(Map.of("MobileMessage", message)));
        await(() -> next.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") != null);
    }

    @Test
    public void idleSessionEndsButNotForNoNewSessionEvents() {
        Robolectric.buildActivity(Activity.class).setup();
        String first = awaitEvent("focus").get("session").getAsString();
        // The collector adopts the session id the server returned, so the test waits for it before
        // changing the timeout.
        await(() -> first.equals(collector.getSession().getCurrentSessionId()));
        long timeout = SessionData.sessionTimeout;
        // A timeout of -1 makes the current session count as idle at once. The field is static, so
        // it is put back in the finally block to keep it from leaking into other tests.
        SessionData.sessionTimeout = -1;
        try {
            // NO_NEW_SESSION keeps the event in the idle session: same session id, and newSession
            // is false.
            collector.sendEvent(new SpotEvent("background_ping", null), MobileEvent.SessionIndicator.NO_NEW_SESSION);
            JsonObject ping = awaitEvent("background_ping");
            assertEquals(first, ping.get("session").getAsString());
            assertFalse(ping.getAsJsonObject("event").get("newSession").getAsBoolean());

            // addAppEvent passes no such indicator, so the idle session is ended: the event starts
            // a new session with a different id.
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
        // An answer of 503 makes the stub refuse the identity request, and the callback receives
        // false.
        tell("{\"answer\": 503}");
        AtomicReference<Boolean> first = new AtomicReference<>();
        // The callback runs later, off this thread. The AtomicReference stays null until then,
        // which is what the await polls for.
        collector.identity("email", "a@b.example", first::set);
        await(() -> first.get() != null);
        assertFalse(first.get());

        tell("{\"answer\": null}");
        AtomicReference<Boolean> second = new AtomicReference<>();
        // The same type and value are sent again rather than skipped, so the failed attempt was
        // not remembered as done. The stub files the value under tenant/deviceId.
        collector.identity("email", "a@b.example", second::set);
        await(() -> second.get() != null);
        assertTrue(second.get());
        assertEquals("a@b.example", stub().getAsJsonObject("devices").getAsJsonObject("evvitix/" + collector.getDeviceId()).get("value").getAsString());
    }

    @Test
    public void unusableInputIsRefused() {
        // A map without the MobileMessage key, and a MobileMessage that is not valid JSON, are
        // both refused with false.
        assertFalse(collector.handleMobileMessage(Map.of("notification", "x")));
        assertFalse(collector.handleMobileMessage(Map.of("MobileMessage", "{not json")));
        AtomicReference<Boolean> blank = new AtomicReference<>();
        // A blank value is refused before any request: the callback has already run with false, so
        // no await is needed.
        collector.identity("email", " ", blank::set);
        assertFalse(blank.get());

        // After shutdown, both showing a message and registering a push token are refused. The
        // registration callback also fires at once with false.
        collector.shutdown();
        assertFalse(collector.handleMobileMessage(Map.of("MobileMessage", small("x"))));
        AtomicReference<Boolean> registered = new AtomicReference<>();
        collector.registerMobileMessages("token", registered::set);
        assertFalse(registered.get());
    }
}
