/*
 * Robolectric tests for MainActivity, the shelf screen. They cover the shelf's order and pruning,
 * the storage scan's file rules, the import dialog and its results, the row menu actions, the
 * drawer items, the header picture and text, and the storage permission requests. MainActivity
 * scans and prunes on other threads, so start() and tearDown call settle() until none of that work
 * is still running, then drain the main looper. The static flags importing and scanInProgress are
 * reset before each test because they outlive any one activity. Data goes in through TestSupport
 * and direct resolver updates, and is read back from both tables, two preference files and the
 * laid-out shelf rows.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * SHELF holds the shelved books and FOUND every book the scan has recorded on storage.
     */
    private static final Uri SHELF = TxtReaderContentProvider.BookListUri.CONTENT_URI;
    private static final Uri FOUND = TxtReaderContentProvider.AllBookListUri.CONTENT_URI;
    /**
     * Both storage permissions are denied, granted and requested together in the permission tests.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /**
     * Threads alive when JUnit creates this test instance, so settle ignores them in its
     * empty-stack check.
     */
    private final Set<Thread> earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private File root;

    @Before
    public void setUp() throws Exception {
        // These flags are static and would otherwise carry one test's state into the next.
        MainActivity.importing = false;
        MainActivity.scanInProgress = false;
        root = TestSupport.storage();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting here keeps a scan or prune still running from writing into the next test's
        // storage and tables.
        settle();
    }

    @Test
    public void startShowsShelfNewestFirstFinishedLastAndDropsMissingFiles() throws Exception {
        // Read times 1000 to 4000 set the order: 新书 at 2000 is the newest unfinished book and
        // comes first.
        shelve(book(root, "旧书"), 1000, 37.5, null);
        shelve(book(root, "新书"), 2000, 0, "123456");
        // 读完 has the latest read time among the three left, but at 100% progress it goes after the
        // unfinished books.
        shelve(book(root, "读完"), 3000, 100, null);
        File gone = book(root, "丢失");
        shelve(gone, 4000, 10, null);
        // A shelved book whose file is gone is dropped from the shelf table at start.
        assertTrue(gone.delete());

        MainActivity activity = start().windowFocusChanged(true).get();
        // Only 新书 has a word count: 123456 words show as 12.35w, that is 123456 / 10000 rounded to
        // two places.
        assertEquals(Arrays.asList("新书 阅读至 0.0%\n字数:12.35w", "旧书 阅读至 37.5%", "读完 阅读至 100.0%"),
                rows(activity));
        assertEquals(3, TestSupport.count(SHELF, null));
        assertFalse(onShelf(gone));
        // windowFocusChanged(true) lets the header bitmap take the height of the aj view.
        assertEquals(activity.findViewById(R.id.aj).getHeight(), header(activity).getHeight());
        assertEquals(activity.getString(R.string.c8), text(activity.getWindow().getDecorView(), R.id.cq));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void firstStartRecordsVisibleTxtFilesOfOneKilobyte() throws Exception {
        // ascii() gives one byte per character, so these files are exactly 2048 and 500 bytes
        // long.
        File good = TestSupport.write(new File(root, "books/novels"), "围城.txt", ascii(2048), "UTF-8");
        TestSupport.write(new File(root, "books"), "short.txt", ascii(500), "UTF-8");
        // Files under a folder whose name starts with a dot are skipped, as is the readme.txt
        // name.
        TestSupport.write(new File(root, ".hidden"), "secret.txt", ascii(2048), "UTF-8");
        TestSupport.write(new File(root, "books"), "readme.txt", ascii(2048), "UTF-8");

        start();
        assertEquals(1, TestSupport.count(FOUND, null));
        assertEquals("围城", TestSupport.found("book_name", good));
        assertEquals("2048", TestSupport.found("book_length", good));
        // The stored first letter of 围城 is W, the initial of its pinyin reading, and parent_path
        // is relative to sd_root.
        assertEquals("W", TestSupport.found("book_name_firstletter", good));
        assertEquals("books/novels", TestSupport.found("parent_path", good));
        assertEquals(root.getPath(), TestSupport.found("sd_root", good));
        assertEquals(String.valueOf(good.lastModified()), TestSupport.found("last_modify_time", good));
    }

    @Test
    public void scanSkipsByExactRulesAndSparesChineseNamesFromBlacklists() throws Exception {
        // A Chinese character in the name keeps readme说明.txt from being skipped by the name rules.
        File chinese = TestSupport.write(root, "readme说明.txt", ascii(1024), "UTF-8");
        File upper = TestSupport.write(root, "Book.TXT", ascii(1024), "UTF-8");
        // A name starting with a digit gets "#" as its first letter, and a folder named logs is
        // still searched.
        File digits = TestSupport.write(new File(root, "logs"), "1984.txt", ascii(1024), "UTF-8");
        // 1023 bytes is one short of the 1024-byte minimum, so this file is skipped while the
        // 1024-byte ones are kept.
        TestSupport.write(root, "under.txt", ascii(1023), "UTF-8");
        TestSupport.write(root, "MyCrash.TXT", ascii(1024), "UTF-8");
        TestSupport.write(root, "book.md", ascii(1024), "UTF-8");
        // The Cache folder is skipped, and a Chinese name does not spare a hidden folder such as
        // .小说.
        TestSupport.write(new File(root, "Cache"), "book.txt", ascii(1024), "UTF-8");
        TestSupport.write(new File(root, ".小说"), "书.txt", ascii(1024), "UTF-8");

        start();
        // Exactly three of the eight files are recorded.
        assertEquals(3, TestSupport.count(FOUND, null));
        assertEquals("R", TestSupport.found("book_name_firstletter", chinese));
        assertEquals("B", TestSupport.found("book_name_firstletter", upper));
        assertEquals("#", TestSupport.found("book_name_firstletter", digits));
    }

    @Test
    public void longPressOnPlusRescansAfterDroppingMissingFiles() throws Exception {
        File kept = book(root, "甲");
        File removed = book(root, "乙");
        MainActivity activity = start().get();
        assertTrue(removed.delete());
        File added = book(new File(root, "新"), "丙");

        // The rescan drops the record of the deleted file and adds the file written after the
        // first start.
        rescan(activity);
        assertEquals(2, TestSupport.count(FOUND, null));
        assertTrue(isFound(kept) && isFound(added));
    }

    @Test
    public void startPrunesFilteredBooksOnUpgradeAndMissingOnesOnceADay() throws Exception {
        File a = book(root, "甲");
        File b = book(root, "乙");
        // A book in a hidden folder is not found by the scan; its record is inserted by hand
        // further down.
        File hidden = book(new File(root, ".h"), "丁");
        start();
        assertTrue(a.delete());
        ContentValues values = new ContentValues();
        values.put("book_path", hidden.getPath());
        TestSupport.resolver().insert(FOUND, values);

        // The second start leaves only b: the missing a and the hand-made record under the hidden
        // folder both go, and last_version reads 20.
        start();
        assertEquals(1, TestSupport.count(FOUND, null));
        assertTrue(isFound(b));
        assertEquals(20, prefs().getInt("last_version", 0));

        assertTrue(b.delete());
        // Soon after the last prune, a start keeps the record of the now deleted b.
        start();
        assertEquals(1, TestSupport.count(FOUND, null));
        // 90000000 ms is 25 hours, more than a day since bookchange_service_start_time, so the
        // next start prunes missing files again.
        prefs().edit().putLong("bookchange_service_start_time", System.currentTimeMillis() - 90000000L).commit();
        start();
        assertEquals(0, TestSupport.count(FOUND, null));
    }

    @Test
    public void unmountedStorageClosesWithToast() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = start().get();
        // With external storage unmounted, start shows the R.string.cl toast and finishes.
        assertToast(activity, R.string.cl);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plusOpensChosenImportScreenRemembersItAndReloadsOnReturn() throws Exception {
        File first = book(root, "甲");
        File second = book(root, "乙");
        MainActivity activity = start().get();

        View dialog = importDialog(activity);
        // With nothing saved, the first option is checked, and confirming it starts
        // SearchTxtActivity with request code 1.
        assertTrue(((RadioButton) dialog.findViewById(R.id.fa)).isChecked());
        click(dialog.findViewById(R.id.eo));
        IntentForResult auto = started(activity, SearchTxtActivity.class, 1);

        dialog = importDialog(activity);
        click(dialog.findViewById(R.id.fb));
        click(dialog.findViewById(R.id.eo));
        // Confirming the second option starts FileSelectActivity with request code 4 and saves
        // import_mode 1.
        IntentForResult manual = started(activity, FileSelectActivity.class, 4);
        assertEquals(1, prefs().getInt("import_mode", 0));

        dialog = importDialog(activity);
        // The next dialog opens with the saved choice checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.fb)).isChecked());
        // While an import is in progress, confirming shows the R.string.w toast and starts
        // nothing.
        MainActivity.importing = true;
        click(dialog.findViewById(R.id.eo));
        assertToast(activity, R.string.w);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        MainActivity.importing = false;

        TestSupport.shelve(first, "UTF-8");
        // A SearchTxtActivity result carrying searchtxt_notify_update true reloads the shelf, so
        // the newly shelved book shows.
        shadowOf(activity).receiveResult(auto.intent, Activity.RESULT_OK,
                new Intent().putExtra("searchtxt_notify_update", true));
        assertEquals(1, rows(activity).size());
        TestSupport.shelve(second, "UTF-8");
        // A FileSelectActivity result reloads on RESULT_OK even with an empty intent.
        shadowOf(activity).receiveResult(manual.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void importCancelKeepsChoiceAndReturnWithoutChangeKeepsShelf() throws Exception {
        File book = book(root, "甲");
        MainActivity activity = start().get();
        View dialog = importDialog(activity);
        click(dialog.findViewById(R.id.fb));
        // Cancelling starts nothing, yet the option picked before cancelling is already saved.
        click(dialog.findViewById(R.id.fc));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, prefs().getInt("import_mode", 0));

        TestSupport.shelve(book, "UTF-8");
        // Neither result triggers a reload: request 1 comes without the searchtxt_notify_update
        // extra, and request 4 is cancelled, so the book shelved above stays unseen.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        shadowOf(activity).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void rowMenuHidesDeletesAndClearsShelf() throws Exception {
        File[] books = shelf("隐藏", "清空", "删除");
        File hidden = books[0], cleared = books[1], deleted = books[2];
        MainActivity activity = start().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ec);
        assertEquals(3, list.getAdapter().getItemCount());
        View slid = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("隐藏", text(slid, R.id.d9));
        // A swipe from x 300 to 150 slides the first row open so its menu buttons can be tapped.
        touch(list, slid.getY() + 10, 300, 250, 150, 150);
        // The da button takes the book off the shelf only: its file remains and its found record's
        // if_opened drops to "0".
        click(slid.findViewById(R.id.da));
        assertFalse(onShelf(hidden));
        assertTrue(hidden.exists());
        assertEquals("0", TestSupport.found("if_opened", hidden));
        assertEquals(2, rows(activity).size());
        // a tap opens each row left, also the one now shown in the slid row's view
        for (int i = 0; i < 2; i++) {
            touch(list, list.findViewHolderForAdapterPosition(i).itemView.getY() + 10, 10, 10);
            started(activity, ReadActivity.class, 2);
        }

        // The db button deletes the file, its shelf row and its found record, then shows the
        // R.string.bc toast.
        click(row(activity, "删除").findViewById(R.id.db));
        assertFalse(deleted.exists() || onShelf(deleted) || isFound(deleted));
        assertToast(activity, R.string.bc);
        assertEquals(1, rows(activity).size());

        // The dc button asks first; after confirmation the shelf table is empty and the book's
        // if_opened is "0".
        click(row(activity, "清空").findViewById(R.id.dc));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, TestSupport.count(SHELF, null));
        assertEquals("0", TestSupport.found("if_opened", cleared));
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void rowMenuTappedWhileTheRowAboveIsRemovedActsOnItsOwnBook() throws Exception {
        File[] books = shelf("隐藏", "删除", "留下");
        File deleted = books[1], kept = books[2];
        MainActivity activity = start().get();
        // The view of the 删除 row is kept before the row above it is removed.
        View deleteRow = row(activity, "删除");

        row(activity, "隐藏").findViewById(R.id.da).performClick();
        // This layout starts the removal animation, so the kept view sits at a changing adapter
        // position when it is tapped.
        TestSupport.layOut((View) deleteRow.getParent(), 1000, 2000); // the removal animation starts
        click(deleteRow.findViewById(R.id.db));
        assertFalse(deleted.exists() || onShelf(deleted));
        // The tap must act on 删除, the book that view shows, and leave 留下 alone.
        assertTrue(kept.exists() && onShelf(kept));
    }

    @Test
    public void drawerSettingsReloadShelfOnlyOnOk() throws Exception {
        File book = book(root, "甲");
        MainActivity activity = start().get();
        drawer(activity, R.id.fn);
        // The fn drawer item starts BookSettingActivity with request code 5.
        IntentForResult settings = started(activity, BookSettingActivity.class, 5);

        TestSupport.shelve(book, "UTF-8");
        readerSettings().edit().putBoolean("photoshow_switch", false).commit();
        // A cancelled settings result leaves the shelf as it was, so the book shelved meanwhile
        // does not show.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, rows(activity).size());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, rows(activity).size());
        // On RESULT_OK the shelf reloads and photoshow_switch false hides the aj view.
        assertEquals(View.GONE, activity.findViewById(R.id.aj).getVisibility());
    }

    @Test
    public void drawerDayNightSwitchRecreatesInOtherThemeAndKeepsIt() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // time_mode 1 selects the day theme, and the change date is set to today.
        readerSettings().edit().putInt("time_mode", 1).putInt("last_time_mode_change_date", today).commit();
        book(root, "甲");
        ActivityController<MainActivity> controller = start();
        MainActivity day = controller.get();
        assertEquals(R.style.dr, day.getThemeResId());

        // The fo item switches to time_mode 2 and recreates the activity, so the controller now
        // holds a new instance.
        drawer(day, R.id.fo);
        assertEquals(2, readerSettings().getInt("time_mode", 0));
        assertEquals(today, readerSettings().getInt("last_time_mode_change_date", 0));
        MainActivity night = controller.get();
        assertTrue(night != day);
        assertEquals(R.style.dt, night.getThemeResId());
        // In the night theme the fo item shows the R.string.b3 title, and a later start keeps the
        // theme.
        assertEquals(night.getString(R.string.b3), menu(night).findItem(R.id.fo).getTitle().toString());
        assertEquals(R.style.dt, start().get().getThemeResId());
    }

    @Test
    public void drawerAboutRateFeedbackAndContact() throws Exception {
        book(root, "甲");
        MainActivity activity = start().get();
        // The fj item shows a dialog whose message is R.string.a1.
        drawer(activity, R.id.fj);
        assertEquals(activity.getString(R.string.a1),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        drawer(activity, R.id.fk);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.txtreader", market.getDataString());
        // When Robolectric checks activities, no app resolves the market intent, so the second tap
        // shows the R.string.cd toast instead.
        shadowOf(TestSupport.app()).checkActivities(true);
        drawer(activity, R.id.fk);
        assertToast(activity, R.string.cd);
        shadowOf(TestSupport.app()).checkActivities(false);

        String address = activity.getString(R.string.cb);
        // The fl item starts a mailto intent to the R.string.cb address and also copies that
        // address with the R.string.ap toast.
        drawer(activity, R.id.fl);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + address, mail.getDataString());
        assertEquals(address, clipboard(activity));
        assertToast(activity, R.string.ap);

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        drawer(activity, R.id.fm);
        assertEquals(address, clipboard(activity));
        assertToast(activity, R.string.ar);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerPictureIsPickedScaledAndRestored() throws Exception {
        book(root, "甲");
        File png = new File(root, "small.png");
        // A 40 × 30 image differs in shape from the default header, so scaling to the header
        // height changes the width.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ActivityController<MainActivity> controller = start().windowFocusChanged(true);
        MainActivity activity = controller.get();
        Bitmap original = header(activity);

        click(activity.findViewById(R.id.cp));
        // The positive button starts an image pick from MediaStore's external images.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Bitmap picked = header(activity);
        assertNotEquals(original.getWidth(), picked.getWidth());
        // The picked image is scaled to the aj view's height, then the R.string.d0 toast shows.
        assertEquals(activity.findViewById(R.id.aj).getHeight(), picked.getHeight());
        assertToast(activity, R.string.d0);
        // The picture path is saved only on pause.
        controller.pause();
        assertEquals(png.getPath(), prefs().getString("main_top_picture_path", null));
        controller.resume();

        click(activity.findViewById(R.id.cp));
        // The neutral button puts back a new default bitmap of the original size, and on pause the
        // path is removed.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        Bitmap restored = header(activity);
        assertTrue(restored != picked);
        assertEquals(original.getWidth(), restored.getWidth());
        assertEquals(original.getHeight(), restored.getHeight());
        controller.pause();
        assertNull(prefs().getString("main_top_picture_path", null));

        // A file that is not a decodable image is picked next.
        File damaged = TestSupport.write(root, "damaged.jpg", "\u00ff\u00d8\u00ff\u00e0 damaged", "ISO-8859-1");
        click(activity.findViewById(R.id.cp));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(damaged)));
        // Drawing the view runs the header's drawing code, after which the bitmap of its drawable
        // is null.
        activity.findViewById(R.id.cp).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertNull(header(activity));
    }

    @Test
    public void headerTextIsDraggedAndKeptAcrossRestart() throws Exception {
        book(root, "甲");
        ActivityController<MainActivity> controller = start();
        EditText text = (EditText) controller.get().findViewById(R.id.cq);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int[] at = new int[2];
        text.getLocationInWindow(at);
        View window = controller.get().getWindow().getDecorView();
        // The down event is at offset 5 and the moves reach 65 and 125 across, 35 and 65 down, a
        // drag of 120 by 60.
        for (int step = 0; step <= 2; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, step == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, at[0] + 5 + step * 60, at[1] + 5 + step * 30, 0));
            ShadowLooper.idleMainLooper();
        }
        params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // Both margins grow by exactly the drag distance.
        assertEquals(left + 120, params.leftMargin);
        assertEquals(top + 60, params.topMargin);

        text.setText("我的书架");
        // Text set before destroy is shown again after a restart.
        controller.pause().stop().destroy();
        controller = start();
        text = (EditText) controller.get().findViewById(R.id.cq);
        assertEquals("我的书架", text.getText().toString());
        // Setting the default R.string.c8 text removes main_top_text on pause, so nothing is
        // stored for it.
        text.setText(R.string.c8);
        controller.pause();
        assertNull(prefs().getString("main_top_text", null));
    }

    @Test
    public void withoutPermissionStartAsksAndScansOnceGrantedWithoutLaterDuplicates() throws Exception {
        File book = book(root, "甲");
        shadowOf(TestSupport.app()).denyPermissions(STORAGE);
        MainActivity activity = start().get();
        // With storage permissions denied, start requests both with code 100 and scans nothing.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(0, TestSupport.count(FOUND, null));

        shadowOf(TestSupport.app()).grantPermissions(STORAGE);
        // Once the grant arrives, a long press on ct is handled, and after settling the scan has
        // recorded the book.
        activity.onRequestPermissionsResult(100, STORAGE, GRANTED);
        assertTrue(activity.findViewById(R.id.ct).performLongClick());
        settle();
        assertEquals(1, TestSupport.count(FOUND, null));
        assertTrue(isFound(book));
        // A further rescan leaves the count at 1, so the book is not recorded twice.
        rescan(activity);
        assertEquals(1, TestSupport.count(FOUND, null));
    }

    @Test
    public void plusReasksPermissionThenScansUnderLoadingDialogAndOffersImport() throws Exception {
        File book = book(root, "甲");
        shadowOf(TestSupport.app()).denyPermissions(STORAGE);
        MainActivity activity = start().get();
        // After a denied first request, the ct button asks again with request code 101.
        activity.onRequestPermissionsResult(100, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        click(activity.findViewById(R.id.ct));
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, TestSupport.count(FOUND, null));

        shadowOf(TestSupport.app()).grantPermissions(STORAGE);
        // Granting code 101 shows a LoadingDialog while the scan runs.
        activity.onRequestPermissionsResult(101, STORAGE, GRANTED);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        settle();
        assertFalse(loading.isShowing());
        assertTrue(isFound(book));
        // After the scan the loading dialog is hidden and the import dialog, holding f_, is shown.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.f_).isShown());
    }

    private ActivityController<MainActivity> start() throws InterruptedException {
        // Settling right after setup means assertions see the finished startup scan and prunes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Waits until no thread runs MainActivity's code (scans, prunes), nor is a thread this test made about to
     * (native graphics' RenderThread aside).
     */
    private void settle() throws InterruptedException {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    Thread thread = entry.getKey();
                    // A thread counts as busy if any frame comes from MainActivity.java, which
                    // also covers its inner classes, or if it is a new thread with an empty stack
                    // other than RenderThread.
                    if (thread != Thread.currentThread() && (Arrays.toString(entry.getValue()).contains("(MainActivity.java:")
                            || entry.getValue().length == 0 && !earlierThreads.contains(thread)
                            && !thread.getName().equals("RenderThread"))) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Runs anything the finished work posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static File book(File dir, String name) throws Exception {
        // 40 paragraphs made of the name make the book large enough for the scan to record it.
        return TestSupport.write(dir, name + ".txt", TestSupport.paragraphs(name, 40), "UTF-8");
    }

    private static String ascii(int length) {
        // Each 'a' is one byte in UTF-8, so the length given is the file size, as the 1023/1024
        // cases need.
        char[] text = new char[length];
        Arrays.fill(text, 'a');
        return new String(text);
    }

    /** Writes the books, lets the first start find them, and shelves them newest first in the order given. */
    private File[] shelf(String... names) throws Exception {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = book(root, names[i]);
        }
        // Start runs the scan, so each book is found before it is shelved.
        start();
        for (int i = 0; i < names.length; i++) {
            // Read times count down from names.length: for three names they are 3, 2, 1, so the
            // first name is newest.
            shelve(files[i], names.length - i, 0, null);
        }
        return files;
    }

    private static void shelve(File file, long readTime, double progress, String words) {
        // Shelves the book, then updates its row by book_path with the read time, progress and
        // book_place2 word count; a null words clears that field.
        TestSupport.shelve(file, "UTF-8");
        ContentValues values = new ContentValues();
        values.put("last_read_time", readTime);
        values.put("book_progress", progress);
        values.put("book_place2", words);
        TestSupport.resolver().update(SHELF, values, "book_path = ?", new String[]{file.getPath()});
    }

    private static boolean onShelf(File file) {
        return TestSupport.shelf("book_path", file) != null;
    }

    private static boolean isFound(File file) {
        return TestSupport.found("book_path", file) != null;
    }

    private static SharedPreferences prefs() {
        // main_top_pref holds the header picture and text, import_mode and the scan's version and
        // prune time.
        return TestSupport.app().getSharedPreferences("main_top_pref", Context.MODE_PRIVATE);
    }

    private static SharedPreferences readerSettings() {
        // reader_settings is the file that BookSettingActivity also writes.
        return TestSupport.app().getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
    }

    private static void assertToast(Context context, int text) {
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void rescan(MainActivity activity) throws InterruptedException {
        // The long press returns true and shows the R.string.e0 toast at once; the test then waits
        // for the R.string.dz toast.
        assertTrue(activity.findViewById(R.id.ct).performLongClick());
        assertToast(activity, R.string.e0);
        TestSupport.await(() -> activity.getString(R.string.dz).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Touches the list at height y, moving through xs (a tap when both are the same); lets the rows settle and draws a frame. */
    private static void touch(View list, float y, float... xs) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN, the last UP and any between MOVE; with two equal xs it is a
            // tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Events are 50 ms apart from one down time, so they form a single gesture.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i, action, xs[i], y, 0));
        }
        // One second of idling lets row animations finish, and drawing a frame runs the list's
        // drawing code.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static IntentForResult started(Activity activity, Class<?> screen, int requestCode) {
        // Takes the next started-for-result intent and checks both its target class and request
        // code.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static View importDialog(MainActivity activity) {
        click(activity.findViewById(R.id.ct));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Returns the root view of the dialog that contains the f_ view, so its buttons can be
        // found by id.
        return dialog.findViewById(R.id.f_).getRootView();
    }

    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.cu)).getMenu();
    }

    private static void drawer(MainActivity activity, int item) {
        // Runs the drawer item's handler as if it had been selected.
        menu(activity).performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Bitmap header(MainActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cp)).getDrawable()).getBitmap();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lays the shelf out, lets its item animations end, and gives each row's title and progress text. */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ec);
        // Two layout passes with a second of idling each let item animations and removals settle
        // before rows are read.
        for (int pass = 0; pass < 2; pass++) {
            TestSupport.layOut(list, 1000, 2000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Each row is its title text, a space, then its progress text.
            rows.add(text(row, R.id.d9) + " " + text(row, R.id.d_));
        }
        return rows;
    }

    private static View row(MainActivity activity, String title) {
        List<String> rows = rows(activity);
        int position = 0;
        // Walks to the first row whose text starts with the title and a space.
        while (!rows.get(position).startsWith(title + " ")) {
            position++;
        }
        return ((RecyclerView) activity.findViewById(R.id.ec)).findViewHolderForAdapterPosition(position).itemView;
    }
}
