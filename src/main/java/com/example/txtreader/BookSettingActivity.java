/*
 * Shows and stores the reader's settings in the "reader_settings" preferences, and backs up and
 * restores the app's data. A list of on/off switches built from a string array, two radio groups
 * and two number fields each read their start value from prefs when the screen is built. The
 * switches and radio groups write back on every change, while the number fields are written in
 * onDestroy. Backup zips the shared_prefs folder and the TXTReader database into the external
 * cache and encrypts the result; restore decrypts a file from txtReader/backup on external
 * storage, unzips it or treats it as a bare database, copies the preference files back and re-adds
 * matching books through the content provider. Both run on AsyncTask, disable the pressed view
 * while working and report on the main thread, and needReload with setResult(RESULT_OK) tells the
 * caller that books or settings changed.
 */
package com.example.txtreader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.BookRecord;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.StatusBarUtil;
import com.example.txtreader.util.CryptoUtil;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.FileUtil;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.TextUtils2;
import com.example.txtreader.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipException;

/**
 * Implements the radio listener itself so one onCheckedChanged serves both the page-way and the
 * launch-mode groups.
 */
public class BookSettingActivity extends BoboboAy implements RadioGroup.OnCheckedChangeListener {
    private Toolbar toolbar;
    private ListView settingsList;
    private List<BookRecord> settingItems;
    private RadioGroup pageWayGroup;
    private RadioGroup launchModeGroup;
    private EditText filterLengthInput;
    private EditText paragraphSpaceInput;
    private SharedPreferences prefs;
    /**
     * Text of the filter length as loaded; onDestroy compares against it so an unchanged value is
     * not written again.
     */
    private String filterLengthValue;
    /**
     * Chosen in onCreate from the day/night check and used to pick the theme of the dialogs here.
     */
    private boolean nightMode;
    /**
     * Set once a restore inserts a book; leaving the screen then sets RESULT_OK.
     */
    private boolean needReload = false;

    /**
     * Must run after prefs is set in onCreate, since every control reads its start value from it.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.cg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        settingsList = (ListView) findViewById(R.id.dd);
        // Each string of the array is cut at the separator string, and the pieces build one switch
        // item whose key, title and default value are used below.
        String categories[] = getResources().getStringArray(R.array.d);
        String separator = getString(R.string.dj);
        settingItems = new ArrayList<>();
        for (String category : categories) {
            settingItems.add(BookRecord.fromStringArray(category.split(separator)));
        }
        settingsList.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return settingItems.size();
            }

            @Override
            public Object getItem(int position) {
                return settingItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Final so the click listener below captures this row's item.
                final BookRecord item = settingItems.get(position);
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(BookSettingActivity.this).inflate(R.layout.ax, null);
                    holder.title = (TextView) convertView.findViewById(R.id.f5);
                    holder.switchIcon = (ImageView) convertView.findViewById(R.id.f6);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Bound on every call, so a recycled row flips its own item and not the one it was made for.
                holder.switchIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK);
                        // Reads the current value, with a nonzero defaultValue standing in as on
                        // when the key is absent, then stores the inverse; the icon set here is
                        // the one getView shows for the new value. Any toggle sets RESULT_OK.
                        boolean state = prefs.getBoolean(item.key, item.defaultValue != 0);
                        ((ImageView) v).setImageResource(state ? R.drawable.bn : R.drawable.bo);
                        prefs.edit().putBoolean(item.key, !state).commit();
                        // The scroll switch is mirrored into read_mode: turning it on (state was
                        // false) writes 1, turning it off (state was true) writes 0.
                        if (TextUtils.equals(item.key, "scroll_read_switch")) {
                            prefs.edit().putInt("read_mode", state ? 0 : 1).commit();
                        }
                    }
                });
                holder.title.setText(item.title);
                boolean state = prefs.getBoolean(item.key, item.defaultValue != 0);
                holder.switchIcon.setImageResource(state ? R.drawable.bo : R.drawable.bn);
                return convertView;
            }

            class ViewHolder {
                TextView title;
                ImageView switchIcon;
            }

        });
        pageWayGroup = (RadioGroup) findViewById(R.id.de);
        launchModeGroup = (RadioGroup) findViewById(R.id.di);
        filterLengthInput = (EditText) findViewById(R.id.dm);
        // Kept as text for the later comparison; 10 is used when nothing is stored.
        filterLengthValue = "" + prefs.getInt("filter_length_setting", 10);
        filterLengthInput.setText(filterLengthValue);
        paragraphSpaceInput = (EditText) findViewById(R.id.dn);
        paragraphSpaceInput.setText("" + prefs.getInt("reader_settings_paragraphspace", 0));
        int pageWayId;
        // Stored values 0, 1 and 2 map to the three buttons, and any other value falls back to the
        // first; onCheckedChanged writes the same mapping back.
        switch (prefs.getInt("page_way", 0)) {
            case 1:
                pageWayId = R.id.dg;
                break;
            case 2:
                pageWayId = R.id.dh;
                break;
            default:
                pageWayId = R.id.df;
                break;
        }
        pageWayGroup.check(pageWayId);
        // Attached after check() so that showing the stored choice causes no write back.
        pageWayGroup.setOnCheckedChangeListener(this);
        int launchModeId;
        switch (prefs.getInt("launch_mode", 0)) {
            case 1:
                launchModeId = R.id.dk;
                break;
            case 2:
                launchModeId = R.id.dl;
                break;
            default:
                launchModeId = R.id.dj;
                break;
        }
        launchModeGroup.check(launchModeId);
        launchModeGroup.setOnCheckedChangeListener(this);
    }

    /**
     * The back arrow refuses to leave while the filter length field is empty; otherwise it
     * finishes, adding RESULT_OK when needReload is set, though a switch toggle may already have
     * set it.
     */
    private void setupToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(filterLengthInput.getText())) {
                    Toast.makeText(BookSettingActivity.this, R.string.bj, Toast.LENGTH_SHORT).show();
                } else {
                    if (needReload) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            }
        });
    }

    private void showRestartDialog() {
        new AlertDialog.Builder(this, nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar
                : android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                .setMessage(R.string.y).setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the app's process outright, so the next launch reads the restored
                        // files from scratch instead of state already held in memory.
                        Process.killProcess(Process.myPid());
                    }
                }).create().show();
    }

    /**
     * key is a file name inside txtReader/backup, or null to let the task pick. With null and
     * exactly one entry there, that entry is used; with several, the task returns 2 and a chooser
     * calls this again with the picked name.
     */
    private void recover(final View v, final String key) {
        // No restore starts while MainActivity reports an import in progress.
        if (MainActivity.importing) {
            Toast.makeText(BookSettingActivity.this, R.string.w, Toast.LENGTH_SHORT).show();
            return;
        }
        // The result type tells the outcome: a List of unmatched book names on success, Integer -1
        // or 2 for no backup or several backups, and a String when decrypting or unzipping failed.
        AsyncTask<Object, Boolean, Object> task = new AsyncTask<Object, Boolean, Object>() {

            @Override
            protected void onPreExecute() {
                v.setEnabled(false);
                // Only a call with a picked file name shows this toast; the null-key first call
                // stays quiet.
                if (!TextUtils.isEmpty(key)) {
                    Toast.makeText(v.getContext(), R.string.d_, Toast.LENGTH_SHORT).show();
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object result) {
                // An empty list means every backup book was either already present or matched. A
                // non-empty one is shown first, and the restart prompt follows when that dialog is
                // dismissed.
                if (result instanceof List) {
                    List<String> failedBooks = (List<String>) result;
                    if (failedBooks != null && failedBooks.size() > 0) {
                        StringBuffer sb = new StringBuffer(getString(R.string.cj));
                        sb.append("\n").append("\n");
                        for (int i = 0; i < failedBooks.size(); i++) {
                            sb.append(failedBooks.get(i)).append("\n");
                        }
                        sb.append("\n");
                        new AlertDialog.Builder(BookSettingActivity.this, nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar
                                : android.R.style.Theme_Holo_Light_Dialog_NoActionBar).setMessage(sb).setPositiveButton(android.R.string.yes, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        showRestartDialog();
                                    }
                                }).create().show();
                    } else {
                        Toast.makeText(v.getContext(), R.string.x, Toast.LENGTH_SHORT).show();
                        showRestartDialog();
                    }
                } else if (result instanceof Integer) {
                    int code = (Integer) result;
                    // -1 comes back when the backup folder is missing or empty.
                    if (code == -1) {
                        Toast.makeText(v.getContext(), R.string.ce, Toast.LENGTH_SHORT).show();
                    } else if (code == 2) {
                        // 2 means several backups exist. For example, names a, b and c are sorted
                        // ascending and then reversed to c, b, a, with c preselected at index 0.
                        final String[] files = new File(Environment.getExternalStorageDirectory() + "/txtReader/backup").list();
                        // list() has no order; the names sort by time, so newest first.
                        Arrays.sort(files);
                        Collections.reverse(Arrays.asList(files));
                        new AlertDialog.Builder(BookSettingActivity.this, nightMode ? R.style.cc
                                : android.R.style.Theme_Holo_Light_Dialog_NoActionBar).setTitle(R.string.aj)
                                .setSingleChoiceItems(files, 0, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Starts a new task with the picked name, so
                                        // doInBackground runs again with params[0] set.
                                        recover(v, files[which]);
                                    }
                                }).create().show();
                    }
                } else {
                    Toast.makeText(v.getContext(), R.string.dy, Toast.LENGTH_SHORT).show();
                }
                // Re-enabled in every branch, including the chooser one, where the second task
                // disables it again.
                v.setEnabled(true);
                super.onPostExecute(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
                File backupFile = null;
                List<String> failedBooks = new ArrayList<String>();
                // An explicit name wins; otherwise the folder must hold exactly one entry, file or
                // folder, to be used without asking.
                if (params != null && params.length > 0 && params[0] != null) {
                    backupFile = new File(Environment.getExternalStorageDirectory() + "/txtReader/backup", (String) params[0]);
                } else {
                    File backupDir = new File(Environment.getExternalStorageDirectory() + "/txtReader/backup");
                    if (!backupDir.exists() || !backupDir.isDirectory()) {
                        return Integer.valueOf(-1);
                    }
                    File[] files = backupDir.listFiles();
                    if (files == null || files.length == 0) {
                        return Integer.valueOf(-1);
                    } else if (files.length != 1) {
                        return Integer.valueOf(2);
                    } else {
                        backupFile = files[0];
                    }
                }
                // Decrypts into the external cache with the first 16 characters of TextUtils2.md5
                // of the key text, the same derivation backup uses, so both must change together.
                // An empty returned name yields the String result.
                String tmpFileName = CryptoUtil.decryptFile(backupFile, getApplicationContext().getExternalCacheDir()
                        .getAbsolutePath(), TextUtils2.md5("YOUR_BACKUP_KEY").substring(0, 16));
                if (!TextUtils.isEmpty(tmpFileName)) {
                    // Extraction target, recreated on each restore.
                    File tmpPath = new File(getExternalCacheDir(), "/backup/");
                    if (tmpPath.exists()) {
                        tmpPath.delete();
                    }
                    tmpPath.mkdirs();
                    String dbPath;
                    try {
                        // After unzipping, the code expects the database at tmpPath/TXTReader and
                        // the preference files directly inside tmpPath.
                        ZipUtils.unzip(tmpFileName, tmpPath.getAbsolutePath(), false);
                        dbPath = tmpPath + File.separator + "TXTReader";
                        try {
                            // Each top-level .xml from the archive is copied onto the file of the
                            // same name in the app's shared_prefs folder. A failure here is only
                            // logged, and the restore goes on with the database.
                            File sharedPrefs = new File(getApplicationInfo().dataDir, "shared_prefs");
                            for (File file : tmpPath.listFiles()) {
                                if (file.getName().endsWith(".xml")) {
                                    FileUtil.copyFile(file, new File(sharedPrefs, file.getName()));
                                }
                            }
                        } catch (Exception e) {
                            Logger.logDebug(BookSettingActivity.class.getSimpleName(), "ungzip failed msg: " + e.getMessage());
                        }
                    } catch (ZipException e) {
                        // A backup that is no zip holds the bare database, so the decrypted file
                        // itself is opened as the database.
                        dbPath = tmpFileName;
                        Logger.logDebug(BookSettingActivity.class.getSimpleName(), "ungzip failed msg: " + e.getMessage());
                    } catch (Exception e) {
                        // A zip that could not be fully extracted fails the restore.
                        Logger.logDebug(BookSettingActivity.class.getSimpleName(), "ungzip failed msg: " + e.getMessage());
                        FileUtil.deleteRecursively(new File(tmpFileName));
                        FileUtil.deleteRecursively(tmpPath);
                        return "null";
                    }
                    // Opened read-only; the backup database is only read and then deleted.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
                            SQLiteDatabase.OPEN_READONLY);
                    if (db != null) {
                        // Each backup row is handled in turn: it is skipped if its path is already
                        // listed, attached to an existing copy of the same book name, or added to
                        // the failed list.
                        Cursor c = db.rawQuery("select * from bookList", null);
                        if (c != null) {
                            while (c.moveToNext()) {
                                String bookPath = c.getString(c.getColumnIndex("book_path"));
                                String bookName = c.getString(c.getColumnIndex("book_name"));
                                ContentResolver cr = getApplicationContext().getContentResolver();
                                // A book already in bookList with the same path needs nothing, so
                                // it is skipped and not reported.
                                Cursor bookListCursor = cr.query(TxtReaderContentProvider.BookListUri.CONTENT_URI, null,
                                        "book_path = ?", new String[] {
                                            bookPath
                                        }, null);
                                if (bookListCursor != null) {
                                    if (bookListCursor.moveToNext()) {
                                        bookListCursor.close();
                                        continue;
                                    } else {
                                        bookListCursor.close();
                                    }
                                }
                                // Looks up the full book list by name to find a file on this
                                // device for the backed-up book; only the first hit is used.
                                Cursor sameNameCursor = cr.query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                                        new String[] {
                                            "book_path"
                                        }, "book_name = ?", new String[] {
                                            bookName
                                        }, null);
                                if (sameNameCursor != null && sameNameCursor.moveToFirst()) {
                                    // A hit with no path cannot be attached, so the name falls
                                    // through to the failed list.
                                    if (TextUtils.isEmpty(sameNameCursor.getString(0))) {
                                        sameNameCursor.close();
                                    } else {
                                        File file = new File(sameNameCursor.getString(0));
                                        // A hit whose file no longer exists is removed from the
                                        // full list, so the next query for that name returns
                                        // another hit or none.
                                        if (!file.exists()) {
                                            cr.delete(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                                                    "book_path = ? ",
                                                    new String[] {
                                                        sameNameCursor.getString(0)
                                                    });
                                            sameNameCursor.close();
                                            // The same backup row is tried again against the other found
                                            // books of that name; with none left it is listed as failed.
                                            c.moveToPrevious();
                                            continue;
                                        } else {
                                            // Copies the backup's reading state by column
                                            // position, so it relies on the backup table's column
                                            // order under select *. Positions 0 and 2 are not
                                            // read, and the path is taken from the matched file
                                            // instead.
                                            ContentValues data = new ContentValues();
                                            data.put("book_name", c.getString(1));
                                            data.put("book_path",
                                                    sameNameCursor.getString(0));
                                            data.put("book_length", c.getLong(3));
                                            data.put("book_summary", c.getString(4));
                                            data.put("book_chapters", c.getString(5));
                                            data.put("current_chapter_title", c.getString(6));
                                            data.put("book_progress", c.getDouble(7));
                                            data.put("last_read_time", c.getLong(8));
                                            data.put("book_buf_begin", c.getLong(9));
                                            data.put("book_buf_end", c.getLong(10));
                                            data.put("book_marks", c.getString(11));
                                            data.put("book_search_history", c.getString(12));
                                            data.put("book_place1", c.getString(13));
                                            data.put("book_place2", c.getString(14));
                                            data.put("book_place3", c.getString(15));
                                            cr.insert(TxtReaderContentProvider.BookListUri.CONTENT_URI, data);
                                            sameNameCursor.close();
                                            // Marks that the book list changed, so leaving the
                                            // screen reports RESULT_OK.
                                            if (!needReload) {
                                                needReload = true;
                                            }
                                            continue;
                                        }
                                    }
                                } else if (sameNameCursor != null) {
                                    sameNameCursor.close();
                                }
                                // Reached when no usable same-name book exists.
                                failedBooks.add(bookName);
                            }
                            c.close();
                        }
                        db.close();
                    }
                    // Removes the read database copy, the decrypted file and the extraction
                    // folder; in the bare-database case dbPath and tmpFileName name the same file.
                    FileUtil.deleteRecursively(new File(dbPath));
                    FileUtil.deleteRecursively(new File(tmpFileName));
                    FileUtil.deleteRecursively(tmpPath);
                } else {
                    return "null";
                }
                return failedBooks;
            }
        };
        task.execute(key);
    }

    /**
     * Has the View-argument signature of a layout onClick handler; the view stays disabled while
     * the task runs.
     */
    public void backup(final View v) {
        AsyncTask task = new AsyncTask() {

            @Override
            protected void onPreExecute() {
                v.setEnabled(false);
                Toast.makeText(v.getContext(), R.string.a7, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(Object result) {
                // doInBackground always returns the Boolean from runBackup, so this cast holds.
                showBackupResult((Boolean) result);
                super.onPostExecute(result);
            }

            protected void showBackupResult(Boolean result) {
                v.setEnabled(true);
                // Appends a success or failure word to a common prefix.
                String tip = getString(R.string.a6)
                        + (result.booleanValue() ? getString(R.string.dg) : getString(R.string.bg));
                Toast.makeText(v.getContext(), tip, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Object doInBackground(Object... params) {
                return runBackup(params);
            }

            protected Boolean runBackup(Object... params) {
                // The sources are the TXTReader database file and the whole shared_prefs folder
                // under the app's data directory.
                File dbFileDir = new File(getApplicationInfo().dataDir + "/databases/TXTReader");
                File sharedPrefs = new File(getApplicationInfo().dataDir + "/shared_prefs");
                File tmpPath = new File(getCacheDir().getAbsolutePath() + "/backup/");
                if (tmpPath.exists()) {
                    tmpPath.delete();
                }
                tmpPath.mkdirs();
                File dbDir = null;
                File dir = new File(getExternalCacheDir().getAbsolutePath());
                try {
                    // Packs both into backup.zip in the external cache folder, giving the layout
                    // that restore expects after unzipping.
                    ZipUtils.zipFiles(dir.getAbsolutePath(), "backup.zip", sharedPrefs.getAbsolutePath(),
                            dbFileDir.getAbsolutePath());
                    dbDir = new File(dir, "backup.zip");
                } catch (Exception e) {
                    e.printStackTrace();
                    // If zipping throws, the raw database file is encrypted instead, which restore
                    // handles through its ZipException branch.
                    dbDir = dbFileDir;
                    Logger.logDebug(BookSettingActivity.class.getSimpleName(), "zip failed msg: " + e.getMessage());
                }
                // Reports failure without encrypting when the database file is missing; otherwise
                // the result is whatever encryptFile returns, using the same key derivation as
                // restore.
                boolean done = dbFileDir.exists() && CryptoUtil.encryptFile(dbDir, TextUtils2.md5("YOUR_BACKUP_KEY").substring(0,
                        16));
                // The zip is not encrypted, so it must not stay on external storage.
                new File(dir, "backup.zip").delete();
                return done;
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Applies the same empty-field check as the back arrow.
        if (TextUtils.isEmpty(filterLengthInput.getText())) {
            Toast.makeText(this, R.string.bj, Toast.LENGTH_SHORT).show();
            return;
        } else if (needReload) {
            setResult(RESULT_OK);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The buttons of both groups have distinct ids, so one switch writes page_way or
        // launch_mode from the checked button, using values 0 to 2 that match initViews.
        switch (checkedId) {
            case R.id.df:
                prefs.edit().putInt("page_way", 0).commit();
                break;
            case R.id.dg:
                prefs.edit().putInt("page_way", 1).commit();
                break;
            case R.id.dh:
                prefs.edit().putInt("page_way", 2).commit();
                break;
            case R.id.dj:
                prefs.edit().putInt("launch_mode", 0).commit();
                break;
            case R.id.dk:
                prefs.edit().putInt("launch_mode", 1).commit();
                break;
            case R.id.dl:
                prefs.edit().putInt("launch_mode", 2).commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it; the status bar
        // colour follows the same mode.
        if (DayNightUtil.isNightMode(this)) {
            this.setTheme(R.style.dt);
            StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.au));
            nightMode = true;
        } else {
            this.setTheme(R.style.dr);
            StatusBarUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.w));
            nightMode = false;
        }
        setContentView(R.layout.z);
        // Loaded before initViews, which reads every start value from it.
        prefs = getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        initViews();
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes the filter length only when the field is non-empty and differs from the loaded
        // text. For example, loaded "10" with field "25" stores 25, while field "10" stores
        // nothing.
        if (!TextUtils.isEmpty(filterLengthInput.getText())
                && !TextUtils.equals(filterLengthInput.getText().toString(), filterLengthValue)) {
            prefs.edit().putInt("filter_length_setting", Integer.parseInt(filterLengthInput.getText().toString())).commit();
        }
        // An empty paragraph-space field stores 0; unlike the filter length, this value is written
        // every time.
        int paragraphSpace = TextUtils.isEmpty(paragraphSpaceInput.getText()) ? 0 : Integer.parseInt(paragraphSpaceInput.getText()
                .toString());
        prefs.edit().putInt("reader_settings_paragraphspace", paragraphSpace).commit();
        if (needReload) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Entry point for the restore button: a null key lets the task find the backup file itself.
     */
    public void recover(View v) {
        recover(v, null);
    }
}
