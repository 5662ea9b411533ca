/*
 * String helpers for lowering the first letter, padding, escaping text for a quoted literal and
 * testing Java identifiers. escape uses pad to build the two hex digits it writes for a control
 * character.
 */
package com.util.support;

import java.text.SimpleDateFormat;

public class StringUtils {

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    /**
     * 将首字母大写的字符串转换为首字母小写的字符串
     */
    public static String decapitalize(String str) {
        // Only the first char changes, so "URL" becomes "uRL"; an empty string is returned
        // unchanged.
        return (str.length() == 0 ? str : Character.toLowerCase(str.charAt(0)) + str.substring(1));
    }

    /**
     * Pad a String to a specified length; pad characters are inserted before or after the String as necessary.
     */
    public static String pad(String str, int size, char padChar, boolean padLeft) {
        // When size is not above the length, nPads is zero or negative, the loop adds nothing and
        // str comes back unpadded; for example, pad("a", 3, '0', true) gives "00a".
        int nPads = size - str.length();
        StringBuffer padding = new StringBuffer();
        for (int i = 0; i < nPads; i++) {
            padding.append(padChar);
        }
        if (padLeft) {
            return padding.append(str).toString();
        } else {
            return str + padding.toString();
        }
    }

    /**
     * Escape the string value string.
     */
    public static String escape(String str) {
        if (str == null) {
            return str;
        } else {
            StringBuffer escaped = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                // The two strings line up by index: a quote, backslash, backspace, form feed,
                // newline, return or tab found at pos is written as a backslash plus the letter at
                // the same pos, so a newline becomes backslash-n.
                int pos = "\"\\\b\f\n\r\t".indexOf(ch);
                if (pos >= 0) {
                    escaped.append("\\");
                    escaped.append("\"\\bfnrt".charAt(pos));
                } else if (ch < '\040') {
                    escaped.append("\\u00");
                    escaped.append(pad(Integer.toHexString(ch), 2, '0', true));
                } else {
                    escaped.append(ch);
                }
            }
            return escaped.toString();
        }
    }

    public static boolean isJavaIdentifier(String s) {
        // Null, empty or a bad first char fails at once, and every later char must be an
        // identifier part, so "a1" passes and "1a" does not.
        if (s == null || s.length() < 1 || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

}
