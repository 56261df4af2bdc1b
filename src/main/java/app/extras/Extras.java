package app.extras;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Extras {

    public interface Key {
    }

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private final Map values = new LinkedHashMap();

    /**
     * Returns the live map, so changes made through it affect this instance.
     */
    public final Map getValues() {
        return this.values;
    }

    public abstract Object get(Key key);

    public static final class EmptyExtras extends Extras {
        public static final EmptyExtras INSTANCE = new EmptyExtras();

        private EmptyExtras() {
        }

        @Override
        public Object get(Key key) {
            // Always null, for any key.
            return null;
        }
    }
}
