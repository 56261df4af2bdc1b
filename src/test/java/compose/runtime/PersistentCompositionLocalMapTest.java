/*
 * Checks that PersistentCompositionLocalMap acts as an immutable map from CompositionLocal to
 * State. putValue leaves the original map unchanged, and a lookup of an absent local falls back to
 * the default the local was created with. Putting the same State again returns the very same map,
 * and each map a builder builds stays fixed when the builder is changed later.
 */
package compose.runtime;

import static org.junit.Assert.*;

import androidx.compose.runtime.State;

import org.junit.Test;

import runtime.CompositionLocal;
import runtime.LocalValueMap;

public class PersistentCompositionLocalMapTest {
    @Test
    public void mapHoldsWhatIsPutAndNeverChangesAfterwards() {
        CompositionLocal<Object> theme = new CompositionLocal<>(() -> "light");
        CompositionLocal<Object> language = new CompositionLocal<>(() -> "nb");
        State<Object> dark = () -> "dark";
        PersistentCompositionLocalMap empty = PersistentCompositionLocalMap.Companion.getEmpty();

        LocalValueMap one = empty.putValue(theme, dark);
        assertEquals("dark", one.valueOf(theme));
        assertEquals("nb", one.valueOf(language));
        assertEquals("light", empty.valueOf(theme));
        assertEquals(1, one.size());
        // Putting the identical State instance again counts as no change, so the same map comes
        // back.
        assertSame(one, one.putValue(theme, dark));

        PersistentCompositionLocalMap.Builder builder = ((PersistentCompositionLocalMap) one).builder();
        // A builder with no changes builds back the map it came from.
        assertSame(one, builder.build());
        builder.put(language, () -> "en");
        PersistentCompositionLocalMap two = builder.build();
        builder.put(language, () -> "de");
        assertEquals("en", two.valueOf(language));
        assertEquals("de", builder.build().valueOf(language));
        assertEquals(2, two.size());
        assertEquals("dark", two.valueOf(theme));
    }
}
