/*
 * Checks that RegexUtils.filterAllRegex masks personal values in log text, each kind of data by
 * its own pattern, and passes other text through unchanged.
 */
package com.garvirio.core.debug.logging.log4j.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegexUtilsTest {

    @Test
    public void masksPersonalDataAndLeavesOtherTextAlone() {
        // An 11-digit mobile keeps its first three and last four digits, with four stars between
        // them, so the length stays 11.
        assertEquals("mobile=138****5678", RegexUtils.filterAllRegex("mobile=13812345678"));
        assertEquals("mobile=170****5678", RegexUtils.filterAllRegex("mobile=17012345678"));
        assertEquals("tel=010-12****78", RegexUtils.filterAllRegex("tel=010-12345678"));
        assertEquals("address=北京市****", RegexUtils.filterAllRegex("address=北京市朝阳区建国路1号"));
        assertEquals("cardNo=***************0123", RegexUtils.filterAllRegex("cardNo=6222021234567890123"));
        assertEquals("姓名=张**", RegexUtils.filterAllRegex("姓名=张三丰"));
        // Both seven-character secrets here come out as six stars, so the masked length does not
        // follow the value's length.
        assertEquals("password=******", RegexUtils.filterAllRegex("password=abc123!"));
        assertEquals("idCard=1****************X", RegexUtils.filterAllRegex("idCard=11010519491231002X"));
        assertEquals("mail z****n@abc.com", RegexUtils.filterAllRegex("mail zhangsan@abc.com"));
        assertEquals("{\"mobile\":\"139****0000\",\"pwd\":\"******\"}",
                RegexUtils.filterAllRegex("{\"mobile\":\"13912340000\",\"pwd\":\"s3cret!\"}"));
        // The same key is masked inside JSON but not in plain key=value text, so the expected
        // output depends on the format.
        assertEquals("order 42 shipped, pwd=abc", RegexUtils.filterAllRegex("order 42 shipped, pwd=abc"));
    }
}
