/*
 * Test helpers for Robolectric tests of a text reader. storage makes a fresh temporary folder the
 * only mounted external volume and grants storage permissions; write and shelve create encoded
 * text files and save them to the shelf through BookRepository. count, shelf and found query the
 * content provider by book path. await idles the main looper in a polling loop until a condition
 * holds, and confirm and awaitScan build on it to wait for batch tasks and for MainActivity's
 * storage scan.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.util.BookRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Storage, books and waiting, as the tests need them. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ContentResolver resolver() {
        return app().getContentResolver();
    }

    /** A new folder as the mounted external storage and only volume, with storage permission. */
    static File storage() throws IOException {
        // Each call gets a new, empty folder, so files from one test never show up in another.
        File root = Files.createTempDirectory("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager manager = app().getSystemService(StorageManager.class);
        // Clearing the volume list first makes the added volume the only one, whatever earlier
        // setup registered.
        shadowOf(manager).resetStorageVolumeList();
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder("primary", root, "sdcard",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return root;
    }

    static File write(File dir, String name, String text, String charset) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Encodes with the named charset; an unknown name throws UnsupportedEncodingException,
        // which is an IOException.
        out.write(text.getBytes(charset));
        out.close();
        return file;
    }

    /** Text of n paragraphs, each a numbered line of about 40 characters. */
    static String paragraphs(String prefix, int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // Each line ends in \r\n, so paragraphs("第", 2) gives "第1，…" and "第2，…" as two
            // CRLF-terminated lines.
            text.append(prefix).append(i).append("，这是一段用来测试阅读器的正文内容，文字足够长。\r\n");
        }
        return text.toString();
    }

    /** Puts a file on the shelf the way the import lists do. */
    static BookInfo shelve(File file, String charset) {
        // The title is the file name with ".txt" removed wherever it occurs, so "book.txt" becomes
        // "book". The size is the file length in bytes at the moment of shelving.
        BookInfo book = new BookInfo(file.getName().replace(".txt", ""), file.getPath(), file.length(), null, null);
        book.setCharset(charset);
        BookRepository.saveBook(book, resolver());
        return book;
    }

    /** Measures and lays out view at exactly width × height, so lists bind their rows. */
    static <T extends View> T layOut(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Lays the view out at the origin so its bounds match the measured size.
        view.layout(0, 0, width, height);
        return view;
    }

    static int count(Uri uri, String selection, String... args) {
        // A null projection returns all columns, and args fill the ? placeholders in selection in
        // order; awaitScan passes a null selection, which counts every row.
        Cursor cursor = resolver().query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static String value(Uri uri, String column, String path) {
        Cursor cursor = resolver().query(uri, new String[]{column}, "book_path = ?", new String[]{path}, null);
        // Reads only the first matching row, and returns null when no row matches the path.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    static String shelf(String column, File file) {
        // Looks the file up in the shelf list, as opposed to found, which uses the list of all
        // books.
        return value(TxtReaderContentProvider.BookListUri.CONTENT_URI, column, file.getPath());
    }

    static String found(String column, File file) {
        return value(TxtReaderContentProvider.AllBookListUri.CONTENT_URI, column, file.getPath());
    }

    /** Taps a bottom-bar button, confirms, and waits until the batch task has finished. */
    static void confirm(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued click work so the loading dialog is shown before it is looked up.
        ShadowLooper.idleMainLooper();
        // Kept in a final local so the wait checks this dialog even if a later dialog becomes the
        // latest.
        final Dialog loading = ShadowDialog.getLatestDialog();
        if (!(loading instanceof LoadingDialog)) {
            throw new AssertionError("no loading dialog");
        }
        await(new Condition() {
            @Override
            public boolean holds() {
                return !loading.isShowing();
            }
        });
    }

    /** Runs the main looper until condition holds, giving background work up to 10 s. */
    static void await(Condition condition) throws InterruptedException {
        // Deadline of 10 000 ms from now; the condition is checked once more after each idle until
        // then.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Sleeping 20 ms between passes gives background threads time to post results to the
            // main looper.
            Thread.sleep(20);
        }
    }

    /** Waits for the storage scan that MainActivity starts. */
    static void awaitScan(final Uri uri, final int rows) throws InterruptedException {
        await(new Condition() {
            @Override
            public boolean holds() {
                // Both must hold: the scan flag is cleared and at least rows rows are visible, so
                // a scan that finishes before inserting enough rows keeps the wait going.
                return !MainActivity.scanInProgress && count(uri, null) >= rows;
            }
        });
    }

    /**
     * Polled by await after each idle of the main looper, so holds may read UI state.
     */
    interface Condition {
        boolean holds();
    }
}
