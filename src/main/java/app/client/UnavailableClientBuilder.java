package app.client;

import android.content.Context;
import android.os.Looper;

import app.gms.LocationClient;
import app.internal.ConnectionSettings;

final class UnavailableClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ConnectionSettings settings, Object options,
                        com.google.android.gms.common.api.c_2.a_2 connectionCallbacks,
                        com.google.android.gms.common.api.c_2.b_2 connectionFailedListener) {

        android.support.v4.media.session.b_2.a(options);
        int versionCode = LocationClient.VERSION_CODE;
        // Every call ends in throw null, which raises NullPointerException, so this builder never
        // returns a client.
        throw null;
    }
}
