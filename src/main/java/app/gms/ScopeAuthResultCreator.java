package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ScopeAuthResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.u(in);
        // A parcel missing field 2 leaves authCode null, so the result's a() returns Status.w.
        ArrayList scopes = null;
        String authCode = null;
        // Unrecognised field numbers go to SafeParcelReader.t and the loop continues.
        while (in.dataPosition() < pos) {
            int fieldNum = SafeParcelReader.o(in);
            switch (SafeParcelReader.l(fieldNum)) {
                case 1:
                    scopes = SafeParcelReader.h(in, fieldNum);
                    break;
                case 2:
                    authCode = SafeParcelReader.f(in, fieldNum);
                    break;
                default:
                    SafeParcelReader.t(in, fieldNum);
                    break;
            }
        }
        SafeParcelReader.k(in, pos);
        return new ScopeAuthResult(scopes, authCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ScopeAuthResult[size];
    }
}
