/*
 * Api client contract adding a setter for sign-in callbacks and a disconnect call.
 */
package app.client;

import app.gms.SignInCallbacks;

public interface ServiceClient extends com.google.android.gms.common.api.Api.Client {

    void setListener(SignInCallbacks callbacks);

    void disconnect();
}
