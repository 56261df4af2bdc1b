/*
 * Stores ViewModel creation values in an insertion-ordered map keyed by CreationExtras keys. A
 * factory reading through CreationExtras sees the same map that subclasses fill. The shared empty
 * instance answers its own-key lookup with null.
 */
package app.extras;

import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Extras extends CreationExtras {

    public interface Key extends CreationExtras.Key {
    }

    private final Map values = new LinkedHashMap();

    public final Map getValues() {
        return this.values;
    }

    /**
     * Subclasses decide how lookups by this narrower key type resolve. Callers whose key has the
     * static type Key reach this method rather than the map-backed one.
     */
    public abstract Object get(Key key);

    /**
     * Lets a ViewModel factory read these values through CreationExtras.
     */
    @Override
    public final Object get(CreationExtras.Key key) {
        return this.values.get(key);
    }

    public static final class EmptyExtras extends Extras {
        public static final EmptyExtras INSTANCE = new EmptyExtras();

        private EmptyExtras() {
        }

        @Override
        public Object get(Key key) {
            return null;
        }
    }
}
