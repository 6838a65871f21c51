/*
 * Checks that AppUtils.arrayToString joins entries with commas and drops empty and null entries,
 * so no leading, doubled or trailing comma appears.
 */
package com.renbevia.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void arrayToStringJoinsEntriesWithCommas() {
        assertEquals("Delhi,Mumbai,Pune", AppUtils.arrayToString(new String[] {"Delhi", "Mumbai", "Pune"}));
    }

    @Test
    public void arrayToStringSkipsEmptyEntriesWhereverTheyStand() {
        assertEquals("Mumbai,Pune", AppUtils.arrayToString(new String[] {"", "Mumbai", "", "Pune"}));
        assertEquals("Mumbai,Pune", AppUtils.arrayToString(new String[] {null, null, "Mumbai", "Pune", ""}));
        // When every entry is empty or null, the result is the empty string, not null.
        assertEquals("", AppUtils.arrayToString(new String[] {"", null}));
    }
}
