package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import e2.d_2;
import j2.a_2;
import j2.b_2;

public final class ScopeAuthResult extends a_2 implements d_2 {
    public static final Parcelable.Creator<ScopeAuthResult> CREATOR;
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
     * Status depends on authCode alone: any non-null code gives Status.s, whatever scopes holds.
     */
    @Override
    public final Status a() {
        return (this.authCode != null) ? Status.s : Status.w;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field 1 holds scopes and field 2 holds authCode, matching ScopeAuthResultCreator.
        int pos = b_2.a(out);
        b_2.o(out, 1, this.scopes, false);
        b_2.m(out, 2, this.authCode, false);
        b_2.b(out, pos);
    }
}
