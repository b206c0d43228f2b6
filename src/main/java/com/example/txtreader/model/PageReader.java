package com.example.txtreader.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.example.txtreader.util.BookRepository;
import com.example.txtreader.util.ChapterSplitter;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.DisplayUtil;
import com.example.txtreader.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Reading state shared by the page mode (TextPageView) and the scroll mode (ScrollPageView): the
 * mapped book file, its charset, the reading offsets in BookInfo and the style settings kept in
 * "reader_settings".
 * <p>
 * Where one mode has its own name for an operation, the first name of each pair below is the one
 * to call; by default it hands on to the second: invalidatePage/updateStatusBar (scroll mode),
 * pageDown/refreshPage and pageUp/goToPreviousPage (page mode).
 */
public abstract class PageReader {

    /**
     * Told of the pinyin of a short selection (onText, the text may be null) and of a tap on the
     * bookmark ribbon (onSegment): markIndex -1 asks to add key ("text%%%%%%offset") to the list
     * that getBookmarks returns, any other index to remove that entry.
     */
    public interface ReaderListener {
        void onText(String text);

        void onSegment(int markIndex, String key);
    }

    public static final int NIGHT_TEXT_COLOR = 0xFF7A7A7A;
    public static final int NIGHT_BACKGROUND_COLOR = 0xFF1E1E1E;

    protected final String tag = getClass().getSimpleName();
    protected Activity activity;
    protected BookInfo bookInfo;
    protected MappedByteBuffer fileBuffer;
    protected SharedPreferences preferences;

    protected int textColor;
    protected int textSize;
    protected int pageWidth;
    protected int pageHeight;
    // gap kept below the text for the progress line, and the header above it
    protected int titleGap;
    protected int headerHeight;
    protected int verticalPadding;
    protected int horizontalPadding;
    protected int lineSpacing;
    // height of the reading area: the scroll mode appends paragraphs at the bottom while its text is
    // at most five of these high, and trims the top once it is taller
    protected int lineHeight;
    protected float letterSpacing;
    // no-break spaces put between characters where the platform has no letter spacing
    protected int indentCount;
    // put before every paragraph
    protected String indentString = "\u3000\u3000";
    // blank lines after each paragraph
    protected int emptyLineCount;
    // px of one sp
    protected float baseTextSize;

    protected boolean showChapterTitle;
    protected String currentChapter;
    protected String previousChapter;
    protected boolean hasBackgroundImage;
    protected int backgroundColor;
    protected boolean hideStatusBar;
    protected boolean hideReadButton;
    protected boolean showTitle;
    protected boolean markEnabled;
    protected boolean firstTimeGuide;
    protected boolean copyMode;
    protected int markIndex = -1;
    protected List<String[]> bookmarks;
    protected int batteryLevel = 100;
    protected ReaderListener listener;
    protected TextToSpeech tts;
    protected boolean ttsReady = true;
    public boolean touching;
    public boolean flinging;
    protected boolean seekPending;

    public PageReader(Activity activity, BookInfo book) {
        this.activity = activity;
        this.bookInfo = book;
        if (TextUtils.isEmpty(book.getCharset())) {
            book.setCharset(ChapterSplitter.detectEncoding(new File(book.getFilePath())));
        }
        try {
            FileChannel channel = new RandomAccessFile(book.getFilePath(), "r").getChannel();
            book.setFileSize(channel.size());
            fileBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            Logger.logError(tag, "cannot map " + book.getFilePath() + ": " + e);
        }
        preferences = activity.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        baseTextSize = activity.getResources().getDisplayMetrics().scaledDensity;
        pageWidth = DisplayUtil.getScreenWidth(activity);
        pageHeight = DisplayUtil.getScreenHeight(activity);
        lineHeight = pageHeight;
        textSize = preferences.getInt("reader_settings_textsize", (int) (18 * baseTextSize));
        lineSpacing = preferences.getInt("reader_settings_linespace", textSize / 2);
        horizontalPadding = preferences.getInt("reader_settings_hmargin", DisplayUtil.dpToPx(activity, 16));
        verticalPadding = preferences.getInt("reader_settings_vmargin", DisplayUtil.dpToPx(activity, 8));
        headerHeight = DisplayUtil.dpToPx(activity, 24);
        titleGap = DisplayUtil.dpToPx(activity, 24);
        emptyLineCount = preferences.getInt("reader_settings_paragraphspace", 0);
        letterSpacing = preferences.getFloat("reader_settings_letterspacing", 0f);
        hideStatusBar = !preferences.getBoolean("status_bar_switch", true);
        showTitle = preferences.getBoolean("show_title_switch", true);
        markEnabled = preferences.getBoolean("book_mark_switch", true);
        hideReadButton = !preferences.getBoolean("read_button_switch", true);
        firstTimeGuide = preferences.getBoolean("if_first_time_read", true);
        bookmarks = BookRepository.loadBookMarkList(activity, book.getFilePath());
        loadColors();
    }

    /**
     * Text and page colours of the current day/night mode. At night fixed dim colours are used;
     * by day the chosen colours and background picture.
     */
    private void loadColors() {
        if (DayNightUtil.isNightMode(activity)) {
            textColor = NIGHT_TEXT_COLOR;
            backgroundColor = NIGHT_BACKGROUND_COLOR;
            hasBackgroundImage = false;
        } else {
            textColor = preferences.getInt("read_text_color", Color.BLACK);
            backgroundColor = preferences.getInt("read_bg_color", 0xFFF5F0E1);
            String photo = preferences.getString("read_background_photo", "");
            hasBackgroundImage = !TextUtils.isEmpty(photo) && new File(photo).exists();
        }
    }

    private String decode(byte[] bytes) {
        try {
            String text = new String(bytes, bookInfo.getCharset());
            while (text.endsWith("\n") || text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            return text;
        } catch (UnsupportedEncodingException e) {
            Logger.logError(tag, "unknown charset " + bookInfo.getCharset());
            return "";
        }
    }

    /** The line at currentOffset, without its line end; currentOffset moves past it. */
    public String nextText() {
        byte[] bytes = ChapterSplitter.readLineBytes(bookInfo.getCharset(), bookInfo.getFileSize(),
                fileBuffer, bookInfo.currentOffset);
        bookInfo.currentOffset += bytes.length;
        return decode(bytes);
    }

    /** The line that ends at startOffset, without its line end; startOffset moves to its start. */
    public String previousText() {
        byte[] bytes = ChapterSplitter.readPreviousLineBytes(bookInfo.getCharset(), fileBuffer,
                (int) bookInfo.startOffset);
        bookInfo.startOffset -= bytes.length;
        return decode(bytes);
    }

    public boolean isAtEnd() {
        return bookInfo.currentOffset >= bookInfo.getFileSize();
    }

    /**
     * Moves to percent (0..100) of the file and shows the text from a line start there, as a raw
     * offset may cut a character: the next line start when moving on, else the one before.
     */
    public void setReadProgress(double percent) {
        long offset = (long) (bookInfo.getFileSize() * percent / 100);
        long next = offset + ChapterSplitter.readLineBytes(bookInfo.getCharset(), bookInfo.getFileSize(),
                fileBuffer, offset).length;
        if (offset > getBookmarkPosition() && next < bookInfo.getFileSize()) {
            offset = next;
        } else {
            offset -= ChapterSplitter.readPreviousLineBytes(bookInfo.getCharset(), fileBuffer, (int) offset).length;
        }
        // the byte before it: after a seek the scroll mode steps one byte on before reading
        bookInfo.startOffset = offset - 1;
        bookInfo.currentOffset = bookInfo.startOffset;
        seekPending = true;
        reloadLines();
        invalidatePage();
    }

    /** Hands the loaded style settings to the views of the mode and applies its colours. */
    public void applySettings() {
        setTextSize(textSize);
        setLineSpacing(lineSpacing);
        setHorizontalMargin(horizontalPadding);
        setVerticalMargin(verticalPadding);
        setLetterSpacing(letterSpacing);
        toggleNightMode();
    }

    public int getTextSize() {
        return textSize;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getHorizontalMargin() {
        return horizontalPadding;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasBackgroundImage() {
        return hasBackgroundImage;
    }

    public List<String[]> getBookmarks() {
        return bookmarks;
    }

    public void setReaderListener(ReaderListener listener) {
        this.listener = listener;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        invalidatePage();
    }

    public void destroy() {
        if (tts != null) {
            tts.shutdown();
        }
    }

    public void setHorizontalMargin(int margin) {
        horizontalPadding = margin;
        preferences.edit().putInt("reader_settings_hmargin", margin).apply();
    }

    public void setVerticalMargin(int margin) {
        verticalPadding = margin;
        preferences.edit().putInt("reader_settings_vmargin", margin).apply();
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        preferences.edit().putInt("reader_settings_linespace", lineSpacing).apply();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        preferences.edit().putInt("reader_settings_textsize", textSize).apply();
    }

    /** Without platform letter spacing, whole no-break spaces stand in for it. */
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        indentCount = Math.round(letterSpacing * 10);
        preferences.edit().putFloat("reader_settings_letterspacing", letterSpacing).apply();
    }

    /** Applies the colours of the day/night mode now in force. */
    public void toggleNightMode() {
        loadColors();
        setTextColor(textColor);
    }

    /** Drops the loaded text above what is shown; the scroll mode keeps count of it itself. */
    public void trimPages(int count) {
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void seekTo(long position) {
    }

    public void setTypeface(Typeface typeface) {
    }

    public void bindPageView(View pageView) {
    }

    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    public boolean onTouchMove(MotionEvent event) {
        return false;
    }

    public boolean onTouchUp(MotionEvent event) {
        return false;
    }

    public double getReadProgress() {
        return bookInfo.getFileSize() == 0 ? 0 : (double) bookInfo.startOffset / bookInfo.getFileSize() * 100;
    }

    /** Where a bookmark or the saved position points: the start of what is shown. */
    public long getBookmarkPosition() {
        return bookInfo.startOffset;
    }

    public String getPageText() {
        return null;
    }

    public String getPageContent() {
        return getPageText();
    }

    public void reloadLines() {
    }

    public void resetPage() {
    }

    public void resetPageLists() {
    }

    public void onResumeReading() {
    }

    public void onLayoutChanged() {
    }

    public void invalidatePage() {
        updateStatusBar();
    }

    public void updateStatusBar() {
    }

    public void pageDown() {
        refreshPage();
    }

    public void refreshPage() {
    }

    public void pageUp() {
        goToPreviousPage();
    }

    public void goToPreviousPage() {
    }

    public String appendNextPage() {
        return null;
    }

    public void onPageShown() {
    }

    public void onPageHidden() {
    }
}
