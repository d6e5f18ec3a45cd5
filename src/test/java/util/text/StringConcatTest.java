/*
 * Checks that StringConcat2 and StringConcat3 write a null argument as the text null, as Java
 * concatenation does.
 */
package util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringConcatTest {

    @Test
    public void aNullArgumentComesOutAsNull() {
        assertEquals("anull", StringConcat2.concat("a", null));
        assertEquals("nullbnull", StringConcat3.concat(null, "b", null));
    }
}
