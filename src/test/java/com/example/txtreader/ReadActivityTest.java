/*
 * Drives ReadActivity under Robolectric on a 360×640 dp xhdpi screen. It covers opening from the
 * shelf and from another app's file or content URI, page turning in paged and scroll modes,
 * several charsets, bookmarks, selection actions, the first-use guide, the settings popup and
 * day-night switching. Each test writes a book with TestSupport, wraps it in a BookInfo extra with
 * open, and starts it with start, which shows the window and drains the main looper before
 * assertions read the reader's fields. Input is sent as down/up touch pairs at fixed zones, and
 * leave finishes the activity to read back the BookInfo it returns, while stored state is checked
 * through TestSupport.shelf and the reader_settings preferences that setUp seeds.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.PageReader;
import com.example.txtreader.model.ScrollPageView;
import com.example.txtreader.model.TextPageView;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.ReaderSettingsPopup;
import com.example.txtreader.util.ChapterSplitter;
import com.example.txtreader.util.DayNightUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing and text measuring real, so line counts per page and the
 * pixel read from getPageBitmap carry actual values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadActivityTest {
    /**
     * Two chapters of 40 paragraphs each, every heading ending in CRLF; the shelf test expects
     * book_place2 to be this string's length with each CRLF removed and the first heading to start
     * at offset 0.
     */
    private static final String BOOK = "第一章 开始\r\n" + TestSupport.paragraphs("　　前文", 40)
            + "第二章 继续\r\n" + TestSupport.paragraphs("　　后文", 40);
    /** 3600 bytes in UTF-8: longer than the 3000 bytes that one read of a line scans. */
    private static final String LONG_PARAGRAPH = new String(new char[1200]).replace('\0', '长');
    /**
     * Storage folder from TestSupport under which every book is written; reassigned before each
     * test.
     */
    private File root;
    /**
     * The reader_settings preferences the activity reads; tests change them with commit, which
     * writes synchronously, so the next started activity sees the new values.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        root = TestSupport.storage();
        prefs = TestSupport.app().getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        // Marking the guide as seen keeps its dialogs from swallowing the first page turn, which
        // firstUseGuideWalksTwoDialogsOnce relies on by removing the key; time_mode and its change
        // day are pinned to 1 and today's day of month so every test starts from the same stored
        // values.
        prefs.edit().putBoolean("if_first_time_read", false).putInt("time_mode", 1)
                .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
    }

    private File book(String name, String charset) throws Exception {
        // Writes BOOK in the given charset into the 书 subfolder, so calling it again with the same
        // name rewrites the same file.
        return TestSupport.write(new File(root, "书"), name, BOOK, charset);
    }

    private static Intent open(File file) {
        // The name is the file name with every .txt removed, e.g. 围城.txt gives 围城, and the size is
        // the byte length on disk; the two nulls leave those fields unset.
        BookInfo book = new BookInfo(file.getName().replace(".txt", ""), file.getPath(), file.length(), null, null);
        // The book travels under the txt_info extra, the same key leave reads back from the result
        // intent.
        return new Intent(TestSupport.app(), ReadActivity.class).putExtra("txt_info", book);
    }

    private static ReadActivity start(Intent intent) {
        // setup runs create, start and resume; visible attaches the window so views are measured
        // and the page has a real size before any tap lands on it.
        ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().visible().get();
        // Runs everything posted to the main looper during startup, so assertions see the settled
        // first page.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static TextPageView page(ReadActivity activity) {
        // Valid only in paged mode; in scroll mode reader is a ScrollPageView and this cast throws
        // ClassCastException.
        return (TextPageView) activity.reader;
    }

    private static View pageView(ReadActivity activity) {
        return activity.findViewById(R.id.page_image);
    }

    /**
     * Sends one down and one up at the same point, the up stamped holdMillis after the down; the
     * tests pass 50 for a tap and 800 for a long press, then idle the looper so handlers run
     * before the next assertion.
     */
    private static void touch(View view, float x, float y, long holdMillis) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        try {
            // The thread also waits in real time for the hold; an interrupt fails the test instead
            // of being swallowed.
            Thread.sleep(holdMillis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void next(ReadActivity activity) {
        View view = pageView(activity);
        // Centered, 20 px above the bottom edge: the zone the tests use to turn forward.
        touch(view, view.getWidth() / 2f, view.getHeight() - 20, 50);
    }

    private static void previous(ReadActivity activity) {
        View view = pageView(activity);
        // Centered, 60 px below the top edge: the zone the tests use to turn back.
        touch(view, view.getWidth() / 2f, 60, 50);
    }

    /** Taps the first shelf row; returns the intent the shelf started for its result. */
    private static Intent openFirstRow(MainActivity main) {
        // The list must be laid out before row views exist; half of row 0's bottom lands inside
        // that row when it starts at the top.
        RecyclerView list = TestSupport.layOut((RecyclerView) main.findViewById(R.id.ec), 720, 1280);
        touch(list, 100, list.findViewHolderForAdapterPosition(0).itemView.getBottom() / 2f, 50);
        // The shelf starts the reader for a result, so the intent comes from the
        // started-for-result record.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static BookInfo leave(ReadActivity activity) {
        // The result is read after finish, so whatever the reader sets while finishing is
        // included.
        activity.finish();
        return (BookInfo) shadowOf(activity).getResultIntent().getSerializableExtra("txt_info");
    }

    @Test
    public void shelfOpensBookAndShowsProgressAfterReading() throws Exception {
        final File file = book("围城.txt", "GBK");
        TestSupport.shelve(file, "GBK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is reused exactly as the shelf built it, so the reader receives the shelf's
        // own extras.
        Intent started = openFirstRow(main);
        assertEquals(ReadActivity.class.getName(), started.getComponent().getClassName());
        ReadActivity reader = start(started);
        assertTrue(page(reader).getPageText().startsWith("第一章 开始"));
        next(reader);
        next(reader);
        // Two turns forward and one back leave the second page, so the saved position must be past
        // 0.
        previous(reader);
        long position = page(reader).getBookmarkPosition();
        assertTrue(position > 0);
        // Chapter splitting completes asynchronously, so the test polls until book_chapters is
        // stored.
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return TestSupport.shelf("book_chapters", file) != null;
            }
        });
        Intent result = new Intent().putExtra("txt_info", leave(reader));
        // Each chapter is stored as title, %%%%%%, start offset, with chapters joined by ~~~~~~.
        assertTrue(TestSupport.shelf("book_chapters", file).matches("第一章 开始%%%%%%0~~~~~~第二章 继续%%%%%%\\d+"));
        assertEquals("第一章 开始", TestSupport.shelf("current_chapter_title", file));
        // For BOOK this is the count of characters with every CRLF pair dropped.
        assertEquals(String.valueOf(BOOK.replace("\r\n", "").length()), TestSupport.shelf("book_place2", file));

        assertEquals(String.valueOf(position), TestSupport.shelf("book_buf_begin", file));
        double progress = Double.parseDouble(TestSupport.shelf("book_progress", file));
        assertTrue(progress > 0 && progress < 100);
        // Delivering the result must refresh row 0, whose status starts with the exact stored
        // progress value.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        RecyclerView list = TestSupport.layOut((RecyclerView) main.findViewById(R.id.ec), 720, 1280);
        TextView status = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.d_);
        assertTrue(status.getText().toString().startsWith("阅读至 " + progress + "%\n字数:"));

        // Opened without the shelf's intent, the reader still restores the stored position for
        // this file.
        ReadActivity again = start(open(file));
        assertEquals(position, page(again).getBookmarkPosition());
    }

    @Test
    public void pagesTurnByZonesAndChapterHeadingStartsPage() throws Exception {
        ReadActivity activity = start(open(book("三体.txt", "GBK")));
        TextPageView page = page(activity);
        assertEquals("第一章 开始", page.lines.get(0).trim());
        assertNull(page.lines.get(1));
        long first = page.getBookmarkPosition();
        next(activity);
        long second = page.getBookmarkPosition();
        next(activity);
        // Forward then back lands on identical offsets, so turning is reversible in both
        // directions.
        previous(activity);
        assertEquals(second, page.getBookmarkPosition());
        previous(activity);
        assertEquals(first, page.getBookmarkPosition());

        String lastOfChapter = null;
        // Turns until the second heading shows; lastOfChapter keeps the page before it.
        while (!page.getPageText().contains("第二章 继续")) {
            lastOfChapter = page.getPageText();
            next(activity);
        }
        // That page ends with paragraph 40, so no text of chapter two is pulled onto chapter one's
        // last page.
        assertTrue(lastOfChapter.endsWith("前文40，这是一段用来测试阅读器的正文内容，文字足够长。\r\n"));
        assertEquals("第二章 继续", page.lines.get(0).trim());
        long chapterStart = page.getBookmarkPosition();
        // Going back from the chapter start must rebuild the same page text, and forward again
        // must land on the same offset.
        previous(activity);
        assertEquals(lastOfChapter, page.getPageText());
        next(activity);
        assertEquals(chapterStart, page.getBookmarkPosition());

        // with paragraph spacing the page content is the page shown, without its blank-line marks
        prefs.edit().putInt("page_way", 1).putInt("reader_settings_paragraphspace", 1).commit();
        // book rewrites the same file; the earlier activity was never finished, and the new one
        // must open at the same first offset.
        ReadActivity sideways = start(open(book("三体.txt", "GBK")));
        String shown = page(sideways).getPageText();
        assertTrue(shown.contains("前文1，") && !shown.contains("%%%%%%"));
        assertEquals(shown, page(sideways).getPageContent());
        assertEquals(first, page(sideways).getBookmarkPosition());
        View view = pageView(sideways);
        // With page_way 1, a tap at the right edge at mid height turns the page.
        touch(view, view.getWidth() - 10, view.getHeight() / 2f, 50);
        assertNotEquals(first, page(sideways).getBookmarkPosition());

        // a paragraph longer than the scan limit leaves the limit as it was
        long limit = ChapterSplitter.maxScanBytes;
        start(open(TestSupport.write(root, "长段.txt", LONG_PARAGRAPH, "UTF-8")));
        // maxScanBytes is static, so any change here would carry into every later test in the
        // process.
        assertEquals(limit, ChapterSplitter.maxScanBytes);
    }

    @Test
    public void charsetsDecodeAndProgressFollowsOffset() throws Exception {
        // Every pass writes identical text, so only decoding differs between charsets.
        for (String charset : new String[]{"GBK", "UTF-8", "UTF-16"}) {
            File file = book(charset + ".txt", charset);
            if (charset.equals("UTF-16")) { // a download cut off inside its last character
                // Cutting one byte leaves an odd length, half of a UTF-16 code unit at the end,
                // which the reader must still open and read to the end.
                FileChannel.open(file.toPath(), StandardOpenOption.WRITE).truncate(file.length() - 1).close();
            }
            ReadActivity activity = start(open(file));
            TextPageView page = page(activity);
            assertTrue(page.lines.get(2).contains("前文1，这是一段用来测试阅读器的"));
            // Turning starts only once the file's record holds book_place2.
            TestSupport.await(() -> TestSupport.shelf("book_place2", file) != null);
            next(activity);
            double progress = leave(activity).getReadProgress();
            double end = Double.parseDouble(TestSupport.shelf("book_buf_end", file));
            // Progress must be book_buf_end × 100 / file bytes; e.g. an end of 3000 in a
            // 60000-byte file gives 5.0, allowed to differ by 0.01.
            assertEquals(end * 100 / file.length(), progress, 0.01);

            // Reopened at its stored place, the book is turned until isAtEnd, and progress must
            // then be exactly 100, the truncated UTF-16 file included.
            ReadActivity last = start(open(file));
            while (!last.reader.isAtEnd()) {
                next(last);
            }
            assertEquals(100.0, leave(last).getReadProgress(), 0);
        }
    }

    @Test
    public void scrollModeShowsPanelAndLoadsMoreAtBothEnds() throws Exception {
        // read_mode 1 makes the reader a ScrollPageView instead of the paged view.
        prefs.edit().putInt("read_mode", 1).commit();
        File file = TestSupport.write(root, "长篇.txt", TestSupport.paragraphs("段", 150), "UTF-8");
        ReadActivity activity = start(open(file));
        assertTrue(activity.reader instanceof ScrollPageView);
        TextView text = (TextView) activity.findViewById(R.id.scroll_text);
        // The first load of a 150-paragraph book reaches paragraph 100 but not 101.
        assertTrue(text.getText().toString().contains("段100，"));
        assertFalse(text.getText().toString().contains("段101，"));
        assertEquals("长篇", ((TextView) activity.findViewById(R.id.d0)).getText().toString());
        // A book just opened shows its progress with two decimals.
        assertEquals("0.00%", ((TextView) activity.findViewById(R.id.cz)).getText().toString());

        View scroll = activity.findViewById(R.id.scroll_view);
        // Scrolled to the end of the loaded text, the drag from 900 up to 500 in 60 ms pushes past
        // it.
        scroll.scrollTo(0, text.getHeight());
        long time = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 900, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_MOVE, 300, 500, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 300, 500, 0));
        // Twenty idles of 100 ms advance the looper two seconds, letting the fling and the load it
        // triggers complete.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(text.getText().toString().contains("段150，"));

        long middle = file.length() / 2;
        prefs.edit().putInt("read_mode", 1).commit();
        Intent intent = open(file);
        ((BookInfo) intent.getSerializableExtra("txt_info")).startOffset = middle;
        // Every shelf row is deleted first, leaving startOffset as the only saved place for this
        // file.
        TestSupport.resolver().delete(TxtReaderContentProvider.BookListUri.CONTENT_URI, null, null);
        ReadActivity fromMiddle = start(intent);
        ScrollPageView reader = (ScrollPageView) fromMiddle.reader;
        TextView middleText = (TextView) fromMiddle.findViewById(R.id.scroll_text);
        String firstShown = middleText.getText().toString();
        // Calling onScrollTop directly stands for reaching the top; the text must grow and end
        // with what was shown, so earlier text is put in front.
        reader.onScrollTop(fromMiddle.findViewById(R.id.scroll_view), 0, 0);
        assertTrue(middleText.getText().length() > firstShown.length());
        assertTrue(middleText.getText().toString().endsWith(firstShown));

        // a book of a few short lines, under twenty characters in all, keeps its place on leaving
        File tiny = TestSupport.write(root, "短句.txt", "甲乙\r\n丙丁\r\n", "UTF-8");
        assertEquals(0, leave(start(open(tiny))).startOffset);

        // taps in the next and previous zones move by about 1% and show whole GBK lines from the top
        File gbk = TestSupport.write(root, "翻页.txt", TestSupport.paragraphs("段", 300), "GBK");
        ReadActivity paged = start(open(gbk));
        View pagedScroll = paged.findViewById(R.id.scroll_view);
        // Scrolling one viewport down first leaves room for the backward tap later.
        pagedScroll.scrollTo(0, pagedScroll.getHeight());
        long read = paged.reader.getBookmarkPosition();
        touch(pagedScroll, pagedScroll.getWidth() / 2f, pagedScroll.getHeight() - 20, 50);
        long ahead = paged.reader.getBookmarkPosition();
        // A forward tap moves ahead by less than gbk.length()/50, i.e. under 2% of the file's
        // bytes.
        assertTrue(ahead > read && ahead < read + gbk.length() / 50);
        // The text at the new top must be exactly one whole paragraph, not a line cut
        // mid-character.
        assertTrue(paged.reader.getPageText().matches("段\\d+，这是一段用来测试阅读器的正文内容，文字足够长。"));
        touch(pagedScroll, pagedScroll.getWidth() / 2f, 60, 50);
        // The backward tap must come back to within 1% of the file's bytes of the earlier place.
        assertTrue(Math.abs(paged.reader.getBookmarkPosition() - read) < gbk.length() / 100);
        assertTrue(paged.reader.getPageText().matches("段\\d+，这是一段用来测试阅读器的正文内容，文字足够长。"));

        // a seek back to the start of a paragraph longer than the scan limit leaves the limit as it was
        long limit = ChapterSplitter.maxScanBytes;
        ReadActivity seeking = start(open(TestSupport.write(root, "长段.txt", LONG_PARAGRAPH, "UTF-8")));
        View seekingScroll = seeking.findViewById(R.id.scroll_view);
        // A backward tap right at the start forces the seek to the start of the long paragraph.
        touch(seekingScroll, seekingScroll.getWidth() / 2f, 60, 50);
        assertEquals(limit, ChapterSplitter.maxScanBytes);
    }

    @Test
    public void bookmarkTogglesAndPersists() throws Exception {
        File file = book("书签.txt", "UTF-8");
        ReadActivity activity = start(open(file));
        next(activity);
        TextPageView page = page(activity);
        // A tap on the center of markRect toggles the bookmark for the current page.
        touch(pageView(activity), page.markRect.centerX(), page.markRect.centerY(), 50);
        assertEquals(1, page.getBookmarks().size());
        // Element 1 of a bookmark entry holds the page offset as a string.
        assertEquals(String.valueOf(page.getBookmarkPosition()), page.getBookmarks().get(0)[1]);
        leave(activity);

        ReadActivity again = start(open(file));
        TextPageView reopened = page(again);
        assertEquals(1, reopened.getBookmarks().size());
        touch(pageView(again), reopened.markRect.centerX(), reopened.markRect.centerY(), 50);
        assertEquals(0, reopened.getBookmarks().size());
        leave(again);
        // With the only bookmark removed, the record holds an empty string.
        assertEquals("", TestSupport.shelf("book_marks", file));
    }

    @Test
    public void longPressCopiesReadsAloudAndShowsPinyin() throws Exception {
        ReadActivity activity = start(open(book("复制.txt", "UTF-8")));
        TextPageView page = page(activity);
        View view = pageView(activity);
        // Line height is estimated as view height over line count plus six; four such heights
        // below markRect land in body text.
        float lineHeight = view.getHeight() / (float) (page.lines.size() + 6);
        touch(view, 150, page.markRect.bottom + lineHeight * 4, 800);
        assertNotNull(page.copyButtonRect);
        String selected = page.copiedText.toString();
        // A long press selects one or two characters.
        assertTrue(selected.length() > 0 && selected.length() <= 2);

        touch(view, page.pinyinButtonRect.centerX(), page.pinyinButtonRect.centerY(), 50);
        // The pinyin toast is lowercase letters followed by a tone digit from 1 to 5.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("[a-z]+[1-5].*"));

        touch(view, page.readButtonRect.centerX(), page.readButtonRect.centerY(), 50);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init success is delivered by hand; only after it is the last spoken text checked against
        // the selection.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(selected, shadowOf(tts).getLastSpokenText());

        touch(view, page.copyButtonRect.centerX(), page.copyButtonRect.centerY(), 50);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // widened past two characters, the selection has no pinyin button, where it stood too
        touch(view, 150, page.markRect.bottom + lineHeight * 4, 800);
        // The button's rect is copied now because the field is replaced once the selection grows.
        RectF pinyin = new RectF(page.pinyinButtonRect);
        long time = SystemClock.uptimeMillis();
        float x = page.bottomHandleRect.centerX(), y = page.bottomHandleRect.centerY();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are no move events: the handle goes from its center to two lines lower in one up
        // event.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y + lineHeight * 2, 0));
        assertTrue(page.copiedText.length() > 2);
        int toasts = ShadowToast.shownToastCount();
        touch(view, pinyin.centerX(), pinyin.centerY(), 50);
        // An unchanged toast count shows that tapping the old pinyin spot did nothing.
        assertEquals(toasts, ShadowToast.shownToastCount());
        activity.finish();
    }

    @Test
    public void firstUseGuideWalksTwoDialogsOnce() throws Exception {
        prefs.edit().remove("if_first_time_read").commit();
        File file = book("向导.txt", "UTF-8");
        ReadActivity activity = start(open(file));
        long start = page(activity).getBookmarkPosition();
        next(activity);
        // The guide dialog takes the first tap, so the page does not move.
        assertEquals(start, page(activity).getBookmarkPosition());
        // Two dialogs come in turn; button1 is the positive button of each.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("if_first_time_read", true));
        next(activity);
        assertNotEquals(start, page(activity).getBookmarkPosition());
    }

    private static ReaderSettingsPopup popup(ReadActivity activity) {
        View view = pageView(activity);
        // A tap in the middle of the page opens the settings popup instead of turning.
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 50);
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ReaderSettingsPopup) popup;
    }

    private static void seek(ReaderSettingsPopup popup, int mode, int progress) {
        popup.getContentView().findViewById(mode).performClick();
        // After clicking the view with the given id, the seek bar listener is called directly with
        // fromUser true, as a drag would call it.
        shadowOf(popup.seekBar).getOnSeekBarChangeListener().onProgressChanged(popup.seekBar, progress, true);
    }

    @Test
    public void settingsPopupAppliesAtOnceAndKeepsForNextBook() throws Exception {
        ReadActivity activity = start(open(book("样式.txt", "UTF-8")));
        int lines = page(activity).lines.size();
        ReaderSettingsPopup popup = popup(activity);
        seek(popup, R.id.dx, 90);
        // Progress 90 on the first control must leave fewer lines per page.
        assertTrue(page(activity).lines.size() < lines);
        seek(popup, R.id.dq, 30);
        // Progress 30 on the second control gives a window brightness of 0.3.
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001);

        popup.backgroundTab.performClick();
        // Picking the third swatch must recolor both the root background and the drawn page
        // bitmap.
        popup.itemContainer.getChildAt(2).performClick();
        int green = Color.parseColor("#CCE8CF");
        assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.read_root).getBackground()).getColor());
        assertEquals(green, page(activity).getPageBitmap().getPixel(1, 1));
        // The popup's own background stays fully opaque after the change.
        assertEquals(0xFF, Color.alpha(((ColorDrawable) popup.getContentView().getBackground()).getColor()));
        popup.textColorTab.performClick();
        popup.fontTab.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must not write read_text_color_user_again.
        assertFalse(prefs.contains("read_text_color_user_again"));
        // The page mode button switches the live reader to scroll mode and shows the scroll view.
        popup.pageModeButton.performClick();
        assertTrue(activity.reader instanceof ScrollPageView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_view).getVisibility());
        activity.finish();

        // read_mode is set back to paged so page can cast; fewer lines and the green background
        // must carry over to the next book.
        prefs.edit().putInt("read_mode", 0).commit();
        ReadActivity next = start(open(book("下一本.txt", "UTF-8")));
        assertTrue(page(next).lines.size() < lines);
        assertEquals(green, page(next).getBackgroundColor());
    }

    @Test
    public void dayNightSwitchInReaderRecreatesShelf() throws Exception {
        TestSupport.shelve(book("夜间.txt", "UTF-8"), "UTF-8");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = openFirstRow(main);
        ReadActivity activity = start(started);
        popup(activity).getContentView().findViewById(R.id.dt).performClick();
        assertTrue(DayNightUtil.isNightMode(activity));
        // In night mode the page is drawn with PageReader.NIGHT_BACKGROUND_COLOR.
        assertEquals(PageReader.NIGHT_BACKGROUND_COLOR, page(activity).getBackgroundColor());
        Intent result = new Intent().putExtra("txt_info", leave(activity));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // On receiving the result the shelf recreates itself: it is destroyed while changing
        // configurations.
        assertTrue(main.isChangingConfigurations() && main.isDestroyed());
    }

    @Test
    public void textFromAnotherAppOpensAndJoinsShelf() throws Exception {
        File file = book("外部.txt", "GBK");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The shelf is paused while the other app's file opens, then resumed to see that book.
        main.pause();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        // A plain-text VIEW intent must resolve to ReadActivity through the manifest.
        assertEquals(ReadActivity.class.getName(), TestSupport.app().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ReadActivity activity = start(view);
        assertTrue(page(activity).getPageText().startsWith("第一章 开始"));
        // Opening from outside stores a shelf record named from the file name without .txt.
        assertEquals("外部", TestSupport.shelf("book_name", file));

        main.resume();
        final RecyclerView list = (RecyclerView) main.get().findViewById(R.id.ec);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // The resumed shelf must list exactly the one book opened from outside.
                return list.getAdapter().getItemCount() == 1;
            }
        });
        // After the shelf takes that book in, open_book_outside is false.
        assertFalse(main.get().getSharedPreferences("main_top_pref", Context.MODE_PRIVATE)
                .getBoolean("open_book_outside", true));

        // Registers SharingProvider under the authority shared; the URI's path is the file path,
        // which openFile opens again.
        Robolectric.setupContentProvider(SharingProvider.class, "shared");
        File shared = book("分享.txt", "GBK");
        ReadActivity fromUri = start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://shared" + shared.getPath()), "text/plain"));
        assertTrue(page(fromUri).getPageText().startsWith("第一章 开始"));
    }

    /** Shares a file as a FileProvider does: by display name and size alone, with no _data column. */
    public static class SharingProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The display name, the URI's last segment such as 分享.txt, is returned only when asked
            // for; any other projection gets one row with no columns.
            boolean named = Arrays.asList(projection).contains(OpenableColumns.DISPLAY_NAME);
            MatrixCursor cursor = new MatrixCursor(named ? new String[]{OpenableColumns.DISPLAY_NAME} : new String[0]);
            cursor.addRow(named ? new Object[]{uri.getLastPathSegment()} : new Object[0]);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // getPath leaves out the authority, giving back the absolute file path, opened
            // read-only.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider be set up for the test.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are refused: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
