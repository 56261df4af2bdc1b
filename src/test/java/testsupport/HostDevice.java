package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the device under Robolectric has as this machine has it: no Play Store (binding Play's
 * integrity service fails, as on a device without it), and a browser that takes web links (AppAuth
 * hands it the authorization request; the caller plays the browser).
 */
public final class HostDevice {
    public static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browser");

    private HostDevice() {}

    public static void install(Application app) {
        shadowOf(app).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER.getPackageName();
        browser.signatures = new Signature[] {new Signature("00")};
        pm.installPackage(browser);
        pm.addActivityIfNotPresent(BROWSER);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        pm.addIntentFilterForActivity(BROWSER, links);
    }
}
