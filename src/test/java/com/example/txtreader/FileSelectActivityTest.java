/*
 * Robolectric tests for FileSelectActivity's folder browser. Books over the default length filter
 * are written into the storage root and, in some tests, into a second mounted volume, and
 * MainActivity is started so its scan fills the found-books table. The screen is then opened and
 * its RecyclerView rows are read back as "name count" for folders or as a plain name for books.
 * The tests cover the top level by storage root, going down into folders, back and up navigation,
 * a batch action in a folder, and root-level books staying with their own root under the length
 * filter.
 */
package com.example.txtreader;

import android.app.Activity;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.txtreader.model.TxtReaderContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual select (FileSelectActivity): jobs F1–F2 on books found by MainActivity's first-start scan. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {
    /** About 11.6 KB: over the default length filter of 10 × 1000 bytes. */
    private static final String BIG = TestSupport.paragraphs("第", 150);

    /**
     * Storage root set up fresh for each test.
     */
    private File root;

    @Before
    public void setUp() throws IOException {
        root = TestSupport.storage();
    }

    @Test
    public void folderTreeByRootAndPathWithCountsAndNavigation() throws Exception {
        // The second volume must be registered before open() starts the scan, or its books are
        // never found.
        File second = secondRoot();
        book(root, "Top1");
        book(root, "a/Book2");
        book(root, "a/c/Book3");
        book(root, "a/b/Book1");
        book(root, "z/Book6");
        book(second, "a/Book4");
        FileSelectActivity activity = open(6);

        // With two roots the top level is titled "sdcard" and lists each root with its book count:
        // root has five books and the second volume one.
        assertEquals("sdcard", title(activity));
        assertEquals(Arrays.asList(root.getPath() + " 5本", second.getPath() + " 1本"), rows(activity));
        row(activity, root.getPath()).performClick();
        assertEquals(root.getPath(), title(activity));
        // Inside the root, the row named after the root path counts only the books directly in it
        // (Top1), then folders follow: a holds 3 books including those in b and c, z holds 1.
        assertEquals(Arrays.asList(root.getPath() + " 1本", "a 3本", "z 1本"), rows(activity));
        row(activity, "a").performClick();
        assertEquals("a", title(activity));
        // Folders come before books, so b and c are listed ahead of Book2.
        assertEquals(Arrays.asList("b 1本", "c 1本", "Book2"), rows(activity));

        // Back returns from a to the root level, where z is opened.
        activity.onBackPressed();
        row(activity, "z").performClick();
        // A click inside the Book6 row makes the ch view visible, and going up hides it again.
        row(activity, "Book6").findViewById(R.id.fi).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ch).getVisibility());
        up(activity);
        assertEquals(root.getPath(), title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ch).getVisibility());
        // Each further tap on up goes one level higher, and at the top level it finishes the
        // screen.
        up(activity);
        assertEquals("sdcard", title(activity));
        up(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batchActionInFolderThenMenuClosesWithOk() throws Exception {
        File alpha = book(root, "a/Alpha");
        File beta = book(root, "a/Beta");
        book(root, "a/b/Gamma");
        FileSelectActivity activity = open(3);
        // With only one root the screen opens inside that root instead of at the "sdcard" level.
        assertEquals(root.getPath(), title(activity));
        row(activity, "a").performClick();

        row(activity, "Alpha").performLongClick();
        // Idling lets the long press take effect before the cj view's visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cj).getVisibility());
        row(activity, "b").performClick();
        // While batch mode is on, tapping a folder only shows this toast and the title stays "a".
        assertEquals("请先退出批量模式", ShadowToast.getTextOfLatestToast());
        assertEquals("a", title(activity));

        activity.findViewById(R.id.ck).performClick();
        // After the action and its confirmation both books in a are deleted, and only Gamma keeps
        // a found record.
        TestSupport.confirm(activity, R.id.cl);
        assertFalse(alpha.exists() || beta.exists());
        assertEquals(1, TestSupport.count(TxtReaderContentProvider.AllBookListUri.CONTENT_URI, null));
        assertEquals(Arrays.asList("b 1本"), rows(activity));
        // The action also leaves batch mode, so the cj view is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.cj).getVisibility());

        // Clicks the first item view of the toolbar's action menu, which finishes the screen with
        // RESULT_OK.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.cg);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) toolbar.getChildAt(i)).getChildAt(0).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Slip mended in the root-level query: each root lists only its own books over the length filter. */
    @Test
    public void rootLevelBooksStayWithTheirRootAndObeyLengthFilter() throws Exception {
        File second = secondRoot();
        book(root, "Top1");
        // 20 paragraphs stay under the 10 × 1000-byte length filter, though the scan still records
        // the file, which is why open() waits for three found books.
        TestSupport.write(root, "Small.txt", TestSupport.paragraphs("第", 20), "UTF-8");
        book(second, "Top2");
        FileSelectActivity activity = open(3);

        row(activity, root.getPath()).performClick();
        // Inside the first root only Top1 passes the filter, so its root-level row counts 1.
        assertEquals(Arrays.asList(root.getPath() + " 1本"), rows(activity));
        row(activity, root.getPath()).performClick();
        // Opening that row lists the root-level books of this root only, so Top2 from the other
        // volume must not appear.
        assertEquals(Arrays.asList("Top1"), rows(activity));
        activity.onBackPressed();
        // Two back presses return to the top level with both roots.
        activity.onBackPressed();
        row(activity, second.getPath()).performClick();
        row(activity, second.getPath()).performClick();
        assertEquals(Arrays.asList("Top2"), rows(activity));
    }

    /** A second mounted storage volume, which MainActivity's scan walks after the primary one. */
    private static File secondRoot() throws IOException {
        File second = Files.createTempDirectory("extsd").toFile();
        shadowOf(TestSupport.app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "ext", second, "extsd", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        return second;
    }

    /**
     * Splits the path into a parent folder and a file name ending in .txt, then writes the large
     * text there.
     */
    private static File book(File storage, String path) throws IOException {
        File file = new File(storage, path + ".txt");
        return TestSupport.write(file.getParentFile(), file.getName(), BIG, "UTF-8");
    }

    private static FileSelectActivity open(int found) throws InterruptedException {
        // Starting MainActivity runs the scan, and the test blocks until the found table has the
        // given count.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.awaitScan(TxtReaderContentProvider.AllBookListUri.CONTENT_URI, found);
        // visible() attaches the views, and the wait below covers the list adapter being set only
        // later.
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class).setup().visible().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.ci);
        TestSupport.await(() -> list.getAdapter() != null);
        return activity;
    }

    private static String title(FileSelectActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Each row as shown: a folder as "name count", a book as its name. */
    private static List<String> rows(Activity activity) {
        // Runs pending main-thread work first, so the rows reflect the latest folder change.
        ShadowLooper.idleMainLooper();
        // A 4000 px tall layout makes every row in these tests a child of the list.
        RecyclerView list = TestSupport.layOut((RecyclerView) activity.findViewById(R.id.ci), 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView count = (TextView) row.findViewById(R.id.eq);
            String name = ((TextView) row.findViewById(R.id.bf)).getText().toString();
            // A row without the eq view is a book and is shown by its name alone.
            texts.add(count == null ? name : name + " " + count.getText());
        }
        return texts;
    }

    private static View row(Activity activity, String name) {
        List<String> texts = rows(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ci);
        for (int i = 0; i < texts.size(); i++) {
            // Matches a book by its exact name, or a folder by its name followed by a space and
            // the count.
            if (texts.get(i).equals(name) || texts.get(i).startsWith(name + " ")) {
                return list.getChildAt(i);
            }
        }
        // The error lists the rows that were shown, to help when a name is missing.
        throw new AssertionError("no row " + name + " in " + texts);
    }

    /** Taps the toolbar's up arrow. */
    private static void up(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.cg);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }
}
