/*
 * Builder for an Api whose client cannot be built: every buildClient call throws
 * NullPointerException, from requireNonNull when options is null or from throw null otherwise, so
 * no client is ever returned.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

import app.gms.LocationClient;
import com.google.android.gms.common.internal.ClientSettings;

final class UnavailableClientBuilder extends com.google.android.gms.common.api.Api.AbstractClientBuilder {

    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        java.util.Objects.requireNonNull(options);
        int versionCode = LocationClient.VERSION_CODE;
        throw null;
    }
}
