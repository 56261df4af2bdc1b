package text;

import static org.junit.Assert.assertThrows;

import java.util.Locale;

import org.junit.Test;

public class WordWindowTest {
    @Test
    public void boundsMayReachTheEndButNotPastIt() {
        new WordWindow("hello world", 0, 11, Locale.ROOT);
        assertThrows(IllegalArgumentException.class, () -> new WordWindow("hello", -1, 2, Locale.ROOT));
        assertThrows(IllegalArgumentException.class, () -> new WordWindow("hello", 0, 6, Locale.ROOT));
    }
}
