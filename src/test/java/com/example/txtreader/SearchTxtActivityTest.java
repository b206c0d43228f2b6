/*
 * Drives the book-finding screen end to end under Robolectric: each test writes .txt files into a
 * books folder, lets MainActivity's first-start scan record them, sometimes shelves some, then
 * opens SearchTxtActivity and checks its grouped list, letter index, search, row buttons and batch
 * mode. The helpers share one path. book writes a file and backdates it unless it should count as
 * recent, and open waits for the scan and for the adapter. rows lays the RecyclerView out tall
 * before reading each row's header or name, and row and text reuse that to find rows. Database
 * state is read back through TestSupport's shelf, found and count.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto search (SearchTxtActivity): jobs S1–S4 on books found by MainActivity's first-start scan. */
@RunWith(RobolectricTestRunner.class)
public class SearchTxtActivityTest {
    /** About 11.6 KB: over the default length filter of 10 × 1000 bytes. */
    private static final String BIG = TestSupport.paragraphs("第", 150);
    /**
     * The table of records the scan made; open waits on its row count, and the missing-file and
     * delete checks count rows in it.
     */
    private static final Uri FOUND = TxtReaderContentProvider.AllBookListUri.CONTENT_URI;

    /**
     * Set fresh before each test to a books folder under the test storage root; every book call
     * writes into it.
     */
    private File dir;

    @Before
    public void setUp() throws IOException {
        dir = new File(TestSupport.storage(), "books");
    }

    @Test
    public void listGroupsBooksAndLetterIndexJumpsToHeader() throws Exception {
        // Twelve backdated books, so each goes under its first letter; 1984 starts with a digit
        // and goes under #.
        for (String name : new String[]{"Alpha", "Dune", "Emma", "Faust", "Gatsby", "Hamlet", "Moby", "Tess",
                "Walden", "Zeta", "1984", "Ulysses"}) {
            book(name, false);
        }
        // Three recent books, which keep the current modification time, fill the 最近 group.
        book("Kim", true);
        book("Beta", true);
        book("安徒生", true);
        // Twenty paragraphs against BIG's 150, so this file stays under the length filter.
        TestSupport.write(dir, "Small.txt", TestSupport.paragraphs("第", 20), "UTF-8");
        // 16 is every file written above: twelve old, three recent and Small. Ulysses is shelved
        // after the scan and before the screen opens.
        SearchTxtActivity activity = open(16, new File(dir, "Ulysses.txt"));

        ListView index = (ListView) activity.findViewById(R.id.f8);
        // One index entry per header left after empty groups are dropped: 最近, A, D, E, F, G, H, M,
        // T, W, Z and #. U is missing because Ulysses is out.
        assertEquals(12, index.getCount());
        View letter = index.getChildAt(0);
        // Walks the index children until it reaches the one reading H; it would run off the end if
        // H were absent.
        for (int i = 0; !"H".equals(((TextView) letter).getText().toString()); i++) {
            letter = index.getChildAt(i + 1);
        }
        // A press 5 px into the H entry, at its y plus 5, where a finger would land; only
        // ACTION_DOWN is sent.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letter.getY() + 5, 0));
        // Runs posted work so the scroll and the big-letter overlay take effect before the checks.
        ShadowLooper.idleMainLooper();
        TextView bigLetter = (TextView) activity.findViewById(R.id.f9);
        assertEquals(View.VISIBLE, bigLetter.getVisibility());
        assertEquals("H", bigLetter.getText().toString());
        // The jump leaves the H header as the list's first child, flush with the top.
        View header = ((RecyclerView) activity.findViewById(R.id.f7)).getChildAt(0);
        assertEquals("H", text(header));
        assertEquals(0, header.getTop());

        // Ulysses (on the shelf) and Small (under the length filter) stay out; groups left empty are dropped;
        // recent books go by first letter, pinyin (安 an) among the Latin ones
        assertEquals(Arrays.asList("最近", "安徒生", "Beta", "Kim", "A", "Alpha", "D", "Dune", "E", "Emma", "F", "Faust",
                "G", "Gatsby", "H", "Hamlet", "M", "Moby", "T", "Tess", "W", "Walden", "Z", "Zeta", "#", "1984"),
                rows(activity));
    }

    @Test
    public void searchFiltersByNameAndBackRestoresList() throws Exception {
        book("Alpha", false);
        book("Dune", false);
        book("Walden", false);
        SearchTxtActivity activity = open(3);
        View index = activity.findViewById(R.id.f8);
        // The index has been laid out with nonzero width and sits to the left of the list.
        assertTrue(index.getRight() > 0 && index.getRight() <= activity.findViewById(R.id.f7).getLeft());
        List<String> all = Arrays.asList("A", "Alpha", "D", "Dune", "W", "Walden");
        SearchView search = search(activity);

        // No name holds xyz, so a toast says so and the full list stays, headers included.
        search.setQuery("xyz", true);
        assertEquals(activity.getString(R.string.cn), ShadowToast.getTextOfLatestToast());
        assertEquals(all, rows(activity));

        // Matching ignores case and finds the text anywhere in the name, so AL hits Alpha and
        // Walden; results come without headers and the index hides.
        search.setQuery("AL", true);
        assertEquals(Arrays.asList("Alpha", "Walden"), rows(activity));
        assertEquals(View.GONE, index.getVisibility());

        // a second search leaves out the book already added from the first
        row(activity, "Alpha").findViewById(R.id.fi).performClick();
        // a matches Alpha and Walden but not Dune; Alpha is on the shelf now, so only Walden
        // shows.
        search.setQuery("a", true);
        assertEquals(Arrays.asList("Walden"), rows(activity));

        // one back key, sent as the device sends it, leaves the search
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back on the full list, Alpha is gone with its A header, leaving D, Dune, W, Walden; one
        // back press does not close the screen.
        assertEquals(all.subList(2, 6), rows(activity));
        assertEquals(View.VISIBLE, index.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rowOpenAndAddLeaveListMissingFileLosesRecord() throws Exception {
        File alpha = book("Alpha", false);
        File dune = book("Dune", false);
        File emma = book("Emma", false);
        File zeta = book("Zeta", false);
        SearchTxtActivity activity = open(4);

        // fh opens the reader, passing the row's BookInfo under txt_info.
        row(activity, "Alpha").findViewById(R.id.fh).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(alpha.getPath(), ((BookInfo) read.getSerializableExtra("txt_info")).getFilePath());

        // fi shelves the book and marks its found record if_opened = 1.
        row(activity, "Dune").findViewById(R.id.fi).performClick();
        assertEquals(activity.getString(R.string.br), ShadowToast.getTextOfLatestToast());
        assertEquals("Dune", TestSupport.shelf("book_name", dune));
        assertEquals("1", TestSupport.found("if_opened", dune));
        // Both the opened Alpha and the added Dune leave the list with their headers, so the index
        // drops to two letters.
        assertEquals(Arrays.asList("E", "Emma", "Z", "Zeta"), rows(activity));
        assertEquals(2, ((ListView) activity.findViewById(R.id.f8)).getCount());

        // the file went away while the screen was open: both buttons drop the record, neither opens or shelves it
        assertTrue(emma.delete() && zeta.delete());
        row(activity, "Emma").findViewById(R.id.fh).performClick();
        assertEquals(activity.getString(R.string.cf, "Emma"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(activity, "Zeta").findViewById(R.id.fi).performClick();
        assertEquals(activity.getString(R.string.cf, "Zeta"), ShadowToast.getTextOfLatestToast());
        // Neither record remains in the found table, and Zeta never reached the shelf.
        assertEquals(0, TestSupport.count(FOUND, "book_path IN (?, ?)", emma.getPath(), zeta.getPath()));
        assertNull(TestSupport.shelf("book_name", zeta));
        assertEquals(new ArrayList<String>(), rows(activity));
        // ch shows once no rows remain.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ch).getVisibility());
    }

    @Test
    public void batchModeAddsAndDeletesSelectedBooksAndReportsChange() throws Exception {
        File alpha = book("Alpha", false);
        File dune = book("Dune", false);
        File emma = book("Emma", false);
        File zeta = book("Zeta", false);
        SearchTxtActivity activity = open(4);
        View bar = activity.findViewById(R.id.cj);

        // A long press enters batch mode, shown by bar cj; the first back press only leaves it and
        // hides the row checkboxes bu.
        row(activity, "Alpha").performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, row(activity, "Alpha").findViewById(R.id.bu).getVisibility());
        assertFalse(activity.isFinishing());

        // The long-pressed Alpha and the ticked Dune are both acted on when cm is confirmed: Alpha
        // lands on the shelf and Dune's record is marked opened.
        row(activity, "Alpha").performLongClick();
        row(activity, "Dune").findViewById(R.id.bu).performClick();
        TestSupport.confirm(activity, R.id.cm);
        assertEquals("Alpha", TestSupport.shelf("book_name", alpha));
        assertEquals("1", TestSupport.found("if_opened", dune));
        assertEquals(Arrays.asList("E", "Emma", "Z", "Zeta"), rows(activity));

        // ck followed by confirming cl deletes the files of both rows still listed and their
        // records, leaving 2 records in the found table (Alpha and Dune).
        activity.findViewById(R.id.ck).performClick();
        TestSupport.confirm(activity, R.id.cl);
        assertFalse(emma.exists() || zeta.exists());
        assertEquals(2, TestSupport.count(FOUND, null));
        assertEquals(new ArrayList<String>(), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ch).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());

        // With batch mode already left, back now finishes the screen, and the result intent
        // carries searchtxt_notify_update set to true.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("searchtxt_notify_update", false));
    }

    /** Slip mended in BookListAdapter.onClick: a row tag left past the end by a removal is ignored. */
    @Test
    public void staleRowTagPastTheEndIsIgnored() throws Exception {
        book("Alpha", false);
        File dune = book("Dune", false);
        SearchTxtActivity activity = open(2);
        // Held before the list changes, so its tag still points at Dune's old place, the fourth of
        // four rows.
        View staleAdd = row(activity, "Dune").findViewById(R.id.fi);

        // Adding Alpha removes it and its header, leaving two rows, so the held position now lies
        // past the end and the click must do nothing.
        row(activity, "Alpha").findViewById(R.id.fi).performClick();
        staleAdd.performClick();
        assertNull(TestSupport.shelf("book_name", dune));
        assertEquals(Arrays.asList("D", "Dune"), rows(activity));
    }

    @Test
    public void actingOnSearchResultsRemovesOnlyThoseAndTheirEmptyHeaders() throws Exception {
        book("Alpha", false);
        File dune = book("Dune", false);
        book("Walden", false);
        book("Zeta", false);
        SearchTxtActivity activity = open(4);
        SearchView search = search(activity);
        ListView index = (ListView) activity.findViewById(R.id.f8);

        search.setQuery("AL", true);
        // Acting on a search result and then leaving the search removes only Walden and its W
        // header, so the index holds A, D and Z.
        row(activity, "Walden").findViewById(R.id.fi).performClick();
        activity.onBackPressed();
        assertEquals(Arrays.asList("A", "Alpha", "D", "Dune", "Z", "Zeta"), rows(activity));
        assertEquals(3, index.getCount());

        // E matches Dune and Zeta, but only the long-pressed Dune is acted on: confirming cl
        // deletes its file and drops its D header while Zeta stays.
        search.setQuery("E", true);
        row(activity, "Dune").performLongClick();
        TestSupport.confirm(activity, R.id.cl);
        assertFalse(dune.exists());
        assertEquals(Arrays.asList("A", "Alpha", "Z", "Zeta"), rows(activity));
        assertEquals(2, index.getCount());
    }

    /**
     * Writes BIG so the file passes the length filter. An old book is backdated three days (3 ×
     * 86,400,000 ms) so it is grouped by letter rather than under 最近.
     */
    private File book(String name, boolean recent) throws IOException {
        File file = TestSupport.write(dir, name + ".txt", BIG, "UTF-8");
        if (!recent) {
            file.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        }
        return file;
    }

    /** Lets MainActivity's first-start scan record the books, shelves some, then opens the loaded screen. */
    private static SearchTxtActivity open(int found, File... shelved) throws InterruptedException {
        // Building MainActivity through setup starts its first-start scan; awaitScan waits for the
        // found table to reach the given count.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.awaitScan(FOUND, found);
        // Shelving comes after the scan and before the search screen opens, so these books are
        // already on the shelf when its list loads.
        for (File file : shelved) {
            TestSupport.shelve(file, "UTF-8");
        }
        SearchTxtActivity activity = Robolectric.buildActivity(SearchTxtActivity.class).setup().visible().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.f7);
        // Waits until the list has an adapter before handing the activity back.
        TestSupport.await(() -> list.getAdapter() != null);
        return activity;
    }

    /** Header or book name of every row, laid out tall enough to hold them all. */
    private static List<String> rows(Activity activity) {
        // Drains posted updates first so removals and filters show.
        ShadowLooper.idleMainLooper();
        // A RecyclerView only makes child views for rows that fit, so a 480 × 8000 px layout keeps
        // every row a child; the first test needs 26 to fit.
        RecyclerView list = TestSupport.layOut((RecyclerView) activity.findViewById(R.id.f7), 480, 8000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i)));
        }
        return texts;
    }

    private static String text(View row) {
        TextView header = (TextView) row.findViewById(R.id.fd);
        // Header rows carry fd; book rows give their name through bf.
        return (header != null ? header : (TextView) row.findViewById(R.id.bf)).getText().toString();
    }

    private static View row(Activity activity, String name) {
        // Lays the list out first so the children are current.
        rows(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.f7);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Thrown when no laid-out row reads the given name.
        throw new AssertionError("no row " + name);
    }

    /** Opens the toolbar's search box as a tap does (expanding the item if it collapses) and returns its SearchView. */
    private static SearchView search(Activity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.cg)).getMenu().findItem(R.id.fp);
        // Expanding the action view and then un-iconifying it opens the box; the tests'
        // setQuery(..., true) then submits.
        MenuItemCompat.expandActionView(item);
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);
        search.setIconified(false);
        return search;
    }

}
