/*
 * Checks DotVersion. compareTo compares dot-separated parts as numbers and returns exactly 1, -1
 * or 0, with a missing trailing part equal to 0. Non-numeric or null text gives an empty version,
 * which ranks below "1".
 */
package com.renbera.helpers;

import static org.junit.Assert.*;

import org.junit.Test;

/** The version rules boot rests on: numeric part-by-part comparison, exactly 1 for greater. */
public class DotVersionTest {

    @Test
    public void comparesNumerically() {
        // 10 beats 5 as a number, although "10" sorts before "5" as text.
        assertEquals(1, new DotVersion("26.10.0").compareTo(new DotVersion("26.5.0")));
        assertEquals(-1, new DotVersion("20.1.0").compareTo(new DotVersion("26.5.0")));
        // "26.5" is treated as "26.5.0", so the two are equal.
        assertEquals(0, new DotVersion("26.5").compareTo(new DotVersion("26.5.0")));
        assertEquals(1, new DotVersion("99.0.0").compareTo(new DotVersion("26.5.0")));
        assertEquals("", new DotVersion("beta").getVersion());
        assertEquals("", new DotVersion(null).getVersion());
        assertEquals(-1, new DotVersion("").compareTo(new DotVersion("1")));
    }
}
