/*
 * Robolectric tests for BookSettingActivity. Toggle rows in its list write to the
 * "reader_settings" preferences and set RESULT_OK, radio choices and the two number fields are
 * stored and shown again, and the backup and restore buttons write and read encrypted zips under
 * txtReader/backup on the test storage root. Because backup and restore report their outcome
 * later, the helpers wait on a toast's text or on a newly shown dialog. Restore tests first start
 * MainActivity so its scan fills the found-books table. They then shelve books, back up, change or
 * wipe data, and check what recovery brings back.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.util.CryptoUtil;
import com.example.txtreader.util.TextUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookSettingActivityTest {
    /**
     * SHELF is the shelved-books table and FOUND the table of books found on storage by scanning;
     * the tests query, clear and count both through the content resolver.
     */
    private static final Uri SHELF = TxtReaderContentProvider.BookListUri.CONTENT_URI;
    private static final Uri FOUND = TxtReaderContentProvider.AllBookListUri.CONTENT_URI;

    // B1
    @Test
    public void switchTapFlipsPreferenceIconAndReadMode() {
        // setup() runs create, start and resume, so the list already has its adapter when layOut
        // measures it.
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        // A 2000 px tall list holds the rows used here as children, so a child index equals the
        // adapter position while nothing is scrolled.
        ListView list = layOut(activity, 2000);
        assertEquals(R.drawable.bo, icon(list, 0)); // photoshow_switch, on by default

        list.getChildAt(2).findViewById(R.id.f6).performClick(); // scroll_read_switch, off by default
        // Each default passed to getBoolean or getInt is the opposite of the expected value, so
        // the check fails if the key was never written.
        assertTrue(prefs().getBoolean("scroll_read_switch", false));
        // read_mode follows this switch: 1 while it is on, 0 after the second tap turns it off
        // again.
        assertEquals(1, prefs().getInt("read_mode", 0));
        assertEquals(R.drawable.bo, icon(list, 2));
        // The toggle alone sets RESULT_OK, which tells the calling screen that settings changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Tapping the same row's icon again flips the preference and the icon back.
        list.getChildAt(2).findViewById(R.id.f6).performClick();
        assertFalse(prefs().getBoolean("scroll_read_switch", true));
        assertEquals(0, prefs().getInt("read_mode", 1));
        assertEquals(R.drawable.bn, icon(list, 2));
    }

    @Test
    public void recycledRowFlipsItsOwnSwitch() {
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        ListView list = layOut(activity, 2000);
        // Row pitch is one child's height plus the divider, measured while the tall layout still
        // shows all rows.
        int row = list.getChildAt(0).getHeight() + list.getDividerHeight();
        // Laying out again at two pitches tall leaves room for only two rows, so further scrolling
        // forces the list to reuse row views.
        list = layOut(activity, 2 * row);
        list.scrollListBy(row);
        list.scrollListBy(row); // rows 0 and 1 scroll off and their views come back as rows 2 and 3

        // Converts adapter position 2 into a child index; for example, with first visible position
        // 2 the child to tap is 0.
        int position = 2 - list.getFirstVisiblePosition();
        list.getChildAt(position).findViewById(R.id.f6).performClick();
        assertTrue(prefs().getBoolean("scroll_read_switch", false));
        // No other switch key may appear, as it would if the reused view still acted on the row it
        // showed before.
        assertFalse(prefs().contains("photoshow_switch") || prefs().contains("reading_page_first"));
        assertEquals(R.drawable.bo, icon(list, position));
    }

    @Test
    public void choicesAndFieldsAreSavedOnLeavingAndShownAgain() {
        ActivityController<BookSettingActivity> controller = Robolectric.buildActivity(BookSettingActivity.class).setup();
        BookSettingActivity activity = controller.get();
        ((RadioGroup) activity.findViewById(R.id.de)).check(R.id.dh);
        ((RadioGroup) activity.findViewById(R.id.di)).check(R.id.dk);
        // Radio choices are saved as soon as they are checked, before the screen is left.
        assertEquals(2, prefs().getInt("page_way", 0));
        assertEquals(1, prefs().getInt("launch_mode", 0));
        ((EditText) activity.findViewById(R.id.dm)).setText("20");
        ((EditText) activity.findViewById(R.id.dn)).setText("5");
        // Leaving through the toolbar's up button is what stores the two text fields.
        navigateUp(activity);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The field values are read only after the lifecycle has run to destroy.
        assertEquals(20, prefs().getInt("filter_length_setting", 10));
        assertEquals(5, prefs().getInt("reader_settings_paragraphspace", 0));

        // A fresh activity must read back every saved value into its radio groups and fields.
        activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        assertEquals(R.id.dh, ((RadioGroup) activity.findViewById(R.id.de)).getCheckedRadioButtonId());
        assertEquals(R.id.dk, ((RadioGroup) activity.findViewById(R.id.di)).getCheckedRadioButtonId());
        assertEquals("20", ((EditText) activity.findViewById(R.id.dm)).getText().toString());
        assertEquals("5", ((EditText) activity.findViewById(R.id.dn)).getText().toString());
    }

    @Test
    public void emptyFilterLengthBlocksLeaving() {
        ActivityController<BookSettingActivity> controller = Robolectric.buildActivity(BookSettingActivity.class).setup();
        BookSettingActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.dm)).setText("");
        ((EditText) activity.findViewById(R.id.dn)).setText("");
        // With the filter length empty, going up shows the R.string.bj toast and the screen stays
        // open.
        navigateUp(activity);
        assertEquals(activity.getString(R.string.bj), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Clearing toasts here means the next assertion proves the back press itself shows the
        // toast again.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.bj), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy(); // the system may still end it: nothing empty is stored
        // The filter length still reads 10, the value it has when nothing was stored, while the -1
        // default below shows that a paragraph space of 0 was written.
        assertEquals(10, prefs().getInt("filter_length_setting", 10));
        assertEquals(0, prefs().getInt("reader_settings_paragraphspace", -1));
    }

    // B2
    @Test
    public void backupWritesEncryptedZipOfPrefsAndDatabase() throws Exception {
        File root = TestSupport.storage();
        // One shelved book gives the backup a non-empty shelf to carry.
        TestSupport.shelve(TestSupport.write(new File(root, "books"), "围城.txt", TestSupport.paragraphs("第", 80), "UTF-8"), "UTF-8");
        // A non-default page_way makes the preferences file exist with content before the backup.
        prefs().edit().putInt("page_way", 2).commit();
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();

        backup(activity);
        File[] backups = new File(root, "txtReader/backup").listFiles();
        assertEquals(1, backups.length);
        // Backup names are "backup_" plus 14 digits plus ".bak".
        assertTrue(backups[0].getName().matches("backup_\\d{14}\\.bak"));
        File out = Files.createTempDirectory("dec").toFile();
        // The file is decrypted with the first 16 characters of TextUtils2.md5 of the key string,
        // and decryptFile returns the path of the zip it wrote.
        String zip = CryptoUtil.decryptFile(backups[0], out.getPath(), TextUtils2.md5("YOUR_BACKUP_KEY").substring(0, 16));
        List<String> entries = new ArrayList<>();
        ZipFile file = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
            entries.add(e.nextElement().getName());
        }
        file.close();
        // The zip must hold the preferences XML and an entry named TXTReader; on failure the
        // message lists every entry found.
        assertTrue(entries.toString(), entries.contains("reader_settings.xml") && entries.contains("TXTReader"));
        // nothing unencrypted is left on external storage
        assertFalse(new File(activity.getExternalCacheDir(), "backup.zip").exists());
    }

    // B3
    @Test
    public void restoreBringsBackShelfRowsAndPrefs() throws Exception {
        File root = TestSupport.storage();
        File book = TestSupport.write(new File(root, "books"), "围城.txt", TestSupport.paragraphs("第", 80), "UTF-8");
        // The scan records the one book as found, so restore has a found record to match the
        // shelved row against.
        startMain(1);
        // Shelving with GBK checks that the restored row keeps the encoding stored in book_place1.
        TestSupport.shelve(book, "GBK");
        prefs().edit().putInt("page_way", 2).commit();
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        backup(activity);
        TestSupport.resolver().delete(SHELF, null, null);
        // After the backup the shelf is emptied and page_way changed to 1, so only a successful
        // restore can bring back the row and the value 2.
        prefs().edit().putInt("page_way", 1).commit();

        recover(activity);
        TestSupport.await(toast(activity.getString(R.string.x)));
        assertEquals("围城", TestSupport.shelf("book_name", book));
        assertEquals("GBK", TestSupport.shelf("book_place1", book));
        // The preferences file on disk is read directly, so the check covers what restore wrote
        // rather than any cached SharedPreferences instance.
        String xml = new String(Files.readAllBytes(new File(activity.getApplicationInfo().dataDir,
                "shared_prefs/reader_settings.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("name=\"page_way\" value=\"2\""));
        // After the success toast a dialog shows the R.string.y message.
        assertEquals(activity.getString(R.string.y), message(ShadowDialog.getLatestDialog()));
        activity.onBackPressed();
        // A completed restore makes leaving return RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void restoreWithoutBackupShowsToast() throws Exception {
        File root = TestSupport.storage();
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        // The first attempt has no backup folder at all; the second has an empty one, and both
        // must end with the R.string.ce toast.
        recover(activity);
        TestSupport.await(toast(activity.getString(R.string.ce)));
        // Resetting toasts keeps the first toast from satisfying the second wait.
        ShadowToast.reset();
        new File(root, "txtReader/backup").mkdirs();
        recover(activity);
        TestSupport.await(toast(activity.getString(R.string.ce)));
    }

    @Test
    public void twoBackupsOfferChoiceNewestFirstAndRestoreTheChosen() throws Exception {
        File root = TestSupport.storage();
        File dir = new File(root, "books");
        File first = TestSupport.write(dir, "围城.txt", TestSupport.paragraphs("第", 80), "UTF-8");
        File second = TestSupport.write(dir, "边城.txt", TestSupport.paragraphs("第", 80), "UTF-8");
        // Two books on storage must both be recorded as found before either is shelved.
        startMain(2);
        TestSupport.shelve(first, "UTF-8");
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        backup(activity);
        File backups = new File(root, "txtReader/backup");
        // Renaming the first backup to a timestamp in 2000 keeps the two backups apart even if
        // both are made in the same second, and makes this one the older.
        File old = new File(backups, "backup_20000101000000.bak");
        assertTrue(backups.listFiles()[0].renameTo(old));
        // The second backup holds both shelved books, the first only 围城.
        TestSupport.shelve(second, "UTF-8");
        backup(activity);
        String newer = null;
        // Picks the one backup name that is not the renamed old one.
        for (String name : backups.list()) {
            newer = name.equals(old.getName()) ? newer : name;
        }
        TestSupport.resolver().delete(SHELF, null, null);

        recover(activity);
        // The wait must start after recover so the choice dialog is the new one.
        TestSupport.await(dialogShown());
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.aj), ((TextView) choice.findViewById(R.id.alertTitle)).getText().toString());
        ListView items = choice.getListView();
        assertEquals(2, items.getAdapter().getCount());
        // Items are listed newest first, so the backup from 2000 comes second.
        assertEquals(newer, items.getAdapter().getItem(0));
        assertEquals(old.getName(), items.getAdapter().getItem(1));
        // Choosing item 1 restores the older backup, so the shelf ends with the single row from
        // that backup.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        TestSupport.await(toast(activity.getString(R.string.x)));
        assertEquals(1, TestSupport.count(SHELF, null));
        assertEquals("围城", TestSupport.shelf("book_name", first));
    }

    @Test
    public void restoreMatchesFoundBooksByNameAndListsTheRest() throws Exception {
        File root = TestSupport.storage();
        String text = TestSupport.paragraphs("第", 80);
        // Two identical copies of 围城 in different folders give the found table two records with
        // the same book name.
        File copyA = TestSupport.write(new File(root, "a"), "围城.txt", text, "UTF-8");
        File copyB = TestSupport.write(new File(root, "b"), "围城.txt", text, "UTF-8");
        File gone = TestSupport.write(new File(root, "c"), "边城.txt", text, "UTF-8");
        // The scan finds three books; 呐喊 is written only after the scan, so it is never in the
        // found table.
        startMain(3);
        File never = TestSupport.write(new File(root, "d"), "呐喊.txt", "短", "UTF-8");
        TestSupport.shelve(copyA, "UTF-8");
        TestSupport.shelve(gone, "UTF-8");
        TestSupport.shelve(never, "UTF-8");
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        backup(activity);
        TestSupport.resolver().delete(SHELF, null, null);
        // the first found record of 围城 and the only one of 边城 point at files that are gone
        Cursor cursor = TestSupport.resolver().query(FOUND, new String[]{"book_path"}, "book_name = ?", new String[]{"围城"}, null);
        cursor.moveToFirst();
        File firstFound = new File(cursor.getString(0));
        cursor.close();
        File kept = firstFound.equals(copyA) ? copyB : copyA;
        // Deleting that copy and 边城 leaves 围城 to be matched by name to the remaining copy.
        assertTrue(firstFound.delete() && gone.delete());

        recover(activity);
        TestSupport.await(dialogShown());
        String listed = message(ShadowDialog.getLatestDialog());
        // The dialog message starts with R.string.cj and names the books it could not place, here
        // 边城 and 呐喊 but not the matched 围城.
        assertTrue(listed, listed.startsWith(activity.getString(R.string.cj)));
        assertTrue(listed, listed.contains("边城") && listed.contains("呐喊") && !listed.contains("围城"));
        assertEquals(1, TestSupport.count(SHELF, null));
        // The restored row points at the copy that still exists, and the found record of the
        // deleted copy is gone.
        assertEquals("围城", TestSupport.shelf("book_name", kept));
        assertNull(TestSupport.found("book_path", firstFound));

        // Dismissing the list of unplaced books brings up the success dialog with the R.string.y
        // message.
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.await(dialogShown());
        assertEquals(activity.getString(R.string.y), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void damagedBackupFailsWithToast() throws Exception {
        File root = TestSupport.storage();
        TestSupport.shelve(TestSupport.write(new File(root, "books"), "围城.txt", TestSupport.paragraphs("第", 80), "UTF-8"), "UTF-8");
        prefs().edit().putInt("page_way", 2).commit();
        BookSettingActivity activity = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        // The backup is made first so that only the extraction fails below.
        backup(activity);
        // a file of the backup that cannot be written (a folder stands in its place) fails the restore
        assertTrue(new File(activity.getExternalCacheDir(), "backup/reader_settings.xml/x").mkdirs());
        recover(activity);
        TestSupport.await(toast(activity.getString(R.string.dy)));
        ShadowToast.reset();
        // The second case cuts 5 bytes off the end of the only backup, so it can no longer be
        // decrypted or unzipped, and restore must end with the same R.string.dy toast.
        File bak = new File(root, "txtReader/backup").listFiles()[0];
        RandomAccessFile cut = new RandomAccessFile(bak, "rw");
        cut.setLength(bak.length() - 5);
        cut.close();
        recover(activity);
        TestSupport.await(toast(activity.getString(R.string.dy)));
    }

    /**
     * The same preferences file that BookSettingActivity reads and writes.
     */
    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
    }

    private static ListView layOut(Activity activity, int height) {
        // Lays the settings list out 480 px wide at the given height.
        return TestSupport.layOut((ListView) activity.findViewById(R.id.dd), 480, height);
    }

    private static int icon(ListView list, int child) {
        ImageView icon = (ImageView) list.getChildAt(child).findViewById(R.id.f6);
        // Compares icons by the resource id the Robolectric shadow records for the drawable.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * The toolbar's up arrow is an ImageButton child, so every ImageButton child gets clicked.
     */
    private static void navigateUp(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.cg);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Depth-first search of the view tree for a Button with exactly this label; returns the first
     * match, or null when none has it.
     */
    private static View button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Toasts are reset first, so the wait cannot be met by an earlier backup's toast; the expected
     * text joins two strings.
     */
    private static void backup(Activity activity) throws InterruptedException {
        ShadowToast.reset();
        button(activity.getWindow().getDecorView(), "备份").performClick();
        TestSupport.await(toast(activity.getString(R.string.a6) + activity.getString(R.string.dg)));
    }

    private static void recover(Activity activity) {
        // Only taps the restore button; each caller then waits for the toast or dialog it expects.
        button(activity.getWindow().getDecorView(), "恢复").performClick();
    }

    /** Starts the shelf so its scan records the books on storage as found books. */
    private static void startMain(int found) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Blocks until the found-books table has the given count.
        TestSupport.awaitScan(FOUND, found);
    }

    private static TestSupport.Condition toast(final String text) {
        // The condition holds once the latest toast has exactly this text.
        return new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static TestSupport.Condition dialogShown() {
        // The dialog that is latest when this is called is excluded, so it must be called before
        // the awaited dialog appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        return new TestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog != before && dialog.isShowing();
            }
        };
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
