/*
 * Masks sensitive values in log text using regular expressions. Each pattern matches a key name in
 * several spellings (such as "tel", "mobile", "name", "cardNo" and alternative labels), then one
 * of several separators ("=", "=[", the JSON form "\":\"", ":", a full-width colon, "='"), then
 * the value split into capture groups. Its paired replacement template keeps the key, separator
 * and some value groups and puts asterisks in place of the others. The static block compiles the
 * pairs into a list once, and filterAllRegex passes a message through every pair in that list
 * order.
 */
package com.garvirio.core.debug.logging.log4j.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * Only the middle four digits of the local number are hidden: "tel=010-12345678" splits into
     * "010-", "12", "3456" and "78", and becomes "tel=010-12****78".
     */
    public static final String TEL_PATTERN =
            "(tel|座机)(=|=\\[|\":\"|:|：|=')([\\d]{3,4}-)(\\d{2})(\\d{4})(\\d{2})(\\]|\"|'|)";
    public static final String TEL_MATCH = "$1$2$3$4****$6$7";
    /**
     * The value must be eleven digits starting with 1 and then 3 to 9:
     * "\"mobile\":\"13812345678\"" becomes "\"mobile\":\"138****5678\"".
     */
    public static final String MOBILE_PATTERN =
            "(mobile|手机号|phoneNo)(=|=\\[|\":\"|:|：|=')(1)([3-9]\\d)(\\d{4})(\\d{4})(\\]|\"|'|)";
    public static final String MOBILE_MATCH = "$1$2$3$4****$6$7";
    public static final String ADDRESS_PATTERN = "(地址|住址|address)(=|=\\[|\":\"|:|：|=')([\u4e00-\u9fa5]{3})(\\w|[\u4e00-\u9fa5]|-)*(\\]|\"|'|)";
    public static final String ADDRESS_MATCH = "$1$2$3****$5";
    public static final String EMAIL_PATTERN = "(\\w{1})(\\w*)(\\w{1})@(\\w+).com";
    public static final String EMAIL_MATCH = "$1****$3@$4.com";
    /**
     * Exactly nineteen digits are needed; the first fifteen become asterisks and the last four
     * stay.
     */
    public static final String CARD_NO_PATTERN = "(cardNo|卡号)(=|=\\[|\":\"|:|：|=')(\\d{15})(\\d{4})(\\]|\"|'|)";
    public static final String CARD_NO_MATCH = "$1$2***************$4$5";
    /**
     * The first character is kept and the one to three after it become a fixed "**", so the masked
     * text does not show the value's length.
     */
    public static final String NAME_PATTERN = "(name|姓名)(=|=\\[|\":\"|:|：|=')([\u4e00-\u9fa5]{1})([\u4e00-\u9fa5]{1,3})(\\]|\"|'|)";
    public static final String NAME_MATCH = "$1$2$3**$5";
    /**
     * Any value of six or more allowed characters becomes six asterisks, whatever its real length.
     */
    public static final String PWD_PATTERN = "(password|Password|Pwd|pwd|密码|验证码)(='|=\\[|\":\"|:|：|=)([0-9a-zA-Z_!?~@#$%^&*;:,\\-.]{6,})(]|\"|'|)";
    public static final String PWD_MATCH = "$1$2******$4";
    public static final String ID_CARD_PATTERN = "(身份证号|idCard)(=|=\\[|\":\"|:|：|=')(\\d{1})(\\d{16})([\\d|X|x]{1})(\\]|\"|)";
    public static final String ID_CARD_MATCH = "$1$2$3****************$5$6";
    /**
     * The list's order, set by the static block, is the order in which patterns are applied.
     */
    private static List<RegexReplacement> sRegexList = new ArrayList<>();


    static {
        sRegexList.add(new RegexReplacement(
                Pattern.compile(MOBILE_PATTERN), MOBILE_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(TEL_PATTERN), TEL_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(ADDRESS_PATTERN), ADDRESS_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(CARD_NO_PATTERN), CARD_NO_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(NAME_PATTERN), NAME_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(PWD_PATTERN), PWD_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(ID_CARD_PATTERN), ID_CARD_MATCH));
        sRegexList.add(new RegexReplacement(
                Pattern.compile(EMAIL_PATTERN), EMAIL_MATCH));


    }

    public static String filterAllRegex(String msg) {
        // Each pair works on the output of the previous one, so a later pattern sees values
        // already masked by an earlier one.
        for (RegexReplacement replace : sRegexList) {
            msg = replace.format(msg);
        }
        return msg;
    }

    @SuppressWarnings("unused")
    private static String filterAllWithAsterisk(String msg) {
        // The class [\s\S] matches any character, including line breaks, so every character
        // becomes "*".
        return msg.replaceAll("[\\s\\S]", "*");
    }
}
