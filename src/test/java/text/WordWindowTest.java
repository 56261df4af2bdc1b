/*
 * Tests WordWindow's bound checks, and reads its private breakIterator field by reflection to show
 * that the iterator covers the whole text, not only the requested range.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.text.BreakIterator;
import java.util.Locale;

import org.junit.Test;

public class WordWindowTest {
    @Test
    public void boundsMayReachTheEndButNotPastIt() {
        // An end equal to the length (11) is accepted.
        new WordWindow("hello world", 0, 11, Locale.ROOT);
        assertThrows(IllegalArgumentException.class, () -> new WordWindow("hello", -1, 2, Locale.ROOT));
        // An end of 6 exceeds the length of 5 and is rejected.
        assertThrows(IllegalArgumentException.class, () -> new WordWindow("hello", 0, 6, Locale.ROOT));
    }

    @Test
    public void breakIteratorSeesTheContextAroundTheRange() throws Exception {
        String text = "one two three four";
        Field field = WordWindow.class.getDeclaredField("breakIterator");
        field.setAccessible(true);
        // The range 4–7 is "two", yet the iterator spans 0 to 18.
        BreakIterator words = (BreakIterator) field.get(new WordWindow(text, 4, 7, Locale.ROOT));
        assertEquals(0, words.first());
        assertEquals(text.length(), words.last());
    }
}
