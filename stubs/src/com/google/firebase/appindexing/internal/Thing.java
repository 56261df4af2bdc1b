/*
 * Stand-in for com.google.firebase.appindexing.internal.Thing from Firebase App Indexing
 * (firebase-appindexing), which no registry serves. Only what app.indexing calls: the constructor
 * ThingCreator uses, CREATOR and the safe-parcel layout ThingCreator reads (ids 1-4 and 1000).
 */
package com.google.firebase.appindexing.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import app.indexing.ThingCreator;

/**
 * Holds the five constructor values and writes them as a safe-parcel object, properties, metadata,
 * id and type under ids 1 to 4 and version under 1000, read back by ThingCreator.
 */
public final class Thing extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Thing> CREATOR = new ThingCreator();

    private final int version;
    private final Bundle properties;
    private final ThingMetadata metadata;
    private final String id;
    private final String type;

    public Thing(int version, Bundle properties, ThingMetadata metadata, String id, String type) {
        this.version = version;
        this.properties = properties;
        this.metadata = metadata;
        this.id = id;
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeBundle(out, 1, properties, false);
        SafeParcelWriter.writeParcelable(out, 2, metadata, flags, false);
        SafeParcelWriter.writeString(out, 3, id, false);
        SafeParcelWriter.writeString(out, 4, type, false);
        SafeParcelWriter.writeInt(out, 1000, version);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
