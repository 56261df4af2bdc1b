/*
 * Starts from a copy of another Extras' entries and then accepts further puts into its own map.
 */
package app.extras;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MutableExtras extends Extras {
    public MutableExtras() {
        // Passes mask 1, so construction starts from the shared empty instance and the map begins
        // with no entries.
        this(null, 1, null);
    }

    public MutableExtras(Extras initialExtras) {
        super();
        // Entries are copied, so later puts here leave the source's map unchanged. A null source
        // throws here.
        getValues().putAll(initialExtras.getValues());
    }

    // Kotlin default-argument constructor: bit 0 of mask selects the empty extras
    public MutableExtras(Extras initialExtras, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? Extras.EmptyExtras.INSTANCE : initialExtras);
    }

    @Override
    public Object get(Extras.Key key) {
        return getValues().get(key);
    }

    public final void put(Extras.Key key, Object value) {
        getValues().put(key, value);
    }
}
