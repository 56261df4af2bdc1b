/*
 * Api.AbstractClientBuilder that turns the connection settings, looper and callbacks it receives
 * into a new LocationClient for Play services.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

import app.gms.LocationClient;
import com.google.android.gms.common.internal.ClientSettings;

final class ClientBuilderImpl extends com.google.android.gms.common.api.Api.AbstractClientBuilder {

    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        // A non-null options object of another type throws ClassCastException here; a null options
        // value passes the cast.
        ApiOptions apiOptions = (ApiOptions) options;
        // The client's options are derived from settings by LocationClient.buildOptions.
        return new LocationClient(context, looper, true, settings,
                LocationClient.buildOptions(settings), connectionCallbacks, connectionFailedListener);
    }
}
