/*
 * Robolectric tests that start MainActivity as a launcher tap would, by building it from the
 * intent LaunchActivity starts, then follow flows that leave the web view: the webshop payment
 * activity, a payment reply arriving as a deep link, the barcode scanner fragment, saving a
 * receipt to the media store and the page's file chooser. page() plays the web app through the
 * bridge, and sent() reads the data of the last message of an action from HostWebView.SENT. start
 * clears SENT after the launch settles, so only messages caused by the test are seen. Several
 * checks reach private fields by reflection through field().
 */
package no.evvitix.apps.trumf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import no.evvitix.apps.trumf.objects.WebshopPaymentResponse;
import testsupport.FakeAndroidKeyStore;
import testsupport.HostWebView;
import testsupport.Stubs;

/** Webshop payment, Vipps, barcode scan, receipt save and the page's file chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class PaymentScanReceiptTest {
    /**
     * A payment page for order 4711; the return URL in the response test uses the same order id.
     */
    private static final String PAY_URL = Stubs.BASE + "/webshop/payment?orderId=4711";
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;

    @Before
    public void start() throws Exception {
        Stubs.start();
        FakeAndroidKeyStore.install();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // MainActivity is built from the intent LaunchActivity started, so it gets the same extras
        // as on a real start.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
        main = controller.get();
        web = main.findViewById(R.id.web_view);
        AppStart.settle();
        // Cleared after the settle, so SENT holds nothing from start-up.
        HostWebView.clear();
    }

    private void page(String json) throws Exception {
        AppStart.callBridge(web, json);
        AppStart.settle();
    }

    /** The data of the last message of that action the page got, or null. */
    private static Object sent(String action) throws Exception {
        Object data = null;
        for (String message : HostWebView.SENT) {
            JSONObject json = new JSONObject(message);
            // Each match overwrites data, so the last matching message wins; opt gives null for a
            // message without data.
            if (action.equals(json.getString("action"))) data = json.opt("data");
        }
        return data;
    }

    private WebshopPaymentActivity openPayment() throws Exception {
        // The payment URL goes in as the message's data string and must start
        // WebshopPaymentActivity, which the test then builds itself from that intent.
        page("{\"action\":\"WebshopPaymentInitiate\",\"data\":\"" + PAY_URL + "\"}");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebshopPaymentActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WebshopPaymentActivity.class, started).setup().get();
    }

    @Test
    public void webshopPaymentResponseReachesThePage() throws Exception {
        WebshopPaymentActivity payment = openPayment();
        WebView view = payment.findViewById(R.id.activity_login_web_view);
        assertEquals(PAY_URL, shadowOf(view).getLastLoadedUrl());
        AppStart.settle();
        assertFalse(payment.isFinishing());   // the payment page itself is no response

        // The return URL carries order id, message, type, action and URL-encoded JSON details;
        // type comes back as paymentType, and details arrive as a JSON object.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://shop.example/return?mwOrderId=4711"
                + "&message=ID_OUT_PROCEED_PAYMENT&type=card&action=purchase&details=%7B%22aeraResponseCode%22%3A%2200%22%7D");
        AppStart.settle();
        assertTrue(payment.isFinishing());
        JSONObject data = (JSONObject) sent("WebshopPaymentResponse");
        assertEquals("4711", data.getString("mwOrderId"));
        assertEquals("ID_OUT_PROCEED_PAYMENT", data.getString("message"));
        assertEquals("card", data.getString("paymentType"));
        assertEquals("purchase", data.getString("action"));
        assertEquals("00", data.getJSONObject("details").getString("aeraResponseCode"));
    }

    @Test
    public void webshopPaymentBackCancels() throws Exception {
        WebshopPaymentActivity payment = openPayment();
        payment.getOnBackPressedDispatcher().onBackPressed();
        AppStart.settle();
        assertTrue(payment.isFinishing());
        // Back finishes the payment screen, sends WebshopPaymentCancel and no payment response.
        assertTrue(HostWebView.SENT.stream().anyMatch(m -> m.contains("\"WebshopPaymentCancel\"")));
        assertNull(sent("WebshopPaymentResponse"));
    }

    @Test
    public void paymentUrlsThatAreNoResponse() {
        String base = "https://shop.example/return?";
        WebshopPaymentResponse.Companion parse = WebshopPaymentResponse.Companion;
        // Each null case lacks one part: the query, the mwOrderId, the expected message, or the
        // type.
        assertNull(parse.fromUrl("https://shop.example/return"));
        assertNull(parse.fromUrl(base + "message=ID_OUT_CANCEL_PAYMENT&type=card&action=a"));
        assertNull(parse.fromUrl(base + "mwOrderId=1&message=CANCEL&type=card&action=a"));
        assertNull(parse.fromUrl(base + "mwOrderId=1&message=ID_OUT_CANCEL_PAYMENT&action=a"));
        // broken details leave the response standing without them
        WebshopPaymentResponse response = parse.fromUrl(base + "mwOrderId=1&message=ID_OUT_ERROR_PAYMENT"
                + "&paymentType=vipps&action=a&details=%7Bbroken");
        assertNotNull(response);
        assertTrue(response.toString().contains("details=null"));
    }

    @Test
    public void vippsOpensItsUrlAndTheDeepLinkAnswersThePage() throws Exception {
        page("{\"action\":\"VippsPaymentInitiate\",\"data\":\"vipps://pay?token=abc\"}");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("vipps://pay?token=abc", opened.getDataString());

        Uri back = Uri.parse("meny://vipps?paymentMethod=vipps&mwOrderId=88&status=OK");
        // The reply URI must resolve to LaunchActivity, so the browser's link reaches the app.
        assertEquals(LaunchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, back), 0).activityInfo.name);
        // A reply without mwOrderId sends no response to the page.
        deepLink(Uri.parse("meny://vipps?paymentMethod=vipps&status=OK"));
        assertNull(sent("VippsPaymentResponse"));
        deepLink(back);
        JSONObject data = (JSONObject) sent("VippsPaymentResponse");
        assertEquals("vipps", data.getString("paymentMethod"));
        assertEquals("88", data.getString("mwOrderId"));
        assertEquals("OK", data.getString("status"));
    }

    /** The browser opens the link: LaunchActivity hands it to the running MainActivity. */
    private void deepLink(Uri link) throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The intent goes to the running MainActivity as a new intent instead of starting another
        // one.
        controller.newIntent(shadowOf(launch).getNextStartedActivity());
        AppStart.settle();
    }

    @Test
    public void scannedBarcodeReachesThePage() throws Exception {
        // Camera permission and one back-facing camera at index 0 let the scanner open a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        page("{\"action\":\"ScanBarcode\"}");
        Fragment scanner = main.getSupportFragmentManager().findFragmentById(R.id.nav_home_fragment);
        assertTrue(scanner.isResumed());
        SurfaceView surface = scanner.requireView().findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder has no real surface, so the test calls surfaceCreated on each registered
        // callback as the system would.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A dialog over the scanner pauses it while its surface stays: the running camera stays.
        Object source = field(scanner, "cameraSource");
        // After pause and resume the same camera source must remain and the surface must still
        // have only one callback.
        controller.pause().resume();
        assertSame(source, field(scanner, "cameraSource"));
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
        showToCamera(scanner, "7038010055720");
        // Decoding may finish off the main thread, so the reply is polled for up to 20 settles.
        for (int i = 0; i < 20 && sent("ScanBarcodeResponse") == null; i++) AppStart.settle();
        assertEquals("7038010055720", sent("ScanBarcodeResponse"));

        page("{\"action\":\"ScanBarcodeDone\"}");
        // ScanBarcodeDone removes the scanner from the container.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.nav_home_fragment));
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);   // as the removed view's surface goes away
        }
    }

    /** An EAN-13 code in front of the camera: one NV21 preview frame in a buffer the camera was given. */
    private static void showToCamera(Fragment scanner, String code) throws Exception {
        Object source = field(scanner, "cameraSource");
        Camera camera = null;
        // The camera is found by its type, so the field's name need not be known; the last Camera
        // field wins.
        for (Field f : source.getClass().getDeclaredFields()) {
            if (f.getType() == Camera.class) camera = (Camera) field(source, f.getName());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The bars are asked for three quarters of the preview width and half its height.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 2);
        // Uses the first buffer the source gave the camera, so the frame has the size the source
        // expects.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // All 255 makes the luminance plane white; NV21 stores that plane first, width times
        // height bytes, so the index below sets one pixel and 0 draws black.
        Arrays.fill(frame, (byte) 255);
        // Centres the bars: with a 640-wide preview and 480-wide bars, left is (640 - 480) / 2 =
        // 80.
        int left = (size.width - bars.getWidth()) / 2, top = (size.height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void receiptIsSavedOrFailureShown() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // the first insert into the host's media store gets id 1
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        // A base64 PNG data URL must be saved, announced by a toast, and leave bytes in the
        // stream.
        page("{\"action\":\"DownloadReceipt\",\"data\":{\"url\":\"data:image/png;base64," + png + "\"}}");
        assertEquals("Kvittering lagret", ShadowToast.getTextOfLatestToast());
        assertTrue(stored.size() > 0);

        // Data that is not valid base64 shows the failure toast instead.
        page("{\"action\":\"DownloadReceipt\",\"data\":{\"url\":\"data:image/png;base64,@@not-base64@@\"}}");
        assertEquals("Nedlasting feilet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputGetsThePickedUriOrNull() {
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        // The chooser returns true and starts a GET_CONTENT pick for a result; an OK result with
        // data hands back a one-item array.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled pick overwrites the earlier answer with null.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }
}
