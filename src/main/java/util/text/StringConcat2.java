/*
 * Joins two strings, and Java concatenation turns a null argument into the text null.
 */
package util.text;

public final class StringConcat2 {

    public static String concat(String left, String right) {
        return left + right;
    }
}
