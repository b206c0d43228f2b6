/*
 * Small text helpers: a sort letter for names, clipboard copy, leading-whitespace trimming,
 * detection of replacement characters and an MD5 hex digest. getFirstLetter relies on
 * trimLeadingWhitespace and isChineseChar to decide which rule applies to the first character.
 */
package com.example.txtreader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * @Title： 文字处理工具类
 * Package com.example.txtreader.util
 */
public class TextUtils2 {

    /**
     * Returns one uppercase letter or #. For a Chinese first character it is the first letter of
     * its first pinyin reading, so a reading such as zhong1 gives Z; for a Latin letter it is that
     * letter; for anything else, including an empty or all-space name, it is #.
     */
    public static String getFirstLetter(String name) {
        String str = "";
        name = trimLeadingWhitespace(name);
        char c = '\0';
        if (name.length() != 0) {
            c = name.charAt(0);
        }

        if (isChineseChar(c)) {
            String[] py;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, new HanyuPinyinOutputFormat());
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new RuntimeException(e);
            }
            if (py != null) {
                str += Character.toUpperCase(py[0].charAt(0));
            } else {
                // When pinyin4j has no reading for the character, a random capital from A to Y is
                // used, since nextInt(25) yields 0 to 24.
                str += (char) ((new Random()).nextInt(25) + 65);
            }
        } else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            str += String.valueOf(c).toUpperCase();
        } else {
            str += "#";
        }
        return str;
    }

    public static void copyToClipboard(String content, Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        content = content.trim();
        // 将文本内容放到系统剪贴板里。
        cmb.setPrimaryClip(ClipData.newPlainText(null, content));
    }

    private static boolean isChineseChar(char ch) {
        // 汉字范围 \u4e00-\u9fbb
        return (ch >= 19968 && ch <= 40891);
    }

    public static String trimLeadingWhitespace(String name) {
        // Strips leading no-break spaces, ordinary spaces, ideographic spaces and U+FEFF marks,
        // not all of which String.trim removes; an input made only of them becomes empty.
        while (name.length() != 0
                && (name.charAt(0) == (char) 0x00A0 || name.charAt(0) == (char) 0x0020
                || name.charAt(0) == (char) 0x3000
                || name.charAt(0) == (char) 0xFEFF)) {
            if (name.length() <= 1) {
                name = "";
                break;
            }
            name = name.substring(1);
        }
        return name;
    }

    /**
     * 检测是否包含乱码字符
     * return 1是开头乱码
     * return -1是开头不乱码而末尾乱码
     * 其余情况 return 0
     */
    public static int checkBrokenChar(String text) {
        if (text == null || text.length() <= 0) {
            return 0;
        }
        // U+FFFD is the Unicode replacement character left where bytes could not be decoded; a
        // one-character string is only checked at its start.
        if (text.charAt(0) == 0xfffd) {
            return 1;
        } else if (text.length() > 1 && text.charAt(text.length() - 1) == 0xfffd) {
            return -1;
        }
        return 0;
    }

    public static String md5(String text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = digest.digest(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // Each byte is written as two lowercase hex digits, padding values below 0x10 with a
        // leading zero, so 0x0a gives 0a and the 16-byte digest always gives 32 characters.
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            if ((aByte & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(aByte & 0xFF));
        }
        return hexString.toString();


    }
}
