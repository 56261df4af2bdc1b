/*
 * Runs either as a JUnit test or, through main, as a standalone program that exits with 0 only
 * when the test passed. run prepares the Stubs, FakeAndroidKeyStore, HostDevice and HostWebView's
 * listener, and launches the app through start. It then alternates callBridge, settle and report
 * for each input line. report compares the current screen state with the last state printed, which
 * it keeps in shown, so only changes are printed; logged counts the bridge log lines already
 * printed. The static helpers launch, start, callBridge and settle are public.
 */
package no.evvitix.apps.trumf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import testsupport.FakeAndroidKeyStore;
import testsupport.HostDevice;
import testsupport.HostWebView;
import testsupport.Stubs;

/**
 * The app's start (README): brings up the stand-in servers, launches the app under Robolectric as
 * a launcher does, then plays the web page: each JSON line on standard input goes to the bridge as
 * window.Android.performNativeAction would send it (on a bridge thread of its own). Printed: what
 * the app sends to the page ("page <- "), the URLs it loads, and what it shows ("shows: ") or
 * opens ("opens: ") after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class AppStart {
    /**
     * Holds the last printed value for each label. It starts empty, so the first report prints
     * every entry.
     */
    private final Map<String, String> shown = new LinkedHashMap<>();
    /**
     * The number of WebAppBridge log entries already printed.
     */
    private int logged;

    public static void main(String[] args) {
        // Failures print their full trace to standard error. The exit code is 1 if any test
        // failed.
        org.junit.runner.Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Stubs.start();
        FakeAndroidKeyStore.install();
        HostDevice.install(RuntimeEnvironment.getApplication());
        HostWebView.listener = System.out::println;
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.web_view);
        settle();
        report(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input and skips blank lines. The loop stops early once the activity
        // is finishing.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("page -> " + line);
            callBridge(webView, line);
            settle();
            report(activity);
            if (activity.isFinishing()) break;
        }
    }

    /** Starts LaunchActivity from the launcher and the MainActivity it hands on to. */
    public static MainActivity launch() {
        return launch(launcherIntent());
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
    }

    public static MainActivity launch(Intent launchIntent) {
        return start(launchIntent).get();
    }

    public static ActivityController<MainActivity> start(Intent launchIntent) {
        // LaunchActivity's startActivity call is recorded by Robolectric instead of being run.
        // That recorded intent is then used to build MainActivity.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launchIntent).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** As the page's script would: on the WebView's bridge thread, not the UI thread. */
    public static void callBridge(WebView webView, String json) throws Exception {
        // This is the object the app registered under the script name "Android".
        WebAppBridge bridge = (WebAppBridge) shadowOf(webView).getJavascriptInterface("Android");
        // A one-element array lets the thread hand back its exception. It is read only after join,
        // so the write is visible.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                bridge.performNativeAction(json);
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        // The exception is rethrown on the calling thread so that the test fails.
        if (failure[0] != null) throw failure[0];
    }

    /** Lets the main thread run its posted work, animations and the answers of the servers. */
    public static void settle() throws InterruptedException {
        // Each of the 25 rounds advances the main looper by 50 ms of clock time, 1.25 s in all,
        // and sleeps 10 ms of real time so that server answers on other threads can arrive.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private void report(MainActivity activity) {
        Map<String, String> now = new LinkedHashMap<>();
        now.put("loading view", visibility(activity.findViewById(R.id.loading_view)));
        now.put("no-connection label", visibility(activity.findViewById(R.id.no_connection_label)));
        now.put("web app", visibility(activity.findViewById(R.id.app_view)));
        now.put("window brightness", String.valueOf(activity.getWindow().getAttributes().screenBrightness));
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("LoadingFailedDialogFragment");
        // A view is read only from a dialog fragment that is still added.
        View dialogView = dialog != null && dialog.isAdded() ? dialog.getView() : null;
        now.put("error dialog", dialogView == null ? "none" : text(dialogView, R.id.title) + " / " + text(dialogView, R.id.message));
        now.put("QR sheet", activity.getSupportFragmentManager().findFragmentByTag("DTKDialogFragment") != null ? "open" : "closed");
        // The latest toast stays the same until another is shown, so it prints only when its text
        // changes.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        now.put("toast", toast == null ? "none" : toast.toString());
        now.put("app", activity.isFinishing() ? "finished" : "running");
        for (Map.Entry<String, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(shown.get(entry.getKey()))) {
                System.out.println("shows: " + entry.getKey() + ": " + entry.getValue());
            }
        }
        // The new values are stored only after the comparison, so the next report compares against
        // this one.
        shown.putAll(now);
        // Drains every activity started since the last report. Explicit intents print their short
        // class name, and the others print their data.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("opens: " + intent.getAction() + " " + (intent.getComponent() != null
                    ? intent.getComponent().getShortClassName() : intent.getDataString()));
        }
        // Only the entries after the first logged ones are printed, and the count is then moved to
        // the current size.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebAppBridge").subList(logged, ShadowLog.getLogsForTag("WebAppBridge").size())) {
            System.out.println("log: " + item.msg);
        }
        logged = ShadowLog.getLogsForTag("WebAppBridge").size();
    }

    private static String visibility(View view) {
        // Any state other than VISIBLE, INVISIBLE included, is reported as "gone".
        return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A view missing from the layout reads as an empty string.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
