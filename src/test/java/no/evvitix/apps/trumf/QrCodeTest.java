/*
 * Robolectric tests that start MainActivity the way a launcher or the QR shortcut does, then drive
 * it through the page bridge, the error dialog and the QR sheet. They check what is sent to the
 * page, the dynamic shortcut list, the window brightness, the tracked events and the hub
 * connections that the Stubs server lists. launch can first sign in with a PKCE authorization-code
 * exchange against Stubs.BASE and save the resulting AuthState before the activity starts. The
 * helpers read the sheet's view model and its hub client by reflection, and gather Compose
 * semantics nodes from every window root. setUp must run before each test, and tearDown resets the
 * server's QR flag and tears the activity down.
 */
package no.evvitix.apps.trumf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.TrackMe;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.qr.ConnectionState;
import app.qr.QrCodeViewModel;
import auth.AuthStateStore;
import eu.lepicekmichal.signalrkore.HubConnection;
import eu.lepicekmichal.signalrkore.HubConnectionState;
import state.DtkState;
import testsupport.FakeAndroidKeyStore;
import testsupport.HostWebView;
import testsupport.Stubs;
import util.Logger;

/** The QR code for the page and the launcher, the QR sheet, and the scan notice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class QrCodeTest {
    /**
     * Stays null if launch throws before building the activity, which is why tearDown checks it
     * before driving the lifecycle.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The keystore provider is installed before any activity exists, so that saving the
        // AuthState and starting the app can create AES keys under the AndroidKeyStore name on the
        // JVM.
        Stubs.start();
        FakeAndroidKeyStore.install();
        // SENT and LOADED are static and outlive each test, so they are emptied here; otherwise
        // lastQrCodeMessage could pick up a message from an earlier test.
        HostWebView.clear();
    }

    @After
    public void tearDown() {
        // The "down" flag is held by the server rather than by the app, so it is cleared here;
        // otherwise a test that failed after setting it would leave later tests without codes.
        Stubs.post("/_stub/qr", "{\"down\": false}");
        // Pausing also closes the sheet's hub connection, as the scan test checks, so the server's
        // connection count goes back down between tests.
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void getQrCodeSendsTheIssuedCodeAndKeepsTheShortcutInStep() throws Exception {
        launch(true, null);
        bridge("{\"action\":\"GetQrCode\"}");
        // issuedCodes is the server's JSON text, so this is a substring check that the code the
        // page received appears among the issued ones.
        assertTrue(issuedCodes().contains(lastQrCodeMessage().getJSONObject("data").getString("code")));
        // Fetching a code also publishes a dynamic launcher shortcut whose intent names the QR
        // fragment.
        assertEquals("QRCodeFragment", shortcut().getStringExtra("fragment"));

        // Once the server reports itself down, the next GetQrCode answers with null data and the
        // app removes its dynamic shortcuts.
        Stubs.post("/_stub/qr", "{\"down\": true}");
        bridge("{\"action\":\"GetQrCode\"}");
        assertTrue(lastQrCodeMessage().isNull("data"));
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(activity()).isEmpty());
    }

    @Test
    public void theSheetShowsTheCodeBrightensAndOpensOnceFromEachPlace() throws Exception {
        // System brightness is set low before launch; while the sheet is open, the window is
        // expected to carry its own override of 0.5, which is dropped again after pause.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 40);
        launch(true, null);
        bridge("{\"action\":\"OpenDTK\"}");
        // The second OpenDTK arrives while the sheet is showing, and the count below expects it to
        // add no second DTKDialogFragment.
        bridge("{\"action\":\"OpenDTK\"}");
        assertEquals(1, sheets());
        assertEquals(0.5f, activity().getWindow().getAttributes().screenBrightness, 0f);
        // described throws when no node carries that description, so this line alone asserts that
        // the QR image is on screen.
        described("QR-kode");
        // The bitmap held in the view model's state is decoded with ZXing, and its text must be
        // one of the codes the server issued.
        assertTrue(issuedCodes().contains(decode(state().getQrBitmap())));
        // This invokes the close button's OnClick semantics action, as a tap would; getOrNull
        // gives null when the node has no such action.
        SemanticsConfigurationKt.getOrNull(described("Lukk").getConfig(), SemanticsActions.INSTANCE.getOnClick())
                .getAction().invoke();
        // Dismissal runs through posted work, so the main looper is run before the sheets are
        // counted.
        settle();
        assertEquals(0, sheets());

        // The error dialog's QR button, then the launcher shortcut's intent while the sheet is open.
        QrErrorDialogFragment.Companion.newInstance(Logger.getCachedQrCode(), "Oisann", "Feil")
                .show(activity().getSupportFragmentManager(), "LoadingFailedDialogFragment");
        // The dialog's view exists only after the show transaction has run, so requireView would
        // fail without this settle.
        settle();
        Fragment dialog = activity().getSupportFragmentManager().findFragmentByTag("LoadingFailedDialogFragment");
        dialog.requireView().findViewById(R.id.qr_container).performClick();
        settle();
        assertEquals(1, sheets());
        // The shortcut intent arrives while the sheet from the dialog is still open, and it must
        // not open a second one.
        main.newIntent(shortcutIntent());
        settle();
        assertEquals(1, sheets());

        main.pause();
        settle();
        // Pausing the activity removes the brightness override. LinkedHashSet keeps first-seen
        // order, so the list below checks the order in which the three distinct events first
        // appeared.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity().getWindow().getAttributes().screenBrightness, 0f);
        // Distinct: an app screen another test left running may also track (it hears ShowQrCode).
        assertEquals(List.of("dtk/open/webapp", "dtk/close/null", "dtk/open/offline"),
                new ArrayList<>(new LinkedHashSet<>(tracked())));
    }

    @Test
    public void aScanShowsForEightSecondsAndPausingDisconnectsTheHub() throws Exception {
        // Connections left by earlier tests may still be listed on the server, so counts here are
        // taken relative to this baseline.
        int before = hubConnections();
        // Starting directly with the shortcut intent opens the sheet without any bridge call.
        launch(true, shortcutIntent());
        assertEquals(1, sheets());
        // The hub connects on other threads, so this polls rather than asserting at once.
        waitFor(() -> hubConnections() == before + 1);
        // The app's cached code is posted to the server, which reports the scan over the hub to
        // the connected sheet.
        String code = Logger.getCachedQrCode().getCode();
        Stubs.post("/_stub/hub/scanned", "{\"code\": \"" + code + "\"}");
        waitFor(() -> texts().contains("Skannet"));
        assertEquals(List.of("dtk/open/shortcut", "dtk/scan/null"), new ArrayList<>(new LinkedHashSet<>(tracked())));

        // The notice must survive 7000 ms of looper time and be gone after 8500 ms, which brackets
        // a lifetime of eight seconds.
        idle(7000);
        assertTrue(texts().contains("Skannet"));
        idle(1500);
        assertFalse(texts().contains("Skannet"));

        // Connecting again replaces the connection: the first one is closed.
        QrCodeViewModel model = tracker();
        // The current HubConnection is captured so that the next step can tell whether
        // connectToHub replaced it.
        HubConnection first = hub(model);
        model.connectToHub();
        waitFor(() -> hub(model) != first && hub(model).getConnectionState().getValue() == HubConnectionState.CONNECTED);
        // After reconnecting, the count returns to the baseline plus one, so the first connection
        // was closed rather than kept alongside the new one.
        waitFor(() -> hubConnections() == before + 1);
        main.pause();
        // Pausing the activity must leave no connection from this test on the server.
        waitFor(() -> hubConnections() == before);
    }

    @Test
    public void withoutASessionTheSheetShowsNoCodeAndConnectsNothing() throws Exception {
        // With no AuthState saved, the app starts with no session.
        launch(false, null);
        bridge("{\"action\":\"OpenDTK\"}");
        DtkState state = state();
        // With no session there is no code to draw, and the state does not stay in loading either.
        assertNull(state.getQrBitmap());
        assertFalse(state.isLoading());
        // Without an access token no negotiate is tried, so the state is not Error.
        assertEquals(ConnectionState.Disconnected, state.getConnectionState());
    }

    // --- the app, as a launcher starts it ---

    private void launch(boolean signedIn, Intent intent) throws Exception {
        // Signing in happens before the activity is built, so the saved AuthState is already in
        // place when the app starts.
        if (signedIn) signIn();
        if (intent == null) {
            // With no intent given, LaunchActivity is run as a launcher would start it, and the
            // intent it starts next is handed to MainActivity.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
            intent = shadowOf(launch).getNextStartedActivity();
        }
        // setup runs the activity through create, start and resume before the first settle.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
    }

    private MainActivity activity() {
        return main.get();
    }

    private void bridge(String json) throws Exception {
        // This plays the page: the JSON goes to the app through the bridge on the WebView that has
        // the id web_view.
        AppStart.callBridge((WebView) activity().findViewById(R.id.web_view), json);
        settle();
    }

    private static void settle() throws InterruptedException {
        AppStart.settle();
    }

    private static void idle(long millis) {
        // This advances the main looper's clock by the given time and runs the tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread in small steps of its clock until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 300 rounds, each giving 10 ms of looper time and 20 ms of real sleep,
        // so about 3 s of looper clock and at least 6 s of wall time before giving up. The sleep
        // lets network and hub threads make progress between rounds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with this message
        // rather than passing silently.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A session of the sign-in provider stand-in, kept as AppAuth's state the way sign-in leaves it. */
    private static void signIn() throws Exception {
        // A 50-character verifier lies within PKCE's allowed length of 43 to 128 characters.
        String verifier = "v".repeat(50);
        // S256 challenge: the unpadded base64url form of the SHA-256 digest of the verifier, which
        // the token exchange later checks against the verifier itself.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
        String redirect = "no.evvitix.apps.trumf://oauth/redirect";
        HttpURLConnection authorize = (HttpURLConnection) new URL(Stubs.BASE + "/connect/authorize?client_id=trumf-app"
                + "&response_type=code&state=s&code_challenge_method=S256&code_challenge=" + challenge
                + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).openConnection();
        // Redirects are not followed, so the Location header carrying the code can be read instead
        // of following a redirect to the app's custom scheme.
        authorize.setInstanceFollowRedirects(false);
        String code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code");
        HttpURLConnection token = (HttpURLConnection) new URL(Stubs.BASE + "/connect/token").openConnection();
        // setDoOutput makes HttpURLConnection send the form as a POST.
        token.setDoOutput(true);
        try (OutputStream out = token.getOutputStream()) {
            // The exchange must repeat the same client, redirect URI and verifier that the
            // authorize request used.
            out.write(("grant_type=authorization_code&client_id=trumf-app&code=" + code + "&code_verifier=" + verifier
                    + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(token.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse(Stubs.BASE + "/connect/authorize"), Uri.parse(Stubs.BASE + "/connect/token"));
        // The TokenRequest is rebuilt to match the exchange that was made, so AuthState.update
        // takes the response as the answer to this request.
        TokenRequest request = new TokenRequest.Builder(config, "trumf-app").setGrantType("authorization_code")
                .setAuthorizationCode(code).setRedirectUri(Uri.parse(redirect)).setCodeVerifier(verifier).build();
        AuthState state = new AuthState(config);
        // Passing a null exception makes update record the tokens as a successful response.
        state.update(new TokenResponse.Builder(request).fromResponseJson(answer).build(), null);
        // The state is saved through the same store the app reads at start, as sign-in itself
        // would leave it.
        AuthStateStore.Companion.getInstance().saveAuthState(state);
    }

    // --- what the app shows and sends ---

    /** The stand-in's record of the codes it issued, as its JSON text. */
    private static String issuedCodes() {
        // This is the raw text, so callers test codes with contains rather than parsing it.
        return Stubs.get("/_stub/qr");
    }

    private static int hubConnections() {
        try {
            // Checked exceptions are wrapped so that this method can be used inside a
            // BooleanSupplier lambda.
            return new JSONObject(Stubs.get("/_stub/hub")).getJSONArray("connections").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject lastQrCodeMessage() throws Exception {
        String last = null;
        // SENT is copied first, since the app may append to it during the loop. The last message
        // whose action is QrCode wins.
        for (String message : new ArrayList<>(HostWebView.SENT)) {
            if (new JSONObject(message).optString("action").equals("QrCode")) last = message;
        }
        return new JSONObject(last);
    }

    /** The intent of the launcher shortcut that publishQrCodeShortcut publishes. */
    private static Intent shortcutIntent() {
        // These must be the same action and extra as the published shortcut's intent, so the app
        // treats this intent as coming from the launcher shortcut.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("fragment", "QRCodeFragment");
    }

    private Intent shortcut() {
        // This takes the first dynamic shortcut and throws when the list is empty.
        return ShortcutManagerCompat.getDynamicShortcuts(activity()).get(0).getIntent();
    }

    private int sheets() {
        int count = 0;
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            // Fragments are counted by type rather than by tag, so a second sheet is counted
            // whatever tag it was shown under.
            if (fragment instanceof DTKDialogFragment) count++;
        }
        return count;
    }

    private DTKDialogFragment sheet() {
        // The lookup goes by tag, so it gives null when no sheet is showing under that tag.
        return (DTKDialogFragment) activity().getSupportFragmentManager().findFragmentByTag("DTKDialogFragment");
    }

    private QrCodeViewModel tracker() throws Exception {
        // qrCodeViewModel is private to the fragment, so it is read by reflection.
        Field field = DTKDialogFragment.class.getDeclaredField("qrCodeViewModel");
        field.setAccessible(true);
        return (QrCodeViewModel) field.get(sheet());
    }

    private DtkState state() throws Exception {
        // This returns the state value at the moment of the call, not a stream of later changes.
        return tracker().getUiState().getValue();
    }

    private static HubConnection hub(QrCodeViewModel model) {
        try {
            // hubClient is read on each call, which lets the scan test see when connectToHub has
            // replaced the connection.
            Field field = QrCodeViewModel.class.getDeclaredField("hubClient");
            field.setAccessible(true);
            return (HubConnection) field.get(model);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (TrackMe event : TrumfApplication.Companion.getInstance().getTracker().getTracked()) {
            // Each event becomes category/action/name; a missing name concatenates as "null", as
            // in "dtk/close/null".
            events.add(event.get("e_c") + "/" + event.get("e_a") + "/" + event.get("e_n"));
        }
        return events;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills the array row by row with the bitmap's width as stride, which is the
        // layout RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer reduces the image to black and white before reading, and decode throws
        // when no QR code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (SemanticsNode node : nodes()) {
            // The Text property is a list of strings, so every part is added separately.
            List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
            if (text != null) for (AnnotatedString part : text) texts.add(part.getText());
        }
        return texts;
    }

    /** The Compose node described so, as a user finds it on screen. */
    private static SemanticsNode described(String description) {
        for (SemanticsNode node : nodes()) {
            List<String> found = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getContentDescription());
            // The first match in walk order is returned, so duplicated descriptions resolve to the
            // outermost node.
            if (found != null && found.contains(description)) return node;
        }
        throw new AssertionError("nothing on screen described as " + description);
    }

    /** The (merged) Compose nodes of every window the app shows. */
    private static List<SemanticsNode> nodes() {
        List<SemanticsNode> found = new ArrayList<>();
        try {
            // WindowManagerGlobal is reached by reflection; its mViews list holds the root view of
            // every window, so dialogs and sheets are searched as well as the activity.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // The list is copied before iterating, in case windows are added or removed during the
            // walk.
            for (Object root : new ArrayList<>((List<?>) views.get(instance))) collect((View) root, found);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void collect(View view, List<SemanticsNode> found) {
        // Every Compose root found anywhere in the view tree is walked, and descent continues into
        // child views either way.
        if (view instanceof ViewRootForTest) walk(((ViewRootForTest) view).getSemanticsOwner().getRootSemanticsNode(), found);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static void walk(SemanticsNode node, List<SemanticsNode> found) {
        // Nodes are added in pre-order, so a parent always comes before its children.
        found.add(node);
        for (SemanticsNode child : node.getChildren()) walk(child, found);
    }
}
