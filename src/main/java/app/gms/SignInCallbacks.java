/*
 * Receiver for a sign-in result, called by SignInCallbacksStub for code 8.
 */
package app.gms;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onSignInResult(SignInResult signInResult);
}
