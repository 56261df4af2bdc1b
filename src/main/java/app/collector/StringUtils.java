/*
 * Tells whether a string is non-null and non-empty after trim().
 */
package app.collector;

public abstract class StringUtils {
    public static boolean isNotBlank(String input) {
        return (input == null || input.trim().length() <= 0) ? false : true;
    }
}
