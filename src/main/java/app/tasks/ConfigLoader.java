/*
 * Fetches the configuration map for the given tenant and stores one flag from it. Without a tenant
 * id, nothing is fetched.
 */
package app.tasks;

import android.content.Context;

import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;

import java.util.Map;

import app.collector.SasLog;
import app.identity.IdentityServiceLocator;

/**
 * Reads the tenant's settings from the tag server and keeps the location monitoring switch in the
 * collector's preferences, where SasCollectorBase.isLocationMonitoringDisabled reads it.
 */
public class ConfigLoader extends BackgroundTask {

    private final String tag = ConfigLoader.class.getSimpleName();

    private String tenantId;

    public ConfigLoader(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void run() {
        if (tenantId == null) {
            SasLog.logWarning(tag, "No tenant ID, tenant settings not loaded.");
            return;
        }
        // Throwable is caught so that any failure, errors included, only ends this task and is
        // logged.
        try {
            Map config = IdentityServiceLocator.getClient().getConfiguration(tenantId);
            Object disabled = config == null ? null : config.get("location.monitoring.disabled");
            // Only a real Boolean is stored. A null map, a missing key, or a value of another type
            // such as the string "true" leaves the earlier preference unchanged.
            if (disabled instanceof Boolean) {
                SasCollectorBase.getCollector().getApplication()
                        .getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE)
                        .edit().putBoolean("location.monitoring.disabled", (Boolean) disabled).apply();
            }
        } catch (Throwable err) {
            SasLog.logError(tag, "Error loading tenant settings: " + err.getMessage());
        }
    }
}
