/*
 * Carries a status code and an optional Intent as a safe-parcel object with a version number.
 * Fields are written as 1 versionCode, 2 statusCode and 3 intent, and SignInResponseCreator reads
 * the same numbers. As a Result, its status reduces to success or cancellation from the code.
 * SignInCallbacksStub passes its creator to zac.zaa for code 3.
 */
package app.gms;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<SignInResponse> CREATOR;
    private int statusCode;
    private Intent intent;
    final int versionCode;

    static {
        CREATOR = new SignInResponseCreator();
    }

    /**
     * Package-private, so code outside app.gms gets instances through CREATOR.
     */
    SignInResponse(int versionCode, int statusCode, Intent intent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.intent = intent;
    }

    /**
     * A statusCode of 0 yields Status.RESULT_SUCCESS; any other code, negative ones included, yields Status.RESULT_CANCELED.
     */
    @Override
    public final Status getStatus() {
        return (this.statusCode == 0) ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.versionCode);
        SafeParcelWriter.writeInt(out, 2, this.statusCode);
        SafeParcelWriter.writeParcelable(out, 3, this.intent, flags, false);
        SafeParcelWriter.finishObjectHeader(out, pos);
    }
}
