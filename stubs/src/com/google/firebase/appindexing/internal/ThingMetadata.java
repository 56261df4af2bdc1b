/*
 * Stand-in for the metadata parcelable a Thing carries in Firebase App Indexing
 * (firebase-appindexing, not served by any registry; the real class has an obfuscated name).
 * Only what app.indexing calls: the constructor IndexingParamsCreator uses, CREATOR and the
 * safe-parcel layout it reads (ids 1-5).
 */
package com.google.firebase.appindexing.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import app.indexing.IndexingParamsCreator;

public final class ThingMetadata extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ThingMetadata> CREATOR = new IndexingParamsCreator();

    private final boolean worksOffline;
    private final int score;
    private final String accountEmail;
    private final Bundle contentBundle;
    private final Bundle customBundle;

    public ThingMetadata(boolean worksOffline, int score, String accountEmail, Bundle contentBundle, Bundle customBundle) {
        this.worksOffline = worksOffline;
        this.score = score;
        this.accountEmail = accountEmail;
        this.contentBundle = contentBundle;
        this.customBundle = customBundle;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeBoolean(out, 1, worksOffline);
        SafeParcelWriter.writeInt(out, 2, score);
        SafeParcelWriter.writeString(out, 3, accountEmail, false);
        SafeParcelWriter.writeBundle(out, 4, contentBundle, false);
        SafeParcelWriter.writeBundle(out, 5, customBundle, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
