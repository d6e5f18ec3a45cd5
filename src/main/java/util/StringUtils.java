/*
 * String helper: isNotEmpty is true only for a non-null string with at least one character.
 */
package util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
