/*
 * Checks that plainToHtml escapes <, > and &, turns a space into &nbsp;, and doubles apostrophes.
 */
package com.zaldavan.sql.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void plainToHtmlDoublesEachApostropheOnce() {
        assertEquals("it''s&nbsp;&lt;b&gt;&amp;", StringHelper.plainToHtml("it's <b>&"));
    }
}
