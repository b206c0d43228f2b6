/*
 * Finds chapter headings in a plain-text book and records where each one starts, working on byte
 * offsets into a read-only memory map of the file. readLineBytes and readPreviousLineBytes cut one
 * line of raw bytes forward or backward from an offset. They recognise the newline byte pattern of
 * UTF-16LE, of UTF-16BE, or a single newline byte for other charsets, and both cap the scan at
 * maxScanBytes. splitChapters and countChars walk the file line by line with readLineBytes, and
 * isChapterTitle tests a candidate line against the heading patterns, then looks ahead at the
 * following lines to confirm it. detectEncoding guesses the charset when the book has none, and
 * insertSpaces spreads characters apart for display.
 */
package com.example.txtreader.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.example.txtreader.MyApplication;
import com.example.txtreader.model.BookInfo;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.regex.Pattern;

/**
 * @Title： 文章章节划分
 * @Package: com.example.txtreader.util
 */
public class ChapterSplitter {
    //一行数据最多读取多少字节，用于地图格式打开但不存在换行符的文本
    public static long maxScanBytes = 3000;
    //章节头部匹配数据
    private static final Pattern[] chapterPatterns = {
            Pattern.compile("[^'’”“‘\"，。,.?]*第[\\u0391-\\uFFE50-9一二三四五六七八九十\\s]{1,10}[\\s、.章卷篇]+.*"),
            Pattern.compile(".*(Chapter|No)[\\u0391-\\uFFE50-9\\.]{4}.*"),//英文
            Pattern.compile(".*(☆|楔子|参考书目|\\(\\d+\\)).*"),
            Pattern.compile("[^'’”“‘\"，。,.?？+-Mm月：:星期]{0,8}[0-9]{1,4}[^:%：。!！…\\u4E00-\\u9FA50-9A-Za-z]*"),
            Pattern.compile("[[^'’”“‘\"，。,.?:：？\\u0391-\\uFFE5]|(章|卷)]{1,8}[一二三四五六七八九十]{1,4}[、.:：\\s]+.*"),
            Pattern.compile(".*番外[^\\u4E00-\\u9FA5]*"),
            Pattern.compile(".*Part[\\u0391-\\uFFE50-9].*"),
            Pattern.compile("^\\d+[\\s]{1,4}.*"),
            Pattern.compile("[一二三四五六七八九十0-9]{1,5}"),
            Pattern.compile("[\\\\s]*(上册|尾声|下册|序言|前言|后记|尾声|正文).*"),

    };

    /**
     * Sums the lengths of every line after decoding and String.trim, so line breaks and
     * surrounding whitespace are not counted; returns 0 if the file cannot be mapped.
     */
    public static long countChars(BookInfo bookInfo) {
        long charCount = 0;
        MappedByteBuffer mappedByteBuffer = null;
        try {
            RandomAccessFile r = new RandomAccessFile(bookInfo.getFilePath(), "r");
            FileChannel channel = r.getChannel();
            mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, bookInfo.getFileSize());
            // The mapping stays valid after the file is closed.
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
            return charCount;
        }

        String encoding = bookInfo.getCharset();
        if (TextUtils.isEmpty(encoding)) {
            // detectEncoding falls back to GB2312 on every failure path, so an empty charset on
            // the book still yields a name here.
            encoding = detectEncoding(new File(bookInfo.getFilePath()));
        }
        if (!TextUtils.isEmpty(encoding)) {
            long fileSize = bookInfo.getFileSize();
            long offset = 0;
            // The loop ends because readLineBytes returns at least one byte whenever offset is
            // below the file size, so offset always moves forward.
            while (offset < bookInfo.getFileSize()) {
                byte[] byteLine = readLineBytes(encoding, fileSize, mappedByteBuffer, offset);
                if (byteLine == null) {
                    continue;
                }
                offset += byteLine.length;
                try {
                    charCount += new String(byteLine, encoding).trim().length();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return charCount;
    }

    /**
     * Builds the chapter list as one string: entries joined by ~~~~~~, each being the title with
     * leading whitespace removed, then %%%%%%, then the byte offset where that title line starts.
     * Returns an empty string when no title appears within the first 200 non-blank lines, and null
     * if the file cannot be mapped.
     */
    public static String splitChapters(BookInfo bookInfo) {

        StringBuilder text = new StringBuilder();

        long locationOffset = 0;
        MappedByteBuffer mappedByteBuffer = null;
        try {
            RandomAccessFile r = new RandomAccessFile(bookInfo.getFilePath(), "r");
            FileChannel channel = r.getChannel();
            mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, bookInfo.getFileSize());
            // The mapping stays valid after the file is closed.
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        //前200个非空行内没有找到章节则停止，否则一直读到文件末尾
        for (int i = 0; i < 200 || !text.toString().equals(""); i++) {
            // Reaching the exact file size ends the scan even after titles have been found, since
            // the loop condition alone would keep going once the text is non-empty.
            if (locationOffset == bookInfo.getFileSize()) {
                break;
            }
            //文件读取完毕

            byte[] byteLine = readLineBytes(bookInfo.getCharset(), bookInfo.getFileSize(), mappedByteBuffer, locationOffset);
            if (byteLine == null) {
                continue;
            }
            locationOffset += byteLine.length;
            String line = "";
            try {
                line = new String(byteLine, bookInfo.getCharset()).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (TextUtils.equals(line, "\n\r") || TextUtils.equals(line, "\n") || TextUtils.equals(line, "")) {
                // Undoing the increment means blank lines do not use up the 200-line budget; only
                // non-blank lines are counted.
                i--;
                continue;
            }

            // Passing true makes the check run even when the user has switched chapter splitting
            // off.
            if (isChapterTitle(line, bookInfo, locationOffset, true)) {
                // The separator goes only between entries, never before the first one.
                if (!text.toString().equals("")) {
                    text.append("~~~~~~");
                }
                text.append(TextUtils2.trimLeadingWhitespace(line));
                text.append("%%%%%%");
                // Subtracting the line length turns the post-read offset back into the line's
                // start: a 12-byte title line read with locationOffset now at 132 is recorded as
                // 120.
                text.append(locationOffset - byteLine.length);
            }
        }
        return text.toString();
    }

    /**
     * 获得文件编码
     */
    public static String detectEncoding(File file) {
        // GB2312 is the result whenever the detector reports nothing or reading fails.
        String universalDetectorEncoding = "GB2312";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            UniversalDetector detector = new UniversalDetector(null);

            // Feeds the file to the detector in 1 KB chunks and stops early once it has reached a
            // verdict, so the file need not be read to the end.
            for (int nread; (nread = fis.read(buf)) > 0 && !detector.isDone(); ) {
                detector.handleData(buf, 0, nread);
            }

            // dataEnd lets the detector settle on a charset from what it has seen when the file
            // ran out before a verdict.
            detector.dataEnd();
            universalDetectorEncoding = detector.getDetectedCharset();
            if (universalDetectorEncoding != null) {
                System.out.println("Detected encoding = " + universalDetectorEncoding);
            } else {
                universalDetectorEncoding = "GB2312";
                System.out.println("No encoding detected.");
            }

            detector.reset();
        } catch (Exception e) {
            e.printStackTrace();
            universalDetectorEncoding = "GB2312";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return universalDetectorEncoding;
    }

    /**
     * 判断是否该进行章节分割
     */
    public static boolean isChapterSplitEnabled() {
        SharedPreferences preferences = MyApplication.getInstance().getPreferences();
        // The switch counts as on when the preference has never been saved.
        return preferences.getBoolean("chapter_split_switch", true);
    }

    public static boolean isChapterStart(String line, BookInfo bookInfo, long start) {
        // Calls with isSplit false, so the user's chapter-split setting can turn this check off,
        // unlike the scan in splitChapters.
        return isChapterTitle(line, bookInfo, start, false);
    }

    /**
     * 判断是否是章节标题
     */
    public static boolean isChapterTitle(String line, BookInfo bookInfo, long locationOffset, boolean isSplit) {
        // The preference only applies when the call does not come from splitChapters.
        if (!isSplit && !isChapterSplitEnabled()) {
            return false;
        }
        // A candidate must be under 30 characters and fully match at least one heading pattern
        // before any look-ahead is done.
        if (line.length() >= 30 || !lineMatch(line)) {
            return false;
        }

        MappedByteBuffer mappedByteBuffer = null;
        try {
            RandomAccessFile r = new RandomAccessFile(bookInfo.getFilePath(), "r");
            FileChannel channel = r.getChannel();
            mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, bookInfo.getFileSize());
            // The mapping stays valid after the file is closed.
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //排除空行，找出下一行
        String nextLine = "";
        // locationOffset is the byte just after the candidate line; blank lines are skipped until
        // the first non-blank one, and running out of file first means the candidate is not a
        // title.
        while (TextUtils.equals("", nextLine.trim())) {
            if (locationOffset >= bookInfo.getFileSize()) {
                return false;
            }
            //文件读取完毕
            byte[] byteLine = readLineBytes(bookInfo.getCharset(), bookInfo.getFileSize(), mappedByteBuffer, locationOffset);
            if (byteLine == null) {
                return false;
            }
            try {
                nextLine = new String(byteLine, bookInfo.getCharset()).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            locationOffset += byteLine.length;
        }


        // A long following line is taken as body text, which confirms the heading.
        if (nextLine.length() >= 30) {
            return true;
        }
        //下一行也像章节标题时不作为章节
        if (lineMatch(nextLine)) {
            return false;
        }


        //继续判断下三行，只要是大于一行则可以
        for (int i = 0; i < 3; i++) {
            // Now past the following line, the candidate is accepted as soon as any of the next
            // three lines is non-blank. At the end of the file readLineBytes returns an empty
            // array, which reads as blank, so a candidate followed by only one short line is
            // rejected after three tries.
            byte[] byteLine = readLineBytes(bookInfo.getCharset(), bookInfo.getFileSize(), mappedByteBuffer, locationOffset);
            if (byteLine == null) {
                return false;
            }
            nextLine = "";
            try {
                nextLine = new String(byteLine, bookInfo.getCharset()).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (TextUtils.equals(nextLine, "\n\r") || TextUtils.equals(nextLine, "\n") || TextUtils.equals(nextLine, "")) {
                locationOffset += byteLine.length;
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the bytes from offset up to and including the next newline, or up to the end of the
     * file. The newline is the byte pair 0A 00 for UTF-16LE, 00 0A for UTF-16BE, and the single
     * byte 0A for any other charset, so UTF-16 lines are read two bytes at a time. With UTF-8 text
     * ab\ncd and offset 0 it returns the three bytes ab\n, and from offset 3 the two bytes cd. An
     * offset equal to the file size gives an empty array; a negative offset gives null.
     */
    public static byte[] readLineBytes(String encoding, long fileSize, MappedByteBuffer mappedByteBuffer, long offset) {
        if (offset < 0) {
            return null;
        }
        long end = offset;
        if (encoding.equals("UTF-16LE")) {
            // 0A and 00
            while (end < fileSize - 1) {
                end++;
                byte b1 = mappedByteBuffer.get((int) end - 1);
                end++;
                byte b2 = mappedByteBuffer.get((int) end - 1);

                // The length check comes after the pair is taken, so a line without a newline is
                // cut at 3002 bytes when maxScanBytes is 3000, keeping whole two-byte units.
                if (end - offset > maxScanBytes) {
                    break;
                }

                if (b1 == '\n' && b2 == 0) {
                    break;
                }
            }
        } else if (encoding.equals("UTF-16BE")) {
            //00 0A
            while (end < fileSize - 1) {
                end++;
                byte b1 = mappedByteBuffer.get((int) end - 1);
                end++;
                byte b2 = mappedByteBuffer.get((int) end - 1);


                if (end - offset > maxScanBytes) {
                    break;
                }

                if (b1 == 0 && b2 == '\n') {
                    break;
                }
            }

        } else {
            while (end < fileSize) {
                end++;
                byte b1 = mappedByteBuffer.get((int) end - 1);
                // Here a line without a newline is cut at 3001 bytes when maxScanBytes is 3000.
                if (end - offset > maxScanBytes) {
                    break;
                }

                if (b1 == '\n') {
                    break;
                }
            }
        }

        // A UTF-16 file of odd size leaves one byte that the loops above cannot pair; it is
        // returned as a line of its own so that readers still reach the end of the file.
        if (end == offset && end < fileSize) {
            end = fileSize;
        }
        int length = (int) (end - offset);
        byte[] byteLine = new byte[length];
        for (long i = 0; i < length; i++) {
            byteLine[(int) i] = mappedByteBuffer.get((int) (offset + i));
        }
        return byteLine;
    }

    /**
     * Returns the line that ends at offset: the bytes from just after the previous newline up to
     * offset, so offset is normally the start of the line after it. A newline directly before
     * offset is ignored, since it ends the returned line itself. With UTF-8 text ab\ncd\n and
     * offset 6, byte 5 is passed over, byte 2 is the newline, and the bytes cd\n from offset 3 are
     * returned.
     */
    public static byte[] readPreviousLineBytes(String encoding, MappedByteBuffer mappedByteBuffer, int offset) {
        int position;
        switch (encoding) {
            case "UTF-16LE":
                // The UTF-16 branches step back one byte at a time, testing the pair at position
                // and position + 1, and start two bytes before offset to pass over the pair that
                // ends the line.
                for (position = offset - 2; position > 0; --position) {
                    byte b1 = mappedByteBuffer.get(position);
                    byte b2 = mappedByteBuffer.get(position + 1);

                    // The scan stops once it has gone more than maxScanBytes back from offset.
                    if (offset - position > maxScanBytes) {
                        break;
                    }

                    if (b1 == '\n' && b2 == 0 && position != offset - 2) {
                        position += 2;
                        break;
                    }
                }
                break;
            case "UTF-16BE":
                for (position = offset - 2; position > 0; --position) {
                    byte b1 = mappedByteBuffer.get(position);
                    byte b2 = mappedByteBuffer.get(position + 1);

                    if (offset - position > maxScanBytes) {
                        break;
                    }

                    if (b1 == 0 && b2 == '\n' && position != offset - 2) {
                        position += 2;
                        break;
                    }
                }
                break;
            default:
                for (position = offset - 1; position > 0; --position) {
                    byte b1 = mappedByteBuffer.get(position);
                    if (offset - position > maxScanBytes) {
                        break;
                    }

                    if (b1 == '\n' && position != offset - 1) {
                        position++;
                        break;
                    }
                }
                break;
        }
        // Position goes negative when offset is smaller than one newline, and the clamp turns that
        // into an empty or one-byte read from the start of the file. The loops stop at position 0
        // without testing it, so a line that starts the file is returned from byte 0.
        if (position < 0) {
            position = 0;
        }
        int length = offset - position;
        byte[] byteLine = new byte[length];
        for (int i = 0; i < length; i++) {
            byteLine[i] = mappedByteBuffer.get(position + i);
        }

        return byteLine;
    }

    /**
     * True if the whole line, not just part of it, matches any heading pattern; the first pattern
     * that matches ends the search.
     */
    private static boolean lineMatch(String line) {
        boolean isTitle = false;
        for (Pattern pattern : chapterPatterns) {
            if (pattern.matcher(line).matches()) {
                isTitle = true;
                break;
            }
        }
        return isTitle;
    }

    /**
     * 给汉字加间距
     */
    public static String insertSpaces(int space, String text) {
        // A zero gap returns the text untouched, even when it is null; with a non-zero gap, null
        // becomes an empty string.
        if (space == 0) return text;
        if (text == null) {
            text = "";
        } else {
            // Only CRLF pairs are removed; a lone newline stays and gets spaces like any other
            // character.
            text = text.replaceAll("\r\n", "");
            StringBuilder buffer = new StringBuilder();
            // Each character except the last is followed by space no-break spaces, so ab with
            // space 2 becomes a, two U+00A0 characters, then b.
            for (int i = 0; i < text.length(); i++) {
                buffer.append(text.charAt(i));
                if (i + 1 < text.length()) {
                    for (int j = 0; j < space; j++) {
                        buffer.append("\u00a0");
                    }
                }
            }
            text = buffer.toString();
        }
        return text;
    }
}
