/*
 * Robolectric tests that start MainActivity from a launcher or deep-link intent and then act as
 * the web page, feeding JSON messages to the bridge and checking what comes back. Each test calls
 * launch, which starts the activity through AppStart, keeps its web view and settles, so the
 * start-up load and messages are recorded before any assertion. page() sends one message and
 * settles in the same way. Messages the activity sends to the page collect in HostWebView.SENT and
 * loaded URLs in HostWebView.LOADED; setUp empties both and drops the SecurePrefs singleton's
 * preferences, so each test sees only what it caused.
 */
package no.evvitix.apps.trumf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

import constants.IntentAction;
import constants.SavedDataKey;
import testsupport.FakeAndroidKeyStore;
import testsupport.HostDevice;
import testsupport.HostWebView;
import testsupport.Stubs;
import util.Logger;

/** The start, the page load, the web app's data and the links, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class MainActivityTest {
    /**
     * The address the first load is expected to hit; LOADED entries are compared against it.
     */
    private static final String APP_URL = "http://127.0.0.1:18089/app/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @BeforeClass
    public static void servers() {
        // Runs once for the class, before any setUp, so every test's launch finds the stubs
        // already running.
        Stubs.start();
    }

    @Before
    public void setUp() {
        // Installed anew before each test and ahead of launch, so the activity the test starts
        // uses this test's application.
        FakeAndroidKeyStore.install();
        HostDevice.install(RuntimeEnvironment.getApplication());
        // Emptying the recorded lists makes indexes such as SENT.get(0) refer to this test's first
        // message.
        HostWebView.clear();
        // The singleton outlives the test's application; each test starts as a new process would.
        SecurePrefs.getInstance().plainPrefs = null;
        SecurePrefs.getInstance().encryptedPrefs = null;
    }

    private void launch(Intent launchIntent) throws Exception {
        // A null intent stands for a plain launcher start; tests pass their own intent to carry
        // extras or a deep link.
        controller = AppStart.start(launchIntent == null ? AppStart.launcherIntent() : launchIntent);
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // Settling after start lets the first load and the START event land before the test
        // inspects them.
        AppStart.settle();
    }

    @After
    public void tearDown() {
        // A test that destroys its own activity sets controller to null, so it is not torn down a
        // second time here.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void page(String json) throws Exception {
        // The JSON enters the way the web app's own call would, and the settle lets reactions
        // posted by the bridge run.
        AppStart.callBridge(webView, json);
        AppStart.settle();
    }

    private List<JSONObject> sent(String action) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // The loop reads a copy of SENT, so messages added during it cannot disturb it; matches
        // keep send order, so get(0) is the first of that action.
        for (String message : new ArrayList<>(HostWebView.SENT)) {
            JSONObject json = new JSONObject(message);
            if (json.getString("action").equals(action)) found.add(json);
        }
        return found;
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent nextStarted() {
        // Each call consumes one started intent and gives null when none is left, which the link
        // test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startHandsTheLaunchOnAndLoadsTheWebApp() throws Exception {
        // The launcher intent carries navigateTo and the ShowQrOnStart flag; both must reach
        // MainActivity's intent and Logger.
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .putExtra("navigateTo", "receipts").putExtra(SavedDataKey.ShowQrOnStart.getKey(), true);
        launch(launcher);

        assertTrue(activity.getIntent().getBooleanExtra(SavedDataKey.ShowQrOnStart.getKey(), false));
        assertEquals("receipts", Logger.getNavigateTarget());
        assertTrue(visible(R.id.loading_view));
        assertEquals(List.of(APP_URL), HostWebView.LOADED);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppBridge);
        // The START lifecycle event is expected as the very first message, compared as an exact
        // JSON string.
        assertEquals("{\"action\":\"LifecycleEvent\",\"data\":\"START\"}", HostWebView.SENT.get(0));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("009"));
        // A receiver is registered: the error dialog's reload broadcast reloads an unfinished load.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(IntentAction.ReloadWebview.toIntent());
        AppStart.settle();
        // Index 1 because START sits at index 0; the reload sends RELOAD and loads the same URL a
        // second time.
        assertEquals("RELOAD", sent("LifecycleEvent").get(1).getString("data"));
        assertEquals(List.of(APP_URL, APP_URL), HostWebView.LOADED);
        // Destroyed, the activity hears the broadcasts no more.
        controller.pause().stop().destroy();
        controller = null;
        // After destroy the broadcast goes out again, but LOADED stays at two entries, showing the
        // receiver was unregistered.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(IntentAction.ReloadWebview.toIntent());
        AppStart.settle();
        assertEquals(2, HostWebView.LOADED.size());
    }

    @Test
    public void deepLinkReachesMainActivity() throws Exception {
        // The deep link goes through LaunchActivity; its query parameters reappear as fields of
        // the payment response's data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meny://vipps?paymentMethod=vipps&mwOrderId=42&status=OK"))
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        launch(link);

        JSONObject data = sent("VippsPaymentResponse").get(0).getJSONObject("data");
        assertEquals("42", data.getString("mwOrderId"));
        assertEquals("OK", data.getString("status"));
    }

    @Test
    public void loadingCompleteShowsTheWebAppOnce() throws Exception {
        launch(null);
        page("{\"action\":\"LoadingComplete\"}");

        assertFalse(visible(R.id.loading_view));
        assertTrue(visible(R.id.app_view));
        assertTrue(sent("CanAccessQrCode").get(0).getJSONObject("data").getBoolean("canAccessQrCode"));
        assertTrue(sent("StartFlag").get(0).getBoolean("data"));
        // Counted after the first LoadingComplete; a second one must send nothing, so the reveal
        // and its messages happen once.
        int count = HostWebView.SENT.size();
        page("{\"action\":\"LoadingComplete\"}");
        assertEquals(count, HostWebView.SENT.size());
        // Back is the web app's, leaving the app is the page's ReachedNavigationEnd.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppStart.settle();
        assertEquals(1, sent("BackPressed").size());
        assertFalse(activity.isFinishing());
        page("{\"action\":\"ReachedNavigationEnd\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleAndNetworkReachThePage() throws Exception {
        launch(null);
        page("{\"action\":\"LoadingComplete\"}");
        controller.pause().stop();
        AppStart.settle();
        controller.start().resume();
        AppStart.settle();
        List<JSONObject> events = sent("LifecycleEvent");
        // Read from the end because START came earlier: pause and stop send BACKGROUND, start and
        // resume then send FOREGROUND.
        assertEquals("BACKGROUND", events.get(events.size() - 2).getString("data"));
        assertEquals("FOREGROUND", events.get(events.size() - 1).getString("data"));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Takes the first network callback the activity registered and drives it by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onLost(ShadowNetwork.newInstance(1));
        AppStart.settle();
        assertTrue(visible(R.id.no_connection_label));
        callback.onAvailable(ShadowNetwork.newInstance(1));
        AppStart.settle();
        assertFalse(visible(R.id.no_connection_label));
        // A loaded web app keeps its page when the network comes back.
        assertEquals(1, HostWebView.LOADED.size());
        // Switching networks: the new one is there before the old one is lost.
        callback.onAvailable(ShadowNetwork.newInstance(2));
        callback.onLost(ShadowNetwork.newInstance(1));
        AppStart.settle();
        assertFalse(visible(R.id.no_connection_label));
    }

    @Test
    public void loadErrorShowsTheDialogWhoseReloadButtonReloads() throws Exception {
        launch(null);
        // Points the app URL at a port the load is expected to fail on, so the reload that follows
        // raises the error dialog.
        page("{\"action\":\"OverrideAppUrl\",\"data\":{\"appurl\":\"http://127.0.0.1:1/app/\"}}");
        page("{\"action\":\"ReloadApp\"}");

        assertEquals("RELOAD", sent("LifecycleEvent").get(1).getString("data"));
        // The second load is the overridden URL, so ReloadApp uses the override and not the
        // original address.
        assertEquals("http://127.0.0.1:1/app/", HostWebView.LOADED.get(1));
        List<Fragment> dialogs = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof QrErrorDialogFragment) dialogs.add(f);
        }
        // Exactly one error dialog is expected among the fragments after the failed load.
        assertEquals(1, dialogs.size());
        Fragment dialog = dialogs.get(0);
        assertEquals("Oisann…", ((TextView) dialog.requireView().findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) dialog.requireView().findViewById(R.id.message)).getText().toString().startsWith("Vi beklager"));

        // The button's reload adds a third lifecycle event and a third load, matching START,
        // RELOAD and this one.
        dialog.requireView().findViewById(R.id.reload_button).performClick();
        AppStart.settle();
        assertEquals(3, sent("LifecycleEvent").size());
        assertEquals(3, HostWebView.LOADED.size());
    }

    @Test
    public void unknownOrBrokenMessagesDoNothing() throws Exception {
        launch(null);
        // A ReloadApp first, so the baseline counts include a reload; a message with no action and
        // one with an unknown action must change neither count.
        page("{\"action\":\"ReloadApp\"}");
        int sent = HostWebView.SENT.size();
        int loaded = HostWebView.LOADED.size();

        page("{\"data\":1}");
        page("{\"action\":\"NoSuchAction\",\"data\":1}");
        assertEquals(sent, HostWebView.SENT.size());
        assertEquals(loaded, HostWebView.LOADED.size());
    }

    @Test
    public void webAppDataIsKeptAndOverridesApply() throws Exception {
        launch(null);
        page("{\"action\":\"GetSavedData\"}");
        page("{\"action\":\"SetSavedData\",\"data\":{\"store\":7}}");
        page("{\"action\":\"GetSavedData\"}");
        // Before any SetSavedData the reply is an empty object; the second reply holds the stored
        // field.
        assertEquals("{}", sent("SavedData").get(0).getJSONObject("data").toString());
        assertEquals(7, sent("SavedData").get(1).getJSONObject("data").getInt("store"));

        page("{\"action\":\"SetBrightness\",\"data\":75}");
        // 75 becomes a window brightness of 0.75; 101 leaves it at 0.75, so values above 100 are
        // not applied.
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        page("{\"action\":\"SetBrightness\",\"data\":101}");
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        page("{\"action\":\"OverrideClientId\",\"data\":{\"clientId\":\"test-client\"}}");
        assertEquals("test-client", Logger.getClientId());
        page("{\"action\":\"OverrideAppUrl\",\"data\":{\"appurl\":\"http://127.0.0.1:18089/app/test\"}}");
        page("{\"action\":\"ReadyForAppEnvConfig\"}");
        JSONObject config = sent("AppEnvConfig").get(0).getJSONObject("data");
        // The config sent after the override carries the overridden app URL, and its test-id flag
        // is true.
        assertEquals("http://127.0.0.1:18089/app/test", config.getJSONObject("urls").getString("appUrl"));
        assertTrue(config.getBoolean("isTestTrumfId"));
        page("{\"action\":\"ReloadApp\"}");
        // The last load is the overridden URL, so a later ReloadApp follows the override.
        assertEquals("http://127.0.0.1:18089/app/test", HostWebView.LOADED.get(HostWebView.LOADED.size() - 1));
    }

    @Test
    public void linksOpenWhereTheyBelong() throws Exception {
        launch(null);
        page("{\"action\":\"OpenExternalLink\",\"data\":{\"url\":\"https://example.com/terms\"}}");
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.com/terms", external.getDataString());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A tel link is consumed and dialled; a URL under the app's own address stays in the web
        // view and starts nothing; any other https link is consumed and opened outside with its
        // data unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:22334455"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:18089/app/page"));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", nextStarted().getDataString());

        page("{\"action\":\"OpenSettings\",\"data\":1}");
        // OpenSettings with data 1 opens the system security settings.
        assertEquals("android.settings.SECURITY_SETTINGS", nextStarted().getAction());
        page("{\"action\":\"OpenRegisterBiometricsURLInBrowser\"}");
        Uri biometrics = nextStarted().getData();
        // The browser link for biometric registration must have this path and carry the app's
        // client id.
        assertEquals("/trumfid/biometri/registration/external", biometrics.getPath());
        assertEquals("trumf-app", biometrics.getQueryParameter("clientId"));

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] granted = new boolean[2];
        // The app's own origin is granted the video capture request, another origin is denied;
        // each request writes its own slot.
        chrome.onPermissionRequest(request("http://127.0.0.1:18089", granted, 0));
        chrome.onPermissionRequest(request("https://elsewhere.example", granted, 1));
        assertTrue(granted[0]);
        assertFalse(granted[1]);

        // With location already granted to the app, the web view's geolocation prompt for the
        // app's origin is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18089", callback);
        assertTrue(allowed[0]);

        // On a device with no app for the link, a tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent nothing resolves makes Robolectric throw, so
        // returning true here shows such links are still consumed without crashing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:22334455"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:kundeservice@example.com"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:22334455"));
        // Switched back off so the setting does not carry over to later tests.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /**
     * A request for video capture whose grant and deny write true or false into granted at the
     * given index.
     */
    private static PermissionRequest request(String origin, boolean[] granted, int index) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[index] = true; }
            @Override public void deny() { granted[index] = false; }
        };
    }
}
