/*
 * Joins three strings in order, and Java concatenation turns any null argument into the text null.
 */
package util.text;

public final class StringConcat3 {

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
