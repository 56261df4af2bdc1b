/*
 * Holds a list of scope strings and an auth code, parcelled as fields 1 and 2 and read back by
 * ScopeAuthResultCreator. As a Result, it reports success or cancellation from the auth code
 * alone. SignInCallbacksStub passes its creator to zac.zaa for code 9.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ScopeAuthResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<ScopeAuthResult> CREATOR;
    /**
     * Written by writeStringList, so each element must be a String.
     */
    private final List scopes;
    private final String authCode;

    static {
        CREATOR = new ScopeAuthResultCreator();
    }

    public ScopeAuthResult(List scopes, String authCode) {
        this.scopes = scopes;
        this.authCode = authCode;
    }

    /**
     * Status depends on authCode alone: any non-null code gives Status.RESULT_SUCCESS, whatever scopes holds.
     */
    @Override
    public final Status getStatus() {
        return (this.authCode != null) ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeStringList(out, 1, this.scopes, false);
        SafeParcelWriter.writeString(out, 2, this.authCode, false);
        SafeParcelWriter.finishObjectHeader(out, pos);
    }
}
