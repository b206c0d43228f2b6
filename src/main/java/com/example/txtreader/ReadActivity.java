/*
 * Reading flow: onCreate resolves a BookInfo through loadBook, which reads or creates its shelf
 * row through the content provider. openReader then builds a PageReader for the current read_mode,
 * and mode switches and resets replace it the same way at the shown position. Touches go first to
 * the reader and, when it leaves them, to onTap; popup clicks write to reader_settings and then
 * make the reader reapply them. The book object is shared with the reader, which moves its
 * offsets, and saveState writes them back on pause and on finish. A receiver registered only after
 * a book opened keeps the battery level and the clock current.
 */
package com.example.txtreader;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.PageReader;
import com.example.txtreader.model.ScrollPageView;
import com.example.txtreader.model.TextPageView;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.ReaderSettingsPopup;
import com.example.txtreader.ui.TopBottomScrollView;
import com.example.txtreader.util.BookRepository;
import com.example.txtreader.util.ChapterSplitter;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.DisplayUtil;
import com.example.txtreader.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * Reading screen. Opens the book of the "txt_info" extra, or of an ACTION_VIEW Uri, in page mode
 * (TextPageView) or scroll mode (ScrollPageView, read_mode 1), turns pages by the tap zones of
 * page_way, hosts the settings popup, and on leaving writes the reading state to the shelf and
 * hands the book back as "txt_info".
 */
public class ReadActivity extends BoboboAy implements View.OnTouchListener, View.OnClickListener,
        View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, PageReader.ReaderListener {

    /** Half the width of the central menu zone, which is twice as tall as wide. */
    public static int touchZoneRadius;

    /**
     * Request code of the gallery pick that onActivityResult answers.
     */
    private static final int REQUEST_BACKGROUND_IMAGE = 1;
    /**
     * Which value the popup seek bar edits; seekMode holds one of these three.
     */
    private static final int SEEK_BRIGHTNESS = 0;
    private static final int SEEK_TEXT_SIZE = 1;
    private static final int SEEK_LINE_SPACING = 2;
    /**
     * Horizontal margins that the margin button cycles through, e.g. 16dp goes to 32dp and 32dp
     * wraps back to 8dp; the vertical margin is half of each.
     */
    private static final int[] MARGINS_DP = {8, 16, 32};
    /**
     * Letter spacings that the letter spacing button steps through, wrapping from 0.3 back to 0.
     */
    private static final float[] LETTER_SPACINGS = {0f, 0.1f, 0.2f, 0.3f};

    private SharedPreferences prefs;
    private BookInfo book;
    PageReader reader;
    /**
     * Mirrors read_mode == 1 as it was when the current reader was built.
     */
    private boolean scrollMode;
    private View root;
    private ImageView pageImage;
    private TopBottomScrollView scrollView;
    private TextView scrollText;
    private ViewGroup scrollPanel;
    private ReaderSettingsPopup popup;
    private int seekMode = SEEK_BRIGHTNESS;
    /**
     * Distance a finger may travel before a touch counts as a drag and not a tap.
     */
    private int touchSlop;
    private float downX, downY;
    private boolean moved;
    /**
     * Chapter list from book_chapters: entries "title%%%%%%offset" joined by "~~~~~~", read by
     * chapterAt; null until loaded or counted.
     */
    private String chapters;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Level scaled to a percent, e.g. level 45 of scale 50 gives 90; a missing level reads
            // as 0.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                reader.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                        / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            } else {
                // The only other registered action is the minute tick, which redraws the page so
                // its clock moves on.
                reader.invalidatePage();
            }
            pageImage.invalidate();
        }
    };

    /**
     * Watches a scroll until it settles, then loads more text if it stopped at an edge. At the
     * bottom the scroll mode either appends paragraphs or, when its text has grown long, first
     * trims it at the top; the watcher goes on until text is appended or the book ends.
     */
    private final Runnable scrollWatcher = new Runnable() {
        // Scroll position seen at the previous run; -1 means no earlier sample, so the first run
        // always posts again.
        private int lastY = -1;

        @Override
        public void run() {
            int y = scrollView.getScrollY();
            // Still moving: sample again in 100 ms, so loading runs only after two equal readings.
            if (y != lastY) {
                lastY = y;
                scrollView.postDelayed(this, 100);
                return;
            }
            // Reset so that the next watch starts fresh.
            lastY = -1;
            reader.flinging = false;
            ScrollPageView scrollReader = (ScrollPageView) reader;
            // Being unable to scroll further down means the bottom edge; the text length before
            // and after tells whether the reader changed the text.
            if (!scrollView.canScrollVertically(1)) {
                int length = scrollText.length();
                scrollReader.onScrollBottom(scrollView, 0, y);
                if (scrollText.length() != length) {
                    // appended or trimmed at the top: look again once the text is laid out
                    scrollView.postDelayed(this, 100);
                }
            } else if (y == 0) {
                // At the top edge the reader is asked for the text above.
                scrollReader.onScrollTop(scrollView, 0, y);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout inflates with day or night
        // colours.
        setTheme(DayNightUtil.isNightMode(this) ? R.style.dt : R.style.dr);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.read);
        prefs = getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        int launchMode = prefs.getInt("launch_mode", 0);
        // launch_mode 1 locks portrait, 2 locks landscape, and any other value leaves the
        // orientation unspecified.
        setRequestedOrientation(launchMode == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : launchMode == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // E.g. a 1080 x 1920 screen gives 180, a central zone 360 px wide and 720 px tall.
        touchZoneRadius = Math.min(DisplayUtil.getScreenWidth(this), DisplayUtil.getScreenHeight(this)) / 6;
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        root = findViewById(R.id.read_root);
        pageImage = (ImageView) findViewById(R.id.page_image);
        scrollView = (TopBottomScrollView) findViewById(R.id.scroll_view);
        scrollText = (TextView) findViewById(R.id.scroll_text);
        scrollPanel = (ViewGroup) findViewById(R.id.scroll_panel);

        book = loadBook();
        // A missing file or an unreadable Uri ends the activity before any reader or receiver
        // exists, which the reader != null checks in finish and onDestroy rely on.
        if (book == null) {
            finish();
            return;
        }
        openReader(book.startOffset);
        // -1, the value when nothing was ever set, leaves the system brightness.
        applyBrightness(prefs.getInt("reader_settings_brightness", -1));
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(statusReceiver, filter);
        // A book never counted has no word count or chapters yet; countBook fills in both in the
        // background.
        if (TextUtils.isEmpty(book.getWordCount()) || chapters == null) {
            countBook();
        }
    }

    /**
     * The book to read, completed from its shelf row: the charset, the saved position, the word
     * count and the chapters. A book that is not on the shelf is put there.
     */
    private BookInfo loadBook() {
        BookInfo book = (BookInfo) getIntent().getSerializableExtra("txt_info");
        // No extra means the app was opened from another app through the intent's Uri.
        boolean outside = book == null;
        if (outside) {
            Uri uri = getIntent().getData();
            String path = uri == null ? null : FileUtil.getPathFromUri(this, uri);
            // A Uri with no file path behind it is copied into private storage.
            if (path == null && uri != null) {
                path = copySharedBook(uri);
            }
            if (path == null) {
                return null;
            }
            File file = new File(path);
            String name = file.getName();
            // Drops the extension whatever its case, e.g. "Novel.TXT" becomes "Novel".
            if (name.toLowerCase().endsWith(".txt")) {
                name = name.substring(0, name.length() - 4);
            }
            book = new BookInfo(name, path, file.length(), null, null);
        }
        File file = new File(book.getFilePath());
        if (!file.exists()) {
            Toast.makeText(this, String.format(getString(R.string.cf), book.getBookName()),
                    Toast.LENGTH_LONG).show();
            return null;
        }
        // The shelf row is found by file path, the same key that every update in this class uses.
        Cursor cursor = getContentResolver().query(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                new String[]{"book_place1", "book_buf_begin", "book_place2", "book_chapters"},
                "book_path = ?", new String[]{book.getFilePath()}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // A charset already on the passed book wins over the stored one.
            if (TextUtils.isEmpty(book.getCharset())) {
                book.setCharset(cursor.getString(0));
            }
            // Column order follows the projection: 0 charset, 1 saved start, 2 word count, 3
            // chapters.
            book.startOffset = cursor.getLong(1);
            book.setWordCount(cursor.getString(2));
            chapters = cursor.getString(3);
        } else {
            // Not on the shelf: the preview gives the summary (index 0) and the charset (index 1)
            // before the row is inserted.
            String[] preview = FileUtil.readPreview(book.getFilePath());
            book.setSummary(preview[0]);
            book.setCharset(preview[1]);
            book.setFileSize(file.length());
            BookRepository.saveBook(book, getContentResolver());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Tells the shelf, through main_top_pref, that the last book came from outside.
        if (outside) {
            getSharedPreferences("main_top_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean("open_book_outside", true).apply();
        }
        return book;
    }

    /**
     * A shared book without a file path, copied into the app's own storage under its display name
     * (the reader maps a real file); null when it can't be read.
     */
    private String copySharedBook(Uri uri) {
        // Fallback name for when the provider reports no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // new File(name).getName() keeps only the last path part, so the copy always lands
        // directly in getFilesDir().
        File copy = new File(getFilesDir(), new File(name).getName());
        try {
            FileUtil.copyStream(getContentResolver().openInputStream(uri), copy);
        } catch (IOException e) {
            return null;
        }
        return copy.getPath();
    }

    /** Counts the words and finds the chapters off the main thread, then stores both. */
    private void countBook() {
        // Counting and splitting read the whole file, so they run on the pool; the row update
        // happens there too.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String count = String.valueOf(ChapterSplitter.countChars(book));
                final String found = ChapterSplitter.splitChapters(book);
                ContentValues values = new ContentValues();
                values.put("book_place2", count);
                values.put("book_chapters", found);
                getContentResolver().update(TxtReaderContentProvider.BookListUri.CONTENT_URI, values,
                        "book_path = ?", new String[]{book.getFilePath()});
                // The in-memory book and chapters change on the UI thread, where saveState and
                // chapterAt read them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        book.setWordCount(count);
                        chapters = found;
                    }
                });
            }
        });
    }

    /** Shows the book from position in the mode that read_mode names. */
    private void openReader(long position) {
        if (reader != null) {
            // The old reader's speech engine is shut down before the reader is replaced.
            reader.destroy();
        }
        // Each call rereads read_mode, so the mode switch only has to write the preference and
        // call again.
        scrollMode = prefs.getInt("read_mode", 0) == 1;
        pageImage.setVisibility(scrollMode ? View.GONE : View.VISIBLE);
        scrollView.setVisibility(scrollMode ? View.VISIBLE : View.GONE);
        // Both offsets start at position; the reader moves currentOffset forward as it reads.
        book.startOffset = position;
        book.currentOffset = position;
        if (scrollMode) {
            ScrollPageView scrollReader = new ScrollPageView(this, book);
            scrollReader.resetPageLists();
            scrollReader.bindPageView(scrollText);
            scrollReader.setPanelLayout(scrollPanel);
            scrollView.setTopBottomScrollListener(scrollReader);
            // The touch listener goes on the scroll view in scroll mode and on the image in page
            // mode, so onTouch's v is whichever view shows the text.
            scrollView.setOnTouchListener(this);
            scrollText.setLetterSpacing(scrollReader.getLetterSpacing());
            reader = scrollReader;
        } else {
            TextPageView pageReader = new TextPageView(this, book);
            pageReader.pageType = prefs.getInt("page_way", 0);
            pageReader.bindPageView(pageImage);
            pageImage.setOnTouchListener(this);
            reader = pageReader;
        }
        reader.setReaderListener(this);
        // Pushes the stored sizes, margins, spacing and colours into the new reader.
        reader.applySettings();
        reader.setTypeface(loadTypeface());
        // Must follow the reader's creation, as it takes the colours and the picture flag from the
        // reader.
        applyBackground();
        reader.seekTo(position);
        reader.invalidatePage();
    }

    private Typeface loadTypeface() {
        String font = prefs.getString("reader_settings_font", "");
        Typeface typeface = Typeface.DEFAULT;
        // An empty or deleted font path falls back to the default typeface.
        if (!TextUtils.isEmpty(font) && new File(font).exists()) {
            typeface = Typeface.createFromFile(font);
        }
        // Bold is layered over whichever face was chosen.
        return prefs.getBoolean("reader_settings_bold", false) ? Typeface.create(typeface, Typeface.BOLD) : typeface;
    }

    /** The page shows the background picture through the text, or the background colour. */
    private void applyBackground() {
        // At night hasBackgroundImage is false, so the colour is used; createFromPath giving null
        // for an unreadable picture also falls back to the colour.
        Drawable image = reader.hasBackgroundImage()
                ? Drawable.createFromPath(prefs.getString("read_background_photo", "")) : null;
        if (image != null) {
            root.setBackgroundDrawable(image);
        } else {
            root.setBackgroundColor(reader.getBackgroundColor());
        }
    }

    /** Re-reads the colours of the day/night mode and the chosen colours, and redraws. */
    private void applyColors() {
        // toggleNightMode rereads the mode and the chosen colours; it flips nothing itself.
        reader.toggleNightMode();
        applyBackground();
        reader.invalidatePage();
        pageImage.invalidate();
    }

    private void applyBrightness(int percent) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // E.g. -1 hands control back to the system, 0 is raised to 1 and gives 0.01, and 50 gives
        // 0.5.
        params.screenBrightness = percent < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(percent, 1) / 100f;
        getWindow().setAttributes(params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                reader.touching = true;
                reader.flinging = false;
                reader.onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move beyond the slop on either axis makes the whole gesture a drag.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                reader.onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                reader.touching = false;
                boolean taken = reader.onTouchUp(event);
                // A still touch is a tap unless the page reader consumed it; in scroll mode the
                // reader's answer is ignored.
                if (!moved && (!taken || scrollMode)) {
                    onTap(v, event.getX(), event.getY());
                } else if (scrollMode) {
                    // the scroll view flings on by itself; more text loads when it comes to rest
                    reader.flinging = true;
                    scrollView.postDelayed(scrollWatcher, 100);
                }
                pageImage.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                reader.touching = false;
                break;
        }
        // the scroll view scrolls by itself; the page image takes every touch
        return !scrollMode;
    }

    /**
     * The central zone opens the settings; elsewhere page_way decides: 0 the lower half, 1 the
     * right half, 2 the whole page turns to the next page, the rest to the previous one.
     */
    private void onTap(View v, float x, float y) {
        int width = v.getWidth();
        int height = v.getHeight();
        // Central zone: within touchZoneRadius of the centre horizontally and within twice that
        // vertically.
        if (Math.abs(x - width / 2) < touchZoneRadius && Math.abs(y - height / 2) < touchZoneRadius * 2) {
            showSettings();
            return;
        }
        int pageWay = prefs.getInt("page_way", 0);
        // E.g. with page_way 1 on a 1080 px wide page, a tap at x 800 turns forward and one at x
        // 200 turns back.
        boolean next = pageWay == 2 || (pageWay == 1 ? x > width / 2 : y > height / 2);
        if (next) {
            // At the end of the book a forward tap does nothing.
            if (!reader.isAtEnd()) {
                reader.pageDown();
            }
        } else {
            reader.pageUp();
        }
    }

    private void showSettings() {
        // The popup is built once and kept; the activity serves as its click, long click and seek
        // bar listener.
        if (popup == null) {
            popup = new ReaderSettingsPopup(this, this, this, this);
        }
        // Each time the popup opens, the bar moves to the value of the current seekMode.
        popup.seekBar.setProgress(seekProgress());
        popup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }

    private float density() {
        // scaledDensity makes text sizes follow the user's font scale.
        return getResources().getDisplayMetrics().scaledDensity;
    }

    /** The seek bar position (0..100) of the value it now adjusts. */
    private int seekProgress() {
        if (seekMode == SEEK_TEXT_SIZE) {
            // Inverse of onProgressChanged, e.g. 26sp gives (26 - 12) * 100 / 28 = 50.
            return Math.round((reader.getTextSize() / density() - 12) * 100 / 28);
        } else if (seekMode == SEEK_LINE_SPACING) {
            // Spacing as a percent of the text size, e.g. 27 px spacing with 54 px text gives 50.
            return reader.getLineSpacing() * 100 / reader.getTextSize();
        }
        int brightness = prefs.getInt("reader_settings_brightness", -1);
        // A brightness never set shows the bar at 50.
        return brightness < 0 ? 50 : brightness;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from seekProgress reports fromUser false, so moving the bar in code writes
        // nothing back.
        if (!fromUser) {
            return;
        }
        // E.g. progress 50 gives 12 + 14 = 26sp, times the density.
        if (seekMode == SEEK_TEXT_SIZE) {
            // 12sp to 40sp
            reader.setTextSize((int) ((12 + progress * 28 / 100f) * density()));
            reader.resetPage();
        } else if (seekMode == SEEK_LINE_SPACING) {
            // Stored in px, so a later text size change leaves the spacing as it was.
            reader.setLineSpacing(progress * reader.getTextSize() / 100);
            reader.resetPage();
        } else {
            // Brightness is stored as the percent and applied to the window at once.
            prefs.edit().putInt("reader_settings_brightness", progress).apply();
            applyBrightness(progress);
        }
        pageImage.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The three tab buttons refill the popup list with background colours, text colours or
        // fonts.
        if (id == R.id.ds) {
            popup.loadBackgroundColors();
        } else if (id == R.id.dr) {
            popup.loadTextColors();
        } else if (id == R.id.du) {
            popup.loadFonts();
        } else if (id == R.id.dq || id == R.id.dx || id == R.id.dv) {
            // dq picks brightness, dx text size and dv line spacing; the bar then jumps to that
            // value.
            seekMode = id == R.id.dq ? SEEK_BRIGHTNESS : id == R.id.dx ? SEEK_TEXT_SIZE : SEEK_LINE_SPACING;
            popup.seekBar.setProgress(seekProgress());
        } else if (id == R.id.e7) {
            // Saves the opposite mode, then openReader rebuilds at the start of what is shown.
            prefs.edit().putInt("read_mode", scrollMode ? 0 : 1)
                    .putBoolean("scroll_read_switch", !scrollMode).apply();
            openReader(reader.getBookmarkPosition());
        } else if (id == R.id.e4) {
            prefs.edit().putBoolean("reader_settings_bold", !prefs.getBoolean("reader_settings_bold", false)).apply();
            reader.setTypeface(loadTypeface());
            reader.resetPage();
        } else if (id == R.id.e5) {
            // Starts at the smallest margin, so the largest value, or one not in the list, wraps
            // to 8dp.
            int margin = DisplayUtil.dpToPx(this, MARGINS_DP[0]);
            for (int i = 0; i < MARGINS_DP.length - 1; i++) {
                if (reader.getHorizontalMargin() == DisplayUtil.dpToPx(this, MARGINS_DP[i])) {
                    margin = DisplayUtil.dpToPx(this, MARGINS_DP[i + 1]);
                }
            }
            reader.setHorizontalMargin(margin);
            reader.setVerticalMargin(margin / 2);
            reader.resetPage();
        } else if (id == R.id.e6) {
            // Same wrap as the margins: the last spacing, or one not in the list, goes back to 0.
            float spacing = LETTER_SPACINGS[0];
            for (int i = 0; i < LETTER_SPACINGS.length - 1; i++) {
                if (reader.getLetterSpacing() == LETTER_SPACINGS[i]) {
                    spacing = LETTER_SPACINGS[i + 1];
                }
            }
            reader.setLetterSpacing(spacing);
            prefs.edit().putFloat("reader_settings_letterspacing", spacing).apply();
            // Keeps the scroll text in step, as openReader sets its spacing only when it builds a
            // reader.
            scrollText.setLetterSpacing(spacing);
            reader.resetPage();
        } else if (id == R.id.dt) {
            // the same switch as on the shelf; the shelf recreates itself on return
            prefs.edit().putInt("time_mode", DayNightUtil.isNightMode(this) ? 1 : 2)
                    .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                    .commit();
            // commit has finished writing when applyColors rereads the mode.
            applyColors();
        } else if (id == R.id.e_) {
            addUserItem();
        } else if (v.getParent() == popup.colorContainer) {
            String[] colors = ((String) v.getTag()).split(",");
            prefs.edit().putInt("read_bg_color", Color.parseColor(colors[0]))
                    .putInt("read_text_color", Color.parseColor(colors[1]))
                    .putString("read_background_photo", "").apply();
            applyColors();
        } else if (v.getParent() == popup.itemContainer) {
            onItemClick(v);
        }
        pageImage.invalidate();
    }

    /** A swatch or font of the list that the popup shows. */
    private void onItemClick(View v) {
        // A hidden font tab means the list shows fonts; a null tag picks the default font.
        if (popup.fontTab.getVisibility() == View.GONE) {
            prefs.edit().putString("reader_settings_font", v.getTag() == null ? "" : (String) v.getTag()).apply();
            reader.setTypeface(loadTypeface());
            reader.resetPage();
        } else if (Integer.valueOf(R.id.m).equals(popup.fontTab.getTag())) {
            prefs.edit().putInt("read_text_color", ((ColorDrawable) v.getBackground()).getColor()).apply();
            applyColors();
        } else if (v.getTag() instanceof String) {
            prefs.edit().putString("read_background_photo", (String) v.getTag()).apply();
            applyColors();
        } else {
            prefs.edit().putInt("read_bg_color", ((ColorDrawable) v.getBackground()).getColor())
                    .putString("read_background_photo", "").apply();
            applyColors();
        }
    }

    /** Adds a text colour typed as #RRGGBB, or a background picture from the gallery. */
    private void addUserItem() {
        // Outside the text colour list, the add button picks a picture instead.
        if (!Integer.valueOf(R.id.m).equals(popup.fontTab.getTag())) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_BACKGROUND_IMAGE);
            return;
        }
        final EditText input = new EditText(this);
        input.setHint("#RRGGBB");
        new AlertDialog.Builder(this).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color;
                        try {
                            color = Color.parseColor(input.getText().toString().trim());
                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                            // "#12345" and an empty field alike
                            return;
                        }
                        popup.addColorView(color, 0);
                        // Stored as the decimal int text, e.g. opaque red 0xFFFF0000 becomes
                        // "-65536".
                        saveUserItem("read_text_color_user_again", String.valueOf(color));
                        prefs.edit().putInt("read_text_color", color).apply();
                        applyColors();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void saveUserItem(String key, String item) {
        String saved = prefs.getString(key, "");
        // Items are joined with "a~a", e.g. "A" then "B" gives "Aa~aB".
        prefs.edit().putString(key, TextUtils.isEmpty(saved) ? item : saved + "a~a" + item).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick brings no data and changes nothing.
        if (requestCode == REQUEST_BACKGROUND_IMAGE && data != null && data.getData() != null) {
            String path = FileUtil.getPathFromUri(this, data.getData());
            // The picture is stored only when the popup accepted it.
            if (path != null && popup.addBackgroundImage(path, 0)) {
                saveUserItem("read_bg_user_again", path);
                prefs.edit().putString("read_background_photo", path).apply();
                applyColors();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.dt) {
            // back to the automatic day/night of the time of day
            prefs.edit().remove("last_time_mode_change_date").commit();
            applyColors();
        } else {
            // With the keys removed, the new reader falls back to its defaults, e.g. 18sp text
            // with half that as line spacing.
            prefs.edit().remove("reader_settings_textsize").remove("reader_settings_linespace")
                    .remove("reader_settings_hmargin").remove("reader_settings_vmargin")
                    .remove("reader_settings_letterspacing").remove("read_text_color").remove("read_bg_color")
                    .remove("read_background_photo").remove("reader_settings_font").remove("reader_settings_bold")
                    .remove("reader_settings_brightness").apply();
            applyBrightness(-1);
            // Reopened at the shown position so that the defaults are laid out from there.
            openReader(reader.getBookmarkPosition());
        }
        // Long clicks are always consumed, so no click follows.
        return true;
    }

    @Override
    public void onText(String text) {
        // A null text shows nothing.
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSegment(int markIndex, String key) {
        // -1 adds the key split into text and offset; any other value removes that entry.
        if (markIndex == -1) {
            reader.getBookmarks().add(key.split("%%%%%%"));
        } else {
            reader.getBookmarks().remove(markIndex);
        }
    }

    /** The title of the chapter that position lies in, from book_chapters. */
    private String chapterAt(long position) {
        String title = null;
        if (!TextUtils.isEmpty(chapters)) {
            // Chapters are scanned in stored order and the loop stops at the first that starts
            // after position, so title is the last one starting at or before it. E.g. starts 0,
            // 500 and 1200 with position 800 give the second; a position before the first chapter
            // gives null.
            for (String chapter : chapters.split("~~~~~~")) {
                String[] parts = chapter.split("%%%%%%");
                if (Long.parseLong(parts[1]) > position) {
                    break;
                }
                title = parts[0];
            }
        }
        return title;
    }

    /** Writes the position, progress and chapter of the book to its shelf row. */
    private void saveState() {
        long position = reader.getBookmarkPosition();
        // Progress is cut to two decimals, e.g. 33.3333 becomes 33.33.
        double progress = new BigDecimal(reader.getReadProgress()).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
        // Read before startOffset is overwritten; the reader keeps currentOffset past the text it
        // loaded.
        long end = book.currentOffset;
        book.startOffset = position;
        book.setReadProgress(progress);
        book.setCurrentChapter(chapterAt(position));
        ContentValues values = new ContentValues();
        values.put("book_buf_begin", position);
        values.put("book_buf_end", end);
        values.put("book_progress", progress);
        values.put("current_chapter_title", book.getCurrentChapter());
        // The charset is saved so that the next open skips detection.
        values.put("book_place1", book.getCharset());
        values.put("last_read_time", System.currentTimeMillis());
        getContentResolver().update(TxtReaderContentProvider.BookListUri.CONTENT_URI, values,
                "book_path = ?", new String[]{book.getFilePath()});
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reader != null) {
            // the clock and the battery may have changed while away
            reader.onResumeReading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity saves in finish instead, so the state is written once.
        if (reader != null && !isFinishing()) {
            saveState();
        }
    }

    @Override
    public void finish() {
        if (reader != null) {
            saveState();
            // The caller gets the book with its new offset, progress and chapter as txt_info.
            setResult(RESULT_OK, new Intent().putExtra("txt_info", book));
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reader != null) {
            // Paired with onCreate, which registers and builds only when a book opened.
            unregisterReceiver(statusReceiver);
            reader.destroy();
        }
    }
}
