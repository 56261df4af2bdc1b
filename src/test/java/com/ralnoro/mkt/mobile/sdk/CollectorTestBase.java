package com.ralnoro.mkt.mobile.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import testsupport.Stubs;

/** Runs the SDK in a plain SasApplication (started from the shipped SASCollector.properties) against stubs/tagserver.py. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CollectorTestBase.App.class)
public abstract class CollectorTestBase {
    public static class App extends SasApplication {}

    protected App app;
    protected SasCollectorBase collector;

    @Before
    public void startCollector() {
        Stubs.start();
        Stubs.post("/_stub/tagserver", "{\"reset\": true}");
        app = ApplicationProvider.getApplicationContext();
        collector = SasCollectorBase.getCollector();
    }

    @After
    public void stopCollector() {
        // The collector is a process-wide singleton: shut it down so the next test's App starts it afresh.
        collector.shutdown();
        Stubs.post("/_stub/tagserver", "{\"answer\": null}");
    }

    protected static JsonObject stub() {
        return JsonParser.parseString(Stubs.get("/_stub/tagserver")).getAsJsonObject();
    }

    protected static void tell(String json) {
        Stubs.post("/_stub/tagserver", json);
    }

    /** The events the tag server filed under this type, each {tenant, session, cookie, date, event}. */
    protected static JsonArray events(String type) {
        JsonArray found = new JsonArray();
        for (JsonElement e : stub().getAsJsonArray("events")) {
            if (type.equals(e.getAsJsonObject().getAsJsonObject("event").get("eventType").getAsString())) found.add(e);
        }
        return found;
    }

    protected static JsonObject awaitEvent(String type) {
        await(() -> events(type).size() > 0);
        return events(type).get(0).getAsJsonObject();
    }

    /** Polls (running the main looper) until the condition holds, failing after 10 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
