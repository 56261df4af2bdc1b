/*
 * Orders strings with null before any non-null value and treats two nulls as equal; non-null
 * strings use String.compareTo. Example: null against "a" gives -1.
 */
package app.indexing;

import android.os.Parcelable;

import com.google.firebase.appindexing.internal.Thing;

import java.util.Comparator;

public final class NullsFirstStringComparator implements Comparator
{
    public static final NullsFirstStringComparator INSTANCE = new NullsFirstStringComparator();

    private NullsFirstStringComparator() {}

    @Override
    public final int compare(Object o1, Object o2)
    {
        String s1 = (String)o1;
        String s2 = (String)o2;
        Parcelable.Creator<Thing> creator = Thing.CREATOR;
        return s1 == null ? (s2 == null ? 0 : -1) : (s2 == null ? 1 : s1.compareTo(s2));
    }
}
