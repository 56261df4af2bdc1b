/*
 * Checks the two event loggers. FirebaseEventLogger forwards an event to the analytics connector
 * under the origin "clx", while SkippingEventLogger sends nothing and only writes a log line. A
 * dynamic proxy stands in for the connector and records each method name followed by its
 * arguments.
 */
package app.logging;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventLoggersTest {
    @Test
    public void firebaseLoggerSendsThroughTheConnectorAndSkippingLoggerOnlyNotes() {
        List<Object> calls = new ArrayList<>();
        AnalyticsConnector connector = (AnalyticsConnector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AnalyticsConnector.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    calls.addAll(Arrays.asList(args));
                    return null;
                });
        Bundle data = new Bundle();
        data.putString("reason", "crash");

        new FirebaseEventLogger(connector).logEvent("_ae", data);
        new SkippingEventLogger().logEvent("_ae", data);

        // Exactly one call is expected: the skipping logger added none, and Bundle has no equals
        // of its own, so the very same Bundle was passed on.
        assertEquals(Arrays.asList("logEvent", "clx", "_ae", data), calls);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Skipping logging Crashlytics event")));
    }
}
