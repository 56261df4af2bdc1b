package app.client;

import android.content.Context;
import android.os.Looper;

import app.gms.LocationClient;
import app.internal.ConnectionSettings;

final class ClientBuilderImpl extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ConnectionSettings settings, Object options,
                        com.google.android.gms.common.api.c_2.a_2 connectionCallbacks,
                        com.google.android.gms.common.api.c_2.b_2 connectionFailedListener) {

        // A non-null options value of any other type throws ClassCastException here.
        ApiOptions apiOptions = (ApiOptions) options;
        // The connection options passed to the client come from the settings alone.
        return new LocationClient(context, looper, true, settings,
                LocationClient.buildOptions(settings), connectionCallbacks, connectionFailedListener);
    }
}
