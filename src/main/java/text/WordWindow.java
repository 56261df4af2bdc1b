/*
 * Sets up a locale word BreakIterator over a slice of the text around a given range. The slice
 * extends up to 50 characters on each side and is clamped to the text bounds. Both indexes are
 * validated against the text length before any iterator is created.
 */
package text;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.text.BreakIterator;
import java.util.Locale;

import chars.SubSequenceCharacterIterator;

public final class WordWindow {
    public static final Companion Companion = new Companion(null);
    public static final int DEFAULT_SIZE = 8;
    private final int windowStart;
    private final int windowEnd;
    private final BreakIterator breakIterator;
    private final CharSequence text;


    public WordWindow(CharSequence text, int start, int end, Locale locale) {
        this.text = text;
        // Each index may run from 0 up to text.length() inclusive.
        if (start < 0 || start > text.length()) {
            throw new IllegalArgumentException("input start index is outside the CharSequence".toString());
        }
        if (end < 0 || end > text.length()) {
            throw new IllegalArgumentException("input end index is outside the CharSequence".toString());
        }
        this.breakIterator = BreakIterator.getWordInstance(locale);
        // Keep up to 50 characters of context on each side of the range
        windowStart = Math.max(0, start - 50);
        windowEnd = Math.min(text.length(), end + 50);
        breakIterator.setText(new SubSequenceCharacterIterator(text, windowStart, windowEnd));
    }

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
