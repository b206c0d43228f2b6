package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.ui.RecyclerItemTouchListener;
import com.example.txtreader.ui.SlidingButtonView;
import com.example.txtreader.ui.StatusBarUtil;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.DisplayUtil;
import com.example.txtreader.util.FileUtil;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.PermissionUtil;
import com.example.txtreader.util.StorageUtils;
import com.example.txtreader.util.TextUtils2;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The activity is itself the listener for app bar offsets, clicks, search-box focus and touch, and
 * drawer layout passes, so the callbacks below serve every view registered in bindListeners and
 * tell views apart by id where needed.
 */
public class MainActivity extends BoboboAy implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * View references filled by bindViews; they stay null until it runs, so bindListeners and
     * initToolbar must be called after it.
     */
    private AppBarLayout                            appBarLayout;
    private FloatingActionButton                    fab;
    private Toolbar                                 toolbar;
    private ImageView                               topImageView;
    private RecyclerView                            bookRecyclerView;
    private NavigationView                          navigationView;
    private DrawerLayout                            drawerLayout;
    private ImageButton                             menuButton;
    private TextView                                clearButton;
    private EditText                                searchEditText;
    private Vibrator                                vibrator;

    /**
     * True only in the launch that found "if_first_time_open" still unset; scanBooks reads it to
     * insert without per-file lookups and sets it back to false when it ends.
     */
    private boolean                                 firstOpen = false;

    /**
     * Set to this activity in onCreate; the anonymous listeners use it for toasts, intents and
     * preferences.
     */
    private Context                                 context;
    /**
     * The "main_top_pref" file: first-launch flag, last scan start time, last_version, saved
     * search text, header picture path, import mode and the one-time hint flag.
     */
    private SharedPreferences                       prefs;

    private ContentResolver                         contentResolver;
    private BookListAdapter                         bookAdapter;
    /**
     * Backing list of the adapter, rebuilt in place by loadBooks: unfinished books newest first,
     * then finished books. Every change to it must be followed by a notify call on bookAdapter.
     */
    private List<BookInfo>                          bookList;
    private String                                  versionName;
    /**
     * Pending inserts queued by addBook during a scan; scanBooks creates a new list per scan, and
     * it is flushed at 400 entries and once more when the scan ends.
     */
    private ArrayList<ContentProviderOperation>     batchOperations;

    /**
     * Static, so it outlives this instance across recreations. True from the start of a
     * first-launch scan until a volume has been walked; showImportDialog refuses to start an
     * import while it is set.
     */
    public static boolean                           importing  = false;
    /**
     * Static guard against overlapping scans; the long-press rescan starts only when it is false.
     */
    public static boolean                           scanInProgress = false;
    /**
     * Request code of the permission request made in onCreate; its grant starts the scan in
     * onRequestPermissionsResult.
     */
    private final int                               STORAGE_PERMISSION_REQUEST = 100;
    /**
     * True below API 23, when the request in onCreate reports success, or after a grant arrives;
     * the FAB opens the import dialog only when it is set.
     */
    private boolean                                 hasStoragePermission = false;
    /**
     * Request code used when the FAB asks again; its grant scans first and then opens the import
     * dialog.
     */
    private final int                               RETRY_PERMISSION_REQUEST = 101;

    /**
     * Path of the user's header picture; null means the built-in drawable is shown.
     */
    private String                                  topPicturePath;
    /**
     * The bitmap shown in the header; it is recycled before a new picture is loaded or the default
     * is restored.
     */
    private Bitmap                                  topBitmap;
    /**
     * Cached once; used for the drawer width and for cropping the header picture to the screen's
     * aspect.
     */
    private int                                     screenWidth;
    private float                                   touchStartX, touchStartY;
    /**
     * Raw screen coordinates of the previous touch event, from which onTouch computes each drag
     * step of the search box.
     */
    private float                                   lastTouchX, lastTouchY;
    /**
     * False until the first window focus change loads the header picture; it also keeps the
     * small-picture toast from showing for that first load.
     */
    private boolean                                 topPictureLoaded = false;
    /**
     * Index that onActivityResult replaces or moves when the reader returns a book.
     */
    private int                                     selectedPosition;
    /**
     * Mode captured when the activity was created; compared with the current mode when the reader
     * returns to decide whether to recreate.
     */
    private Boolean                                 nightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle carrying "recreate" means a rotation or recreate(), as onSaveInstanceState puts
        // that key whenever it saves state; such restarts skip the pruning and scanning threads
        // below.
        boolean isActivityRecreation = savedInstanceState != null
                ? savedInstanceState.getBoolean("recreate") : false;

        // The theme must be set before setContentView so the inflated layout takes the night or
        // day styles.
        nightMode = DayNightUtil.isNightMode(this);
        if(nightMode) {
            setTheme(R.style.dt);
        }else {
            setTheme(R.style.dr);
        }
        setContentView(R.layout.a1);

        StatusBarUtil.setStatusBarColor(this);

        context = this;

        // Must be read before bindViews, which sizes the drawer header from it.
        screenWidth = DisplayUtil.getScreenWidth(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        PackageManager packageManager = getPackageManager();
        // The version name is shown in the drawer header by bindViews; when the own package cannot
        // be found, "1.0" is shown instead.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
        }
        contentResolver = getContentResolver();
        // Most persisted state of this screen lives in this file; reader options come from the
        // separate "reader_settings" file.
        prefs = getSharedPreferences("main_top_pref", Context.MODE_PRIVATE);

        // The flag is written false at once, so only this launch sees firstOpen true, even if its
        // first scan is cut short; any later launch scans with per-file lookups.
        if(prefs.getBoolean("if_first_time_open", true)) {
            firstOpen = true;
            prefs.edit().putBoolean("if_first_time_open", false).apply();
        }

        // Below API 23 the permission is granted at install, so no request is made. Otherwise the
        // boolean from PermissionUtil is taken as the grant state; when it is false, a grant later
        // arrives in onRequestPermissionsResult with code 100, which starts the scan there
        // instead.
        hasStoragePermission = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                || PermissionUtil.requestPermission(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, R.string.co, STORAGE_PERMISSION_REQUEST);

        // Stale records are pruned at most once a day or whenever the stored
        // version is below 20, and never on the first launch, when nothing is stored yet.
        if(hasStoragePermission && !isActivityRecreation && !firstOpen
                && ((System.currentTimeMillis()
                    - prefs.getLong("bookchange_service_start_time", 0)) > DateUtils.DAY_IN_MILLIS
                || prefs.getInt("last_version", 0) < 20)) {
            // The pruning thread touches only the provider and prefs, never views, so it needs no
            // hop to the UI thread; it may run at the same time as the scan thread below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cleanInexistentBooks();
                }
            }).start();
        }
        // Scanning runs only on a fresh start with permission. importing is set before the thread
        // starts so the import dialog refuses to open during the first scan, which inserts every
        // file found.
        if(!isActivityRecreation && hasStoragePermission) {
            if(firstOpen) {
                importing = true;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The flag is raised while this thread runs so a long press on the FAB does
                    // not start a second scan over the same batch list.
                    scanInProgress = true;
                    scanBooks();
                    scanInProgress = false;
                }
            }).start(); // find books on external storage
        }
        // Written on every creation, recreations included, so the day-long pruning window counts
        // from the latest creation. Example: a creation 23 hours after the previous one finds a
        // gap under a day, and no pruning runs unless last_version is below 20.
        prefs.edit().putLong("bookchange_service_start_time", System
                .currentTimeMillis()).apply();
        // Order matters: bindViews fills the fields that bindListeners and initToolbar use, and
        // initToolbar builds bookList, which the check below reads.
        bindViews();
        bindListeners();
        initToolbar();
        // With "reading_page_first" on, the reader opens straight away with the first row: the
        // most recently read unfinished book, or a finished one when all are finished.
        // skipPauseSave = false makes the pause caused by this launch skip saving the header state
        // once.
        if(getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
                .getBoolean("reading_page_first", false)) {
            if(bookList != null && bookList.size() > 0) {
                startReadActivity(bookList.get(0));
                skipPauseSave = false;
            }
        }
    }

    /**
     * Request code 2 routes the reader's result to onActivityResult, which updates the row and
     * recreates the activity if the day or night mode changed while reading.
     */
    private void startReadActivity(BookInfo book) {
        Intent intent = new Intent(context, ReadActivity.class);
        intent.putExtra("txt_info", book);
        startActivityForResult(intent, 2);
    }

    /**
     * The empty title keeps the app name off the toolbar. The book list is built here, and the
     * search-box text saved by onPause is restored.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        setupRecyclerView();

        String topText = prefs.getString("main_top_text", null);
        if(topText != null) {
            searchEditText.setText(topText);
        }
        // Only on API 19 and 20 is fitsSystemWindows turned off for the view with id co; other
        // versions keep the layout's setting.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.co).setFitsSystemWindows(false);
        }
    }

    /**
     * Wires the views found in bindViews; the activity itself handles clicks on the header
     * picture, FAB, clear and menu buttons, and the search box's focus and touch.
     */
    private void bindListeners() {
        topImageView.setOnClickListener(this);
        searchEditText.setOnFocusChangeListener(this);
        searchEditText.setOnTouchListener(this);
        fab.setOnClickListener(this);
        fab.setOnLongClickListener(fabLongClickListener);
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        clearButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        appBarLayout.addOnOffsetChangedListener(this);
        // The drawer item that toggles the mode gets a title matching the current mode, which
        // stays fixed for this instance because switching recreates the activity.
        if(nightMode) {
            navigationView.getMenu().findItem(R.id.fo).setTitle(R.string.b3);
        }else {
            navigationView.getMenu().findItem(R.id.fo).setTitle(R.string.cc);
        }
        navigationView.setNavigationItemSelectedListener(navItemListener);

        // Row taps are detected by this listener on the whole RecyclerView; a tap on a row whose
        // button menu is open does not open the book.
        bookRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(bookRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                SlidingButtonView slideBtnView = (SlidingButtonView) vh.itemView;
                if(!slideBtnView.isMenuOpen()) {
                    // The book is taken by the row's layout position before the list changes;
                    // moving it to index 0 keeps the newest-first order without a reload.
                    BookInfo book = bookList.get(vh.getLayoutPosition());
                    startReadActivity(book);
                    // move touched book to front
                    bookList.remove(book);
                    bookList.add(0, book);
                    // notifyItemMoved gets the old layout position, read again from the holder, so
                    // the move is animated from the tapped row to the top; scrolling to 0 keeps
                    // the moved row in view.
                    bookAdapter.notifyItemMoved(vh.getLayoutPosition(), 0);
                    bookRecyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onItemLongPress(RecyclerView.ViewHolder vh) {
            }
        });
    }

    /**
     * Every branch returns false, so the tapped drawer item is not shown as selected.
     */
    private NavigationView.OnNavigationItemSelectedListener navItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.fn:// 设置书籍阅读
                    // Request code 5: a RESULT_OK from the settings screen reloads the list and
                    // reapplies the header-picture switch.
                    Intent settingIntent = new Intent(context, BookSettingActivity.class);
                    startActivityForResult(settingIntent, 5);
                    break;
                case R.id.fo: // 切换日夜间模式
                    // Stores 1 when the app is currently in night mode and 2 otherwise, with
                    // today's day of the month. commit writes synchronously, so the value is on
                    // disk before recreate() rebuilds the activity, and the saved "recreate" key
                    // keeps the scans from running again.
                    getSharedPreferences("reader_settings", Context.MODE_PRIVATE).edit()
                            .putInt("time_mode", nightMode ? 1 : 2)
                            .putInt("last_time_mode_change_date",
                                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
                    recreate();
                    break;
                case R.id.fj:
                    // A plain message dialog themed by the current mode; its positive button has
                    // no listener and only closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, nightMode
                            ? android.R.style.Theme_Holo_Dialog_NoActionBar
                            : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    builder.setMessage(R.string.a1).setPositiveButton(R.string.bx, null).create().show();
                    break;
                case R.id.fk: // 给我好评
                    Logger.logVerbose("MainActivity","thumb clicked");
                    try {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.cd, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.fl: // 问题反馈
                    Logger.logVerbose("MainActivity","feedback clicked");
                    // The feedback address is copied to the clipboard before the mail app is
                    // started, so the user still has it when no app handles mailto and only the
                    // toast appears.
                    String mailAddr = getResources()
                            .getString(R.string.cb);
                    Toast.makeText(context,
                            R.string.ap,Toast
                            .LENGTH_LONG).show();
                    TextUtils2.copyToClipboard(mailAddr, context);
                    try {
                        Intent feedBackIntent = new Intent(Intent.ACTION_SENDTO);
                        feedBackIntent.setData(Uri.parse("mailto:" + mailAddr));
                        feedBackIntent.putExtra(Intent.EXTRA_SUBJECT,
                                getResources().getString(R.string.bf));
                        startActivity(feedBackIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.cd, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.fm:
                    // Copies a fixed string to the clipboard and confirms with a short toast; no
                    // activity is started.
                    TextUtils2.copyToClipboard("feedback@mail.example",context);
                    Toast.makeText(context,R.string.ar,Toast.LENGTH_SHORT).show();

                    break;
            }
            return false;
        }
    };
    /**
     * A long press on the FAB rescans storage. It returns true in every case, which consumes the
     * press, so the FAB's click, which opens the import dialog, does not also fire.
     */
    private View.OnLongClickListener fabLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The check and the set both run on the UI thread, so two long presses cannot both
            // start a rescan; the scans started at launch or after a grant raise the flag
            // themselves.
            if(!scanInProgress) {
                scanInProgress = true;
                Toast.makeText(context, R.string.e0,
                        Toast.LENGTH_SHORT).show();
                // Stale records are removed first, then scanBooks runs with firstOpen false, so
                // existing paths are looked up and skipped. The closing toast needs runOnUiThread
                // because AsyncTask.execute runs the work on a background thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        removeMissingBooks();
                        scanBooks(); // find books on external storage
                        scanInProgress = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.dz,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
            return true;
        }
    };


    /**
     * Finds the views and sizes the drawer; it reads screenWidth, versionName and nightMode, so
     * onCreate must set these before calling it.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.cg);
        menuButton = (ImageButton) toolbar.findViewById(R.id.cs);
        bookRecyclerView = (RecyclerView) findViewById(R.id.ec);
        fab = (FloatingActionButton) findViewById(R.id.ct);
        ViewGroup.MarginLayoutParams fabMLP = (ViewGroup.MarginLayoutParams) fab
                .getLayoutParams();
        // The FAB's bottom margin grows by the navigation bar height so the button sits above that
        // bar.
        fabMLP.bottomMargin += DisplayUtil.getNavigationBarHeight(this);
        topImageView = (ImageView) findViewById(R.id.cp);

        // 添加基本信息页面到navigationview的headerview
        // 设置headerview的宽为屏幕宽的3/5
        int headerWidth = (int) (screenWidth * 3.0f / 5);
        // The header height keeps a 912:570 width-to-height ratio. Example: a 1080 px screen gives
        // a 648 px wide header, and 648 × 570 / 912 = 405 px high.
        int headerHeight = (int) (headerWidth * 570.0f / 912.0f);
        View headerView = LayoutInflater.from(this).inflate(R.layout.am,
                null);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
                headerWidth, headerHeight);
        headerView.setLayoutParams(headerParams);
        // The version text is formatted from a resource pattern with versionName, so the package
        // lookup in onCreate must run first.
        TextView versionTv = (TextView) headerView.findViewById(R.id.ep);
        versionTv.setText(String.format(getResources().getString(R.string.e1),
                versionName));
        if(nightMode) {
            // In night mode the header picture is multiplied by the colour 0xff888888, darkening
            // it; the filter stays on the view, so pictures loaded later are darkened too.
            topImageView.setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
        }
        navigationView = (NavigationView) findViewById(R.id.cu);
        // 设置navigationview的宽为屏幕宽的3/5
        navigationView.getLayoutParams().width = (headerWidth);
        // 把基本信息页面添加到navigationview的headerview
        navigationView.addHeaderView(headerView);
        searchEditText = (EditText) findViewById(R.id.cq);
        clearButton = (TextView) findViewById(R.id.cr);
        appBarLayout = (AppBarLayout) findViewById(R.id.aj);

        drawerLayout = (DrawerLayout) findViewById(R.id.cn);

        // This local prefs reads "reader_settings", not the field's file. With "photoshow_switch"
        // off, the app bar is collapsed without animation and hidden; onActivityResult for code 5
        // reapplies the switch.
        SharedPreferences prefs = context.getSharedPreferences("reader_settings",
                MODE_PRIVATE);
        if(!prefs.getBoolean("photoshow_switch", true)) {
            appBarLayout.setExpanded(false, false);
            appBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads bookList and installs a new item animator and a new adapter; onActivityResult calls
     * it again after imports and settings, so the old adapter is dropped each time.
     */
    private void setupRecyclerView() {
        loadBooks();
        // Every item animation triggers a full adapter refresh. This rebinds each row after the
        // list changes. The refresh is
        // posted, because a row that keeps its place is reported finished during the layout pass,
        // when the adapter must not be notified.
        bookRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder holder) {
                bookRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        bookAdapter.notifyDataSetChanged();
                    }
                });
                super.onAnimationFinished(holder);
            }
        });
        // A vertical linear layout; the adapter attached next reads bookList directly.
        bookRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bookAdapter = new BookListAdapter();
        bookRecyclerView.setAdapter(bookAdapter);
    }

    /**
     * Rebuilds bookList in place, so the adapter and listeners holding this same list keep
     * working. Rows come from the recent-books table newest first; rows whose file is gone are
     * deleted, and finished books are moved behind the unfinished ones.
     */
    private void loadBooks() {
        if(bookList == null) {
            bookList = new ArrayList<>();
        } else {
            bookList.clear();
        }
        // query books from database
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                new String[] {
                        "book_name", "book_path", "book_progress", "book_summary",
                        "current_chapter_title", "book_length", "book_place1", "book_buf_begin",
                        "book_place2"}, null, null,
                "last_read_time desc");
        double progress;
        if(cursor != null) {
            List<BookInfo> finishedBooks = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Column 1 is read only when the cursor has at least two columns; a narrower
                // cursor yields no books at all.
                if(cursor.getColumnCount() >= 2) {
                    String path = cursor.getString(1);
                    // A row whose file is gone is deleted from the recent-books table during the
                    // loop; the all-books table is pruned separately by removeMissingBooks and
                    // cleanInexistentBooks.
                    if(new File(path).exists()) {
                        BookInfo book = new BookInfo();
                        book.setBookName(cursor.getString(0));
                        book.setFilePath(path);
                        progress = cursor.getDouble(2);
                        // Progress is rounded to two decimals, half down. Example: 33.336 becomes
                        // 33.34 and 33.331 becomes 33.33. The raw value, not the rounded one,
                        // decides below whether the book counts as finished.
                        BigDecimal b = new BigDecimal(progress);
                        book.setReadProgress(b.setScale(2, RoundingMode.HALF_DOWN)
                                .doubleValue());
                        // A null summary becomes an empty string, so the stored summary is never
                        // null.
                        String summary = cursor.getString(3);
                        book.setSummary(
                                summary == null ? "" : summary);

                        book.setCurrentChapter(cursor.getString(4));
                        // Column 5 (book_length) is the file size; column 7 (book_buf_begin) is written
                        // to startOffset directly.
                        book.setFileSize(cursor.getLong(5));
                        // Column 6 (book_place1) becomes the charset and column 8 (book_place2)
                        // the word count, which the adapter parses as a number when it is not
                        // empty.
                        book.setCharset(cursor.getString(6));
                        book.startOffset = cursor.getLong(7);
                        book.setWordCount(cursor.getString(8));
                        // Progress of 100 or more counts as finished. Example: A at 100%, B at 40%
                        // and C at 0%, ordered by last read time, end up as B, C, A; each group
                        // keeps its own time order.
                        if(progress >= 100) {
                            finishedBooks.add(book);
                        } else {
                            bookList.add(book);
                        }
                    } else {
                        // remove from booklist
                        contentResolver.delete(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                                "book_path = ?",
                                new String[] {
                                        path
                                });
                    }
                }
            }
            // Finished books are appended after all unfinished ones.
            bookList.addAll(finishedBooks);
            finishedBooks.clear();
            cursor.close();
        }
    }

    /**
     * Runs after the window has focus, when the app bar has its height. It decodes the picture at
     * topPicturePath, or the built-in drawable when the path is null, and fits it to the app bar's
     * shape.
     */
    private void loadTopPicture() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The image is decoded at half width and height first; when decoding fails and returns
        // null, it is retried once at a quarter after a GC hint.
        options.inSampleSize = 2;
        if(topPicturePath == null) {
            topBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.by,
                    options);
        } else {
            topBitmap = BitmapFactory.decodeFile(topPicturePath, options);
        }
        if(topBitmap == null) {
            options.inSampleSize = 4;
            System.gc();
            if(topPicturePath == null) {
                topBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.by,
                        options);
            } else {
                topBitmap = BitmapFactory.decodeFile(topPicturePath, options);
            }
        }
        // When both attempts fail, the drawable is set as the view's background instead of a
        // bitmap.
        if(topBitmap == null) {
            topImageView.setImageBitmap(null);
            topImageView.setBackgroundResource(R.drawable.by);
        } else {
            // Three cases follow, comparing the bitmap with the app bar's height and the screen
            // width. A bitmap shorter than the bar is scaled up to the bar's height and cropped
            // around its centre to the screen's aspect.
            if(topBitmap.getHeight() < appBarLayout.getHeight()) {
                // The small-picture toast is shown only for pictures loaded after the first load,
                // such as ones the user picks, and only when the bitmap is under a third of the
                // bar's height.
                if(topPictureLoaded) {
                    if(topBitmap.getHeight() < appBarLayout.getHeight() / 3) {
                        Toast.makeText(this,R.string.d0, Toast
                                .LENGTH_SHORT).show();
                    }
                }
                // Example: a 600 px app bar, a 1080 px screen and an 800 × 400 bitmap give a scale
                // of 1.5 and cropWidth 1080 / 600 × 400 = 720, so cropX = (800 − 720) / 2 = 40;
                // the scaled result is 1080 × 600.
                float fullScreenScale = ((float) appBarLayout.getHeight())
                        / topBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.setScale(fullScreenScale, fullScreenScale);
                int cropWidth = (int) (1.0f * screenWidth / appBarLayout.getHeight()
                        * topBitmap.getHeight());
                int cropX = 0;
                // A bitmap narrower than the crop width keeps its full width from x = 0, and the
                // result is then narrower than the screen.
                if(cropWidth > topBitmap.getWidth()) {
                    cropWidth = topBitmap.getWidth();
                } else {
                    cropX = (topBitmap.getWidth() - cropWidth) / 2;
                }
                Bitmap scaledImage = Bitmap.createBitmap(topBitmap, cropX,
                        0, cropWidth, topBitmap.getHeight(), matrix, true);
                topBitmap = Bitmap.createBitmap(scaledImage);
                scaledImage.recycle();
                topImageView.setImageBitmap(topBitmap);
            } else if(1.0f * topBitmap.getHeight() / topBitmap.getWidth() < 1.0f
                    * appBarLayout.getHeight() / screenWidth) {
                // This branch takes bitmaps at least as tall as the bar whose height-to-width
                // ratio is below the bar's, so they are too wide; they are only cropped, not
                // scaled. Example: bar 600, screen 1080, bitmap 2000 × 800 gives cropWidth 1080 /
                // 600 × 800 = 1440 and cropX 280, a 1440 × 800 result with the bar's 1.8 aspect.
                int cropWidth = (int) (1.0f * screenWidth / appBarLayout.getHeight()
                        * topBitmap.getHeight());
                int cropX = 0;
                if(cropWidth > topBitmap.getWidth()) {
                    cropWidth = topBitmap.getWidth();
                } else {
                    cropX = (topBitmap.getWidth() - cropWidth) / 2;
                }
                Bitmap scaledImage = Bitmap.createBitmap(topBitmap, cropX,
                        0, cropWidth, topBitmap.getHeight());
                topBitmap = Bitmap.createBitmap(scaledImage);
                scaledImage.recycle();
                topImageView.setImageBitmap(topBitmap);
            } else {
                // A bitmap at least as tall as the bar and no wider in proportion is used
                // unchanged.
                topImageView.setImageBitmap(topBitmap);
            }
        }
    }

    /**
     * The radio choice is preset from "import_mode": 0 selects fa and any other value fb. Button
     * eo confirms and fc cancels; both end by dismissing, and the dismiss listener saves whichever
     * option is checked, even on cancel.
     */
    private void showImportDialog() {
        View importView = LayoutInflater.from(this).inflate(R.layout.az, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(importView);
        final AlertDialog dialog = builder.create();
        final RadioGroup radioGroup = (RadioGroup) importView.findViewById(R.id.f_);
        int defaultImportMode = prefs.getInt("import_mode", 0);
        radioGroup.check(defaultImportMode == 0 ? R.id.fa : R.id.fb);

        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.fc) {
                    dialog.dismiss();
                } else {
                    // Mode 0 opens SearchTxtActivity with request code 1, mode 1 opens
                    // FileSelectActivity with code 4. While importing is true, as during a
                    // first-launch scan, either choice only shows a toast, and the dialog still
                    // closes.
                    int importModeFlag = radioGroup.getCheckedRadioButtonId() == R.id.fa
                            ? 0 : 1;
                    if(importModeFlag == 0) {
                        // auto search
                        if(importing) {
                            Toast.makeText(context, R.string.w,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent searchIntent = new Intent(context,
                                    SearchTxtActivity.class);
                            startActivityForResult(searchIntent, 1);
                        }
                    } else {
                        // manually select
                        if(importing) {
                            Toast.makeText(context, R.string.w,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, FileSelectActivity.class);
                            try {
                                // When no activity handles the file-selection intent, the error is
                                // logged and a toast is shown.
                                startActivityForResult(intent, 4);
                            } catch (ActivityNotFoundException e) {
                                Logger.logError(TAG, e.getMessage());
                                Toast.makeText(context, R.string.cd, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dia) {
                int radioId = radioGroup.getCheckedRadioButtonId();
                int importMode = radioId == R.id.fa ? 0 : 1;
                prefs.edit().putInt("import_mode", importMode).commit();
            }
        });
        importView.findViewById(R.id.eo).setOnClickListener(btnClickListener);
        importView.findViewById(R.id.fc).setOnClickListener(btnClickListener);
        dialog.show();
    }

    /**
     * Runs on a background thread. It walks every storage volume from StorageUtils, queues inserts
     * through scanDirectory and addBook in batchOperations, and applies what remains at the end;
     * toasts are posted with runOnUiThread because views may not be touched here.
     */
    private void scanBooks() {
        // Without mounted external storage a toast is posted and the activity is asked to finish.
        if(!StorageUtils.isExternalStorageMounted()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.cl,
                            Toast.LENGTH_LONG).show();
                }
            });
            finish();
        }
        // A fresh list per scan; addBook applies and clears it every 400 operations, and the rest
        // is applied after the loop.
        batchOperations = new ArrayList<>();
        String[] volumes = StorageUtils.getStoragePaths(context);

        Logger.logError("wjl", System.currentTimeMillis() + " start finding txt files");
        String rootDir;
        File rootFile;

        FileFilter filter = createBookFilter();

        File[] files;
        // Only the top level of each volume is listed here; each accepted entry, file or
        // directory, goes to scanDirectory with the volume path as its root, which addBook uses to
        // build the relative parent path.
        for (String volume : volumes) {
            rootFile = new File(volume);
            if(rootFile.isDirectory()) {
                rootDir = volume;
                files = rootFile.listFiles(filter);
                if(files != null && files.length != 0) {
                    for (File f : files) {
                        scanDirectory(f, rootDir, filter);
                    }
                }
                // Cleared after each volume directory is walked, so the import dialog works again
                // once the first such volume is done, even while later volumes are still scanned.
                importing = false;
            }
        }
        // apply last batch
        try {
            // A failed batch is only printed; its operations are not retried.
            contentResolver.applyBatch("com.example.txtreader", batchOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        Logger.logDebug("wjl", System.currentTimeMillis()
                + " finish finding txt files and stat rank by letter");
        // Only the first scan, whether the launch or a permission grant ran it, inserts without
        // looking up; later scans (the long press) must not add a book twice.
        firstOpen = false;
    }

    /**
     * Builds the filter used for scanning and, after an upgrade, for pruning. The name and
     * directory blacklists come from string arrays and apply only to names with no character in
     * the range U+4E00 to U+9FA5; one such character anywhere exempts the name.
     */
    private FileFilter createBookFilter() {
        // filter for find txt files
        final String[] dirFilterStrings = context.getResources().getStringArray(
                R.array.c);
        final String[] nameFilterStrings = context.getResources().getStringArray(
                R.array.b);
        final Pattern pattern = Pattern.compile("[^\\u4e00-\\u9fa5]+"); // names without any chinese characters
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Names are lower-cased before every test, so ".TXT" files are accepted and
                // blacklist entries can only match in lower case.
                String pathStr = pathname.getName().toLowerCase();
                if(pathname.isFile()) {
                    // A file is accepted only when it ends in .txt, is at least 1024 bytes long
                    // and passes the name blacklist; anything else falls through to the final
                    // return false. Example: a 2 KB "abc.txt" has stem "abc" with no CJK
                    // character, so it is rejected if any blacklist entry is a prefix or suffix of
                    // "abc".
                    if(pathStr.endsWith(".txt")) {
                        if(pathname.length() >= 1024L) {
                            pathStr = pathStr.substring(0, pathStr.length() - 4);
                            // matches requires the whole stem to be free of CJK characters; an
                            // empty stem, from a file named ".txt", does not match and is accepted
                            // without the blacklist.
                            if(pattern.matcher(pathStr).matches()) {
                                for (String str : nameFilterStrings) {
                                    if(pathStr.startsWith(str) || pathStr.endsWith(str)) {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                    }
                } else if(pathname.isDirectory()) {
                    // Hidden directories (a leading dot) are not descended into, whatever their
                    // name; nor are directories whose name exactly matches the blacklist.
                    if(pathStr.startsWith(".")) {
                        return false;
                    }
                    // As with files, a directory name holding a CJK character skips the blacklist.
                    if(pattern.matcher(pathStr).matches()) {
                        for (String str : dirFilterStrings) {
                            if(TextUtils.equals(pathStr, str)) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                // Entries that are neither file nor directory, such as paths that no longer exist,
                // are rejected, so the upgrade pass in cleanInexistentBooks also removes a missing
                // file through the filter.
                return false;
            }
        };
    }

    /**
     * Recursively descends the directories the filter accepts and hands each non-empty .txt file
     * to addBook; the recursion depth follows the directory depth, and a null or empty listing is
     * skipped.
     */
    private void scanDirectory(File file, String sdroot, FileFilter filter) {
        if(file != null) {
            if(file.isFile()) {
                if(file.getName().toLowerCase().endsWith(".txt")) {
                    // Empty files are skipped here; files listed through the filter are already at
                    // least 1024 bytes long.
                    if(file.length() == 0) {
                        return;
                    }
                    // Outside the first scan, the all-books table is queried by exact path; a
                    // missing row, or a null cursor, leads to an insert.
                    if(firstOpen) {
                        addBook(file, sdroot);
                    } else {
                        Cursor cursor = contentResolver
                                .query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                                        null,
                                        "book_path = ? ",
                                        new String[] {
                                                file.getPath()
                                        }, null);

                        if(cursor == null || !cursor.moveToNext()) {
                            addBook(file, sdroot);
                        }
                        if(cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else if(file.isDirectory()) {
                File[] files = file.listFiles(filter);
                if(files != null && files.length != 0) {
                    for (File f : files) {
                        scanDirectory(f, sdroot, filter);
                    }
                }
            }
        }
    }

    /**
     * Turns a file into a queued insert on the all-books table. The BookInfo only shapes the
     * values; bookList and the recent-books table are not changed.
     */
    private void addBook(File f, String sdroot) {
        BookInfo book = null;
        String parentPath = null;
        // The modification date is formatted for the BookInfo with a pattern from resources in the
        // default locale; the database gets the raw milliseconds instead.
        String dateFormat = this.getString(R.string.b2);
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        String bookName = f.getName();
        // The last four characters, ".txt", are dropped, as scanDirectory passes only files with
        // that ending.
        bookName = bookName.substring(0, bookName.length() - 4);
        Date lastModifyTime = new Date(f.lastModified());
        book = new BookInfo(bookName, f.getAbsolutePath(), f.length(),
                formatter.format(lastModifyTime), "");
        book.setSdRoot(sdroot);
        // The parent path is made relative to the volume root. Example: root "/storage/emulated/0"
        // and file "/storage/emulated/0/Books/a.txt" give "/Books" after the replace and "Books"
        // after dropping the first slash; a file directly in the root gives an empty string.
        parentPath = f.getParent();
        parentPath = parentPath.replace(sdroot, "");
        parentPath = parentPath.replaceFirst("/", "");
        book.setParentPath(parentPath);
        // The first letter comes from TextUtils2 and is upper-cased for the book_name_firstletter
        // column.
        book.setFirstLetter(TextUtils2.getFirstLetter(bookName).toUpperCase());

        ContentValues values = new ContentValues();
        values.put("book_path", book.getFilePath());
        values.put("book_name", book.getBookName());
        values.put("book_length", book.getFileSize());
        values.put("book_name_firstletter",
                book.getFirstLetter());
        values.put("last_modify_time", f.lastModified());
        values.put("parent_path", book.getParentPath());
        values.put("sd_root", book.getSdRoot());
        ContentProviderOperation op = ContentProviderOperation
                .newInsert(TxtReaderContentProvider.AllBookListUri.CONTENT_URI).withValues(values).build();

        batchOperations.add(op);
        Logger.logDebug(TAG, "add " + f.getPath()
                + " to " + "allBookList"
                + " sdroot = " + book.getSdRoot() + "  parent_path = " + (book
                .getParentPath() == null ? "" : book.getParentPath()));
        // At 400 queued operations the batch is applied and cleared; a failed batch is only
        // printed, and its operations are dropped with the clear.
        if(batchOperations.size() >= 400) {
            try {
                contentResolver.applyBatch("com.example.txtreader", batchOperations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            batchOperations.clear();
        }
    }
    /**
     * Removes the book from the list and the adapter first, then its recent-books row, the file on
     * disk and its all-books row. Both rows are deleted whether or not the file could be deleted,
     * and the toast reports only the file result.
     */
    private void deleteBook(int position) {
        BookInfo book = bookList.get(position);
        bookList.remove(position);
        bookAdapter.notifyItemRemoved(position);

        contentResolver.delete(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                "book_path =? ", new String[] {
                        book.getFilePath()
                });
        File f = new File(book.getFilePath());
        if(f.delete()) {
            Toast.makeText(context, R.string.bc,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.ba,
                    Toast.LENGTH_SHORT).show();
        }
        contentResolver.delete(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                "book_path =? ", new String[] {
                        book.getFilePath()
                });


    }

    /**
     * Takes the book off the recent list and the recent-books table but keeps the file and its
     * all-books row, where if_opened is set to 0.
     */
    private void hideBook(int position) {
        BookInfo book = bookList.get(position);
        bookList.remove(position);
        bookAdapter.notifyItemRemoved(position);
        contentResolver.delete(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                "book_path =? ", new String[] {
                        book.getFilePath()
                });

        ContentValues values = new ContentValues();
        values.put("if_opened", 0);
        contentResolver.update(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                values,
                "book_path =? ", new String[] {
                        book.getFilePath()
                });
        Toast.makeText(context, R.string.bd,
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Removes records of books whose files no longer exist.
     */
    private void removeMissingBooks() {
        // All deletes are gathered into one batch, applied only when it is not empty. It covers
        // the all-books table and runs in the long-press rescan before scanBooks, so the scan sees
        // current records.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI, new String[] {
                "book_path"
        }, null,
                null, null);
        if(cursor != null) {
            String filePath;
            while (cursor.moveToNext()) {
                filePath = cursor.getString(0);
                File f = new File(filePath);
                if(!f.exists()) {
                    ops.add(ContentProviderOperation.newDelete(
                            TxtReaderContentProvider.AllBookListUri.CONTENT_URI)
                            .withSelection(
                                    "book_path = ? ",
                                    new String[] {
                                            filePath
                                    })
                            .build());
                }
            }
            cursor.close();
        }
        if(ops.size() > 0) {
            try {
                contentResolver.applyBatch("com.example.txtreader", ops);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (OperationApplicationException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Prunes the all-books table on a background thread. When last_version is below 20, it first
     * records 20, so the stricter pass runs once, and that pass also drops books the scan filter
     * would now reject.
     */
    private void cleanInexistentBooks() {
        boolean forceRemove = false;
        if(prefs.getInt("last_version", 0) < 20) {
            forceRemove = true;
            // apply writes asynchronously, but the new value is in memory at once, so the next
            // check of last_version sees 20.
            prefs.edit().putInt("last_version", 20).apply();
        }

        Cursor cursor = contentResolver.query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                new String[] {"book_path"}, null, null, null);
        if(cursor != null) {
            try {
                String filePath;
                File f, f2;
                boolean needRemove;
                while (cursor.moveToNext()) {
                    if(cursor.getColumnCount() >= 1) {
                        filePath = cursor.getString(0);
                        f = new File(filePath);
                        needRemove = false;
                        // after an upgrade, also drop books that the filter now rejects
                        if(forceRemove) {
                            // The file and then every ancestor up to the root are tested; one
                            // rejection is enough. Example: "/sdcard/.x/a.txt" is removed because
                            // ".x" starts with a dot; the root "/" has an empty name and passes as
                            // a directory, and a file under 1024 bytes is rejected.
                            f2 = f;
                            FileFilter filter = createBookFilter();
                            do {
                                if(!filter.accept(f2)) {
                                    needRemove = true;
                                    break;
                                }
                                f2 = f2.getParentFile();
                            } while (f2 != null);
                        }
                        // A missing file is removed in every case, with or without the upgrade
                        // pass.
                        if(!f.exists()) {
                            needRemove = true;
                        }
                        if(needRemove) {
                            // Rows are deleted one by one while the cursor is open; the -1 check
                            // only decides whether to log.
                            if(contentResolver.delete(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                                    "book_path = ? ",
                                    new String[] {
                                            filePath
                                    }) != -1) {
                                Logger.logDebug(TAG, "delete inexistent book " +
                                        filePath);
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException ends the loop early; the cursor is closed in finally
                // either way.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs on the UI thread behind a loading dialog that an outside touch cannot cancel. Every
     * recent-books row is deleted with the always-true selection " 1=1 ", then one batch sets
     * if_opened 0 in the all-books table for each book still in bookList before the list is
     * emptied.
     */
    private void clearRecentBooks() {

        LoadingDialog loadingDialog = new LoadingDialog(this,
                R.style.ft);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        contentResolver.delete(TxtReaderContentProvider.BookListUri.CONTENT_URI, " 1=1 ", null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (BookInfo book : bookList) {
            ops.add(ContentProviderOperation.newUpdate(TxtReaderContentProvider.AllBookListUri.CONTENT_URI)
                    .withSelection("book_path =? ", new String[] {
                            book.getFilePath()
                    })
                    .withValue("if_opened", 0).build());
        }
        try {
            contentResolver.applyBatch("com.example.txtreader", ops);
            bookList.clear();
            bookAdapter.notifyDataSetChanged();
            Toast.makeText(context, R.string.bd,
                    Toast.LENGTH_SHORT).show();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        loadingDialog.dismiss();

    }

    @Override
    public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses.
        // Past half the height, for example below −300 for a 600 px bar, a visible clear button is
        // hidden and the search box loses focus.
        if(verticalOffset < -appBarLayout.getHeight() / 2) {
            if(clearButton.getVisibility() == View.VISIBLE) {
                clearButton.setVisibility(View.GONE);
                searchEditText.clearFocus();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are told apart by request code: 1 search import, 2 reader, 3 picked picture, 4
        // file selection, 5 settings. Codes 1, 4 and 5 rebuild the list through setupRecyclerView,
        // which creates a new adapter, so the notify calls after it reach that new adapter.
        if(requestCode == 1) {
            if(data != null) {
                // The list is rebuilt only when the returned intent carries
                // "searchtxt_notify_update" set to true.
                boolean isUpdate = data.getBooleanExtra("searchtxt_notify_update", false);
                if(isUpdate) {
                    setupRecyclerView();
                    bookAdapter.notifyDataSetChanged();
                }
            }
        } else if(requestCode == 2) {
            // If the mode changed while reading, "reading_page_first" is turned off before
            // recreate() so the new activity does not jump straight back into the reader.
            if(nightMode != DayNightUtil.isNightMode(this)) {
                getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("reading_page_first", false)
                        .commit();
                recreate();
            }
            if(data != null) {
                BookInfo book = (BookInfo) data
                        .getSerializableExtra("txt_info");
                // check if completed the book
                if(book.getReadProgress() >= 100) {
                    // A finished book is moved to the end, where loadBooks also places finished
                    // books; otherwise the row is replaced in place.
                    bookList.remove(selectedPosition);
                    bookAdapter.notifyItemRemoved(selectedPosition);
                    bookList.add(book);
                    bookAdapter.notifyItemInserted(bookList.size() - 1);
                } else {
                    bookList.set(selectedPosition, book);
                    bookAdapter.notifyItemChanged(selectedPosition);
                }
            }
        } else if(requestCode == 3) {
            if(data != null) {
                // The picked image URI is resolved to a file path, which onPause saves while the
                // app bar is visible; the old bitmap is recycled before the new one is decoded.
                topPicturePath = FileUtil.getPathFromUri(this, data.getData());
                if(topBitmap != null && !topBitmap.isRecycled()) {
                    topBitmap.recycle();
                }
                loadTopPicture();
            }
        } else if (requestCode == 4 && data != null) {
            // Any result with data from file selection reloads the list, whatever the result code.
            setupRecyclerView();
            bookAdapter.notifyDataSetChanged();
        } else if(requestCode == 5 && resultCode == Activity.RESULT_OK){
            // Besides reloading, the header-picture switch is reapplied: the bar is expanded and
            // shown when it is on, and collapsed without animation and hidden when it is off.
            setupRecyclerView();
            bookAdapter.notifyDataSetChanged();
            SharedPreferences prefs = context.getSharedPreferences("reader_settings",
                    MODE_PRIVATE);
            if(prefs.getBoolean("photoshow_switch", true)) {
                appBarLayout.setExpanded(true);
                appBarLayout.setVisibility(View.VISIBLE);
            }else{
                appBarLayout.setExpanded(false, false);
                appBarLayout.setVisibility(View.GONE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ct: // FAB
                // Without permission the FAB asks again with the retry code; a grant then scans
                // and opens the import dialog from onRequestPermissionsResult. Below API 16
                // nothing happens.
                if(hasStoragePermission) {
                    showImportDialog();
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        PermissionUtil.requestPermission(this, new String[] {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, R.string.co, RETRY_PERMISSION_REQUEST);
                    }
                }
                break;
            case R.id.cp: // top image
                // The header-picture dialog offers picking an image with request code 3, a neutral
                // reset to the built-in picture, and a no button that only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, nightMode
                        ? android.R.style.Theme_Holo_Dialog_NoActionBar
                        : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                builder.setTitle(R.string.al).setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(R.string.am,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Intent i = new Intent(
                                                Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        try {
                                            // With no app to pick images, the error is only
                                            // logged.
                                            startActivityForResult(i, 3);
                                        } catch (ActivityNotFoundException e1) {
                                            Logger.logError(getClass()
                                                    .getName(), "无程序可以选择图片！");
                                        }
                                    }
                                })
                        .setNeutralButton(R.string.da,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The view drops the bitmap before it is recycled, so it
                                        // never draws a recycled bitmap; the null path makes
                                        // loadTopPicture use the built-in drawable.
                                        topImageView.setImageBitmap(null);
                                        topPicturePath = null;
                                        if(topBitmap != null) {
                                            topBitmap.recycle();
                                        }
                                        loadTopPicture();
                                    }
                                }).show();
                break;
            case R.id.cs:
                // The menu button only opens the drawer; it does nothing when the drawer is
                // already open.
                if(!drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.openDrawer(navigationView);
                }
                break;
            case R.id.cr:
                searchEditText.clearFocus();
                clearButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus shows the clear button; losing focus hides the soft keyboard when the input method
        // is active. onClick, onTouch, onOffsetChanged and onGlobalLayout drop focus to bring this
        // about.
        if(hasFocus) {
            if(this.clearButton.getVisibility() == View.GONE) {
                this.clearButton.setVisibility(View.VISIBLE);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()) {
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Holds no data of its own: every call reads bookList, so each change to that list must be
     * followed by a notify call on the current adapter.
     */
    class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.a4, parent, false));
        }

        @Override
        public void onBindViewHolder(final BookViewHolder holder, final int position) {
            BookInfo book = bookList.get(position);
            holder.titleView.setText(book.getBookName());
            // The word count is shown in units of 10,000 ("w"). Example: a word count
            // "123456" is shown as 12.35w.
            holder.progressView.setText("阅读至 " + book.getReadProgress() + "%");
            // The word-count line is added only for a non-empty count, and that string must parse
            // as a number.
            if(!TextUtils.isEmpty(book.getWordCount())) {
                holder.progressView.append("\n");
                holder.progressView.append(
                        "字数:" + new BigDecimal(
                                Float.parseFloat(book.getWordCount()) / 10000)
                                .setScale(2, BigDecimal.ROUND_HALF_DOWN)
                                .toString()
                                + "w");
            }

            // The listeners are set on every bind, replacing those a recycled holder kept from its
            // previous row.
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at the tap, as a removal animation may
                    // still run and leave the bound position stale; a row being removed has none.
                    if(holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        hideBook(holder.getAdapterPosition());
                    }
                    ((SlidingButtonView) holder.itemView).closeMenu();
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        deleteBook(holder.getAdapterPosition());
                    }
                    ((SlidingButtonView) holder.itemView).closeMenu();
                }
            });
            // The reset button on any row clears the whole recent list after confirmation, not
            // only this row.
            holder.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, nightMode
                            ? android.R.style.Theme_Holo_Dialog_NoActionBar
                            : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    builder.setMessage(R.string.bo)
                            .setPositiveButton(R.string.b6, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearRecentBooks();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                }
            });

        }

        @Override
        public int getItemCount() {
            // Reads the live list size; loadBooks creates bookList before the first adapter is
            // attached, so it is not null here.
            return bookList.size();
        }

        /**
         * Caches the row's title, progress text and three menu buttons, found once per inflated
         * row.
         */
        class BookViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView progressView;
            TextView hideButton;
            TextView resetButton;
            TextView deleteButton;

            public BookViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView
                        .findViewById(R.id.d9);
                progressView = (TextView) itemView
                        .findViewById(R.id.d_);
                hideButton = (TextView) itemView.findViewById(R.id.da);
                resetButton = (TextView) itemView.findViewById(R.id.dc);
                deleteButton = (TextView) itemView.findViewById(R.id.db);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // With skipPauseSave true, the search-box text and picture path are saved, but only while
        // the app bar is shown; false skips one save and rearms the flag. The text is stored as
        // null when it equals the default string c8, so initToolbar then leaves the layout's text
        // in place.
        if(skipPauseSave) {
            if(appBarLayout.getVisibility() == View.VISIBLE) {
                if(!TextUtils.equals(searchEditText.getText(),
                        getString(R.string.c8))) {
                    prefs.edit().putString(
                            "main_top_text", searchEditText.getText().toString())
                            .apply();
                } else {
                    prefs.edit().putString("main_top_text", null).apply();
                }
                prefs.edit().putString("main_top_picture_path",
                        topPicturePath)
                        .apply();
            }
        } else {
            skipPauseSave = true;
        }
    }

    /**
     * Starts true; onCreate sets it false when it opens the reader at once.
     */
    private boolean skipPauseSave = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set on every save, so any onCreate that receives this bundle counts as a recreation and
        // skips pruning and scanning.
        outState.putBoolean("recreate", true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only the first result is checked; it belongs to READ_EXTERNAL_STORAGE, the first
        // permission requested. For the launch request, the scan that onCreate skipped runs here;
        // on a first launch firstOpen is still true, so that scan inserts without lookups.
        if(requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            if(firstOpen) {
                importing = true;
            }
            // The flag is raised on the UI thread before the thread starts, so a long press cannot
            // start a rescan first.
            scanInProgress = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    scanBooks(); // find books on external storage
                    scanInProgress = false;
                }
            }).start();
        } else if(requestCode == RETRY_PERMISSION_REQUEST) {
            // After a grant from the FAB, a loading dialog covers the scan and is dismissed on the
            // UI thread before the import dialog opens. A denial of either request changes
            // nothing.
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasStoragePermission = true;
                final LoadingDialog dialog = new LoadingDialog(this,
                        R.style.ft);
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scanBooks(); // find books on external storage
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                showImportDialog();
                            }
                        });
                    }
                }).start();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onGlobalLayout() {
        // The difference is the root view's height minus the drawer's. Focus is dropped only when
        // it is below minus a third of the screen height; example: on a 1920 px screen the drawer
        // must be more than 640 px taller than the root.
        int heightDifference = drawerLayout.getRootView().getHeight()
                - drawerLayout.getHeight();

        if(heightDifference < -DisplayUtil.getScreenHeight(this) / 3) {
            searchEditText.clearFocus();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch drops focus first, so onFocusChange hides the keyboard while the box is
        // being dragged.
        searchEditText.clearFocus();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                // The parent is told not to intercept, so a drag that starts here moves the box
                // instead of being taken by the parent.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Margins shift by the raw screen delta since the last event; raw coordinates are
                // used because the box moves under the finger, which would skew view-relative
                // ones. Example: moving from x 100 to x 130 adds 30 to leftMargin.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchEditText
                        .getLayoutParams();
                params.leftMargin += (event.getRawX() - lastTouchX);
                params.topMargin += (event.getRawY() - lastTouchY);
                searchEditText.setLayoutParams(params);
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                break;
        }
        // Returning false leaves the event to the EditText itself, so taps still reach it.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The body runs once, at the first focus change, when layout has given the app bar its
        // height, which loadTopPicture needs.
        if(!topPictureLoaded) {
            // Above API 19 the toolbar's top margin becomes the top of the visible display frame,
            // placing it below the status bar.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar
                        .getLayoutParams();
                params.topMargin = rect.top;
            }
            topImageView.setMaxWidth(screenWidth);
            topImageView.setMaxHeight(appBarLayout.getHeight());
            // The saved picture path is read here, not in onCreate, and topPictureLoaded turns
            // true only after this load, so no small-picture toast appears for it.
            topPicturePath = prefs.getString("main_top_picture_path", null);
            loadTopPicture();
            topPictureLoaded = true;

            // The hint dialog appears once in each new activity instance until its positive button
            // stores "main_top_know_edit".
            if(!prefs.getBoolean("main_top_know_edit", false)) {
                AlertDialog.Builder topInfoBuilder = new AlertDialog.Builder(this, nightMode
                        ? android.R.style.Theme_Holo_Dialog_NoActionBar
                        : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                topInfoBuilder.setMessage(R.string.c7)
                        .setPositiveButton(R.string.bx,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.edit().putBoolean(
                                                "main_top_know_edit", true).apply();
                                    }
                                }).show();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private static final String TAG = "MainActivity";

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set when a book was opened from outside the app. The recent list is then
        // reloaded from the database on the UI thread, as the adapter reads the same list.
        if(prefs.getBoolean("open_book_outside", false)) {
            // The flag is cleared first, so later resumes do not reload the list again.
            prefs.edit().putBoolean("open_book_outside", false).apply();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadBooks();
                            bookAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
            Logger.logDebug(TAG, "update books as open book outside");
        }
    }
}
