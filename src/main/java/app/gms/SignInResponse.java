package app.gms;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import e2.d_2;
import j2.a_2;
import j2.b_2;

/**
 * Example: a 4000x3000 image with a 1000x750 target gives halves of 2000x1500. The loop doubles at
 * 1 and at 2, then stops at 4, which decodes to 1000x750.
 */
public final class SignInResponse extends a_2 implements d_2 {
    public static final Parcelable.Creator<SignInResponse> CREATOR;
    private int statusCode;
    private Intent intent;
    final int versionCode;

    static {
        CREATOR = new SignInResponseCreator();
    }

    SignInResponse(int versionCode, int statusCode, Intent intent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.intent = intent;
    }

    /**
     * A statusCode of 0 yields Status.s; any other code, negative ones included, yields Status.w.
     */
    @Override
    public final Status a() {
        return (this.statusCode == 0) ? Status.s : Status.w;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field numbers 1 to 3 must stay in step with SignInResponseCreator, which matches fields
        // by these numbers.
        int pos = b_2.a(out);
        b_2.i(out, 1, this.versionCode);
        b_2.i(out, 2, this.statusCode);
        b_2.l(out, 3, this.intent, flags, false);
        b_2.b(out, pos);
    }
}
