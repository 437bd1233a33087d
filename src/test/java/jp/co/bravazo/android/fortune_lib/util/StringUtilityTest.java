/*
 * Checks that `StringUtility.convertStringToQueryParameterMap` percent-decodes keys and values and
 * turns '+' into a space. A pair with an empty value, or with no '=', maps to the empty string,
 * and each pair gives exactly one entry.
 */
package jp.co.bravazo.android.fortune_lib.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class StringUtilityTest {

    @Test
    public void encodedQueryIsDecodedIntoMap() throws Exception {
        HashMap<String, String> map = StringUtility.convertStringToQueryParameterMap(
                "menu_code=m%26001&title=%E6%81%8B%E6%84%9B+%E5%8D%A0%E3%81%84&empty=&flag");

        assertEquals("m&001", map.get("menu_code"));
        assertEquals("恋愛 占い", map.get("title"));
        assertEquals("", map.get("empty"));
        assertEquals("", map.get("flag"));
        assertEquals(4, map.size());
    }
}
