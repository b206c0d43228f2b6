/*
 * Shows a grouped, searchable list of book records read from the app's content provider, with a
 * side letter index for jumping and a bottom bar for acting on a multi-selection. onCreate picks
 * the theme and calls initViews, which starts a worker thread running loadBooks. loadBooks builds
 * the shared items list of String headers and BookInfo rows, then on the UI thread creates the
 * BookListAdapter and the letter index adapter. A search puts a copy of its matches into the
 * adapter, and removeSearchedOut later carries removals made in that copy back into items. Back
 * leaves selection mode first, then the search, then the screen, returning whether the adapter
 * changed anything.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AnimationEndListener;
import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.BookListAdapter;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.ui.StatusBarUtil;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.StorageUtils;
import com.example.txtreader.util.TextUtils2;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * onClick serves the three bottom-bar buttons and onTouch serves only the letter index;
 * bindListeners registers both.
 */
public class SearchTxtActivity extends BoboboAy implements OnClickListener, OnTouchListener {

    private RecyclerView recyclerView;
    private BookListAdapter adapter;
    private LinearLayout bottomBar;
    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView clearButton;
    private LinearLayoutManager layoutManager;
    /**
     * Full list in display order: a String header comes before the BookInfo rows of its group, and
     * loadBooks drops headers that have no rows.
     */
    private List<Object> items;
    /**
     * BookInfo matches of the last submitted query. It is created in onCreateOptionsMenu, so it
     * stays null until the menu exists.
     */
    private List<Object> searchResults;
    private ContentResolver contentResolver;
    /**
     * One map per header that has books, each holding the header text under "letter". It backs the
     * letter index, and removeLetterItem deletes from it by map equality.
     */
    private List<HashMap<String, String>> letterMaps;
    /**
     * True while the adapter shows search results instead of items; onBackPressed uses it to
     * decide what back does.
     */
    private boolean searching = false;
    private boolean isNightMode = false;
    private LoadingDialog progressDialog;
    /**
     * Runs hideLetterRunnable and receives its message 0, which hides the letter index.
     */
    private Handler handler;
    private Toolbar toolbar;
    private SearchView searchView;

    private ListView letterList;
    private TextView letterHint;
    /**
     * The pending hide of the letter index, or null when none is scheduled, so scheduleHideLetters
     * knows whether to create it or to re-post it.
     */
    private Runnable hideLetterRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme comes before setContentView so the layout inflates with the chosen day or night
        // theme; isNightMode later picks the confirmation dialog themes.
        if (DayNightUtil.isNightMode(this)) {
            setTheme(R.style.dt);
            StatusBarUtil.setStatusBarColor(this, ContextCompat
                    .getColor(this, R.color.au));
            isNightMode = true;
        } else {
            setTheme(R.style.dr);
            StatusBarUtil.setStatusBarColor(this, ContextCompat
                    .getColor(this, R.color.w));
            isNightMode = false;
        }
        // Created on the main thread, so its messages and posted runnables run there, where the
        // letter index views can be changed.
        handler = new HideHandler(this);
        setContentView(R.layout.a3);
        // Assigned before initViews because the worker thread started there queries it at once in
        // loadBooks.
        contentResolver = getContentResolver();

        initViews();
        bindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.b, menu);

        MenuItem menuItem = menu.findItem(R.id.fp);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // searchResults exists only once the menu has been created, which is why the scroll
        // listener checks it for null.
        searchResults = new ArrayList<>();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Matching runs on the UI thread, so the dialog is shown and dismissed within this
                // one call.
                progressDialog.show();
                // A search already on screen may have lost rows through deletion. Those rows are
                // carried into items before the result list is rebuilt.
                if (searching) {
                    removeSearchedOut();
                }
                searchResults.clear();
                for (Object item : items) {
                    // Matching is a case-insensitive substring test on getBookName. Header
                    // strings are skipped.
                    if (item instanceof BookInfo && ((BookInfo) item).getBookName().toLowerCase().contains(query.toLowerCase())) {
                        searchResults.add(item);
                    }
                }
                if (searchResults.size() > 0) {
                    searching = true;
                    // The adapter gets a separate list so removeSearchedOut can compare what is
                    // left in the adapter with searchResults; rows missing from the adapter are
                    // the ones that also leave items.
                    List<Object> resultClone = new ArrayList<>();
                    resultClone.addAll(searchResults);
                    adapter.setItems(resultClone);
                    adapter.notifyDataSetChanged();
                    // The letter index jumps to positions in items, so it is hidden while results
                    // are shown.
                    letterList.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    searchView.clearFocus();
                    searchView.setIconifiedByDefault(true);
                } else {
                    // With no match, the adapter keeps whatever it showed before and searching is
                    // left unchanged.
                    Toast.makeText(getApplicationContext(),
                            R.string.cn,
                            Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
                // Returning false leaves the SearchView to its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // With no books loaded, the first keystroke hides the search box.
                if (items.size() == 0) {
                    searchView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        return true;
    }

    private void initViews() {
        // Dismissed at the end of the UI-thread part of loadBooks, once both adapters are set.
        progressDialog = new LoadingDialog(this, R.style.ft);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        toolbar = (Toolbar) findViewById(R.id.cg);
        setSupportActionBar(toolbar);
        // The up arrow calls onBackPressed (see bindListeners), so it walks the same back steps as
        // the system back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        letterList = (ListView) findViewById(R.id.f8);
        recyclerView = (RecyclerView) findViewById(R.id.f7);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        // item 动画结束后刷新列表
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder holder) {
                super.onAnimationFinished(holder);
                adapter.notifyDataSetChanged();
            }
        });
        letterHint = (TextView) findViewById(R.id.f9);
        // The provider query and grouping run off the UI thread; loadBooks posts every view change
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadBooks();
            }
        }).start();

        bottomBar = (LinearLayout) findViewById(R.id.cj);
        selectAllButton = (TextView) findViewById(R.id.ck);
        deleteButton = (TextView) findViewById(R.id.cl);
        clearButton = (TextView) findViewById(R.id.cm);

    }

    private void bindListeners() {
        // Touches on the index go to onTouch, which consumes them.
        letterList.setOnTouchListener(this);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the full list gets the index. While search results are on screen,
                // searchResults is non-empty and scrolling leaves the index hidden.
                if (searchResults == null || searchResults.size() == 0) {
                    if (letterList.getVisibility() == View.GONE) {
                        // Slides the index in from 100 pixels to the left over 200 ms and hides it
                        // 3 seconds later unless a touch reschedules that. Scrolling while the
                        // index is already visible does not push the hide back.
                        TranslateAnimation animation = new TranslateAnimation(-100f, 0, 0f, 0);
                        animation.setDuration(200);
                        letterList.startAnimation(animation);
                        letterList.setVisibility(View.VISIBLE);
                        scheduleHideLetters(3000);
                    }
                }
            }
        });
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    private void loadBooks() {
        // items is replaced first, on the worker thread, before the UI-thread code reads it.
        items = new ArrayList<>();
        List<BookInfo> bookList = new ArrayList<>();
        if (!StorageUtils.isExternalStorageMounted()) {
            // runs on a worker thread, so the toast must be shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SearchTxtActivity.this, R.string.cl, Toast.LENGTH_LONG).show();
                }
            });
            // finish() does not stop this thread, so it returns here.
            this.finish();
            return;
        }
        final SharedPreferences settings = getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        // The stored setting is in thousands. The default 10 gives 10000, so only books with
        // book_length above 10000 and if_opened other than 1 are listed, ordered by
        // book_name_firstletter.
        final int filterLength = (settings.getInt("filter_length_setting", 10)) * 1000;
        final Cursor cursor = contentResolver.query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                new String[]{"book_path", "book_name", "book_length", "book_name_firstletter", "last_modify_time"},
                "if_opened != ? AND book_length > ? ",
                new String[]{"1", filterLength + ""}, "book_name_firstletter");
        // A null cursor leaves items empty and never creates the adapter, so a later back press
        // takes the adapter == null branch in onBackPressed.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookInfo bookInfo = new BookInfo();
                bookInfo.setFilePath(cursor.getString(0));
                bookInfo.setBookName(cursor.getString(1));
                bookInfo.setFileSize(cursor.getLong(2));
                // Books modified within the last day go under the "最近"
                // header instead of their first-letter header.
                if (System.currentTimeMillis() - cursor.getLong(4) < DateUtils.DAY_IN_MILLIS) {
                    bookInfo.setFirstLetter("最近");
                } else {
                    bookInfo.setFirstLetter(cursor.getString(3));
                }
                // Column 4 is read as epoch milliseconds, both for the one-day test above and for
                // this display string.
                String date = new SimpleDateFormat(getString(R.string.b2), Locale.getDefault()).format(cursor.getLong(4));
                bookInfo.setModifiedDate(date);
                bookList.add(bookInfo);
            }
            cursor.close();
            Logger.logError("SearchTxtActivity", System.currentTimeMillis() + " finish finding txt files and stat rank by letter");
            // Builds 28 headers in ASCII order: 64 becomes "最近", 65 to 90 become "A" to "Z", and
            // 91 becomes "#". All of them exist while books are placed; empty ones are removed
            // afterwards.
            for (int a = 64; a <= 91; a++) {
                if (a == 64) {
                    items.add("最近");
                } else if (a == 91) {
                    items.add("#");
                } else {
                    items.add(String.valueOf((char) a));
                }
            }

            for (BookInfo bookInfo : bookList) {
                int headerLocation = items.indexOf(bookInfo.getFirstLetter());
                if (TextUtils.equals(bookInfo.getFirstLetter(), "最近")) {
                    // recent books are inserted after the header, ordered by the first letter of their names
                    int i;
                    // Walks the recent group and inserts before the next header, or before the
                    // first row whose key is greater than or equal to the new one's. The key is
                    // the first char of TextUtils2.getFirstLetter of the name. With existing keys
                    // 'C' and 'E', a new 'D' lands between them and a new 'C' lands before the old
                    // 'C'. The "A" header always follows this group, so the loop always inserts.
                    for (i = headerLocation + 1; i < items.size(); i++) {
                        if (items.get(i) instanceof String) {
                            items.add(i, bookInfo);
                            break;
                        }
                        BookInfo one = (BookInfo) items.get(i);
                        if (TextUtils2.getFirstLetter(one.getBookName()).charAt(0)
                                > TextUtils2.getFirstLetter(bookInfo.getBookName()).charAt(0)) {
                            items.add(i, bookInfo);
                            break;
                        } else if (TextUtils2.getFirstLetter(one.getBookName()).charAt(0)
                                == TextUtils2.getFirstLetter(bookInfo.getBookName()).charAt(0)) {
                            items.add(i, bookInfo);
                            break;
                        }
                    }
                } else {
                    // Inserting right after the header puts each later book of a group above the
                    // ones placed before it, so a group shows in reverse cursor order. A first
                    // letter matching no header gives -1 from indexOf, which places that book at
                    // position 0, ahead of every header.
                    items.add(headerLocation + 1, bookInfo);
                }

            }
            // build letterList
            letterMaps = new ArrayList<>();
            List<String> uselessItems = new ArrayList<>();
            // A header followed by another header, or one at the very end, has no books and is
            // collected for removal; every other header gets a letter-index entry. For
            // ["最近","A",book,"B","C",book] the index becomes A and C, and "最近" and "B" are
            // dropped.
            for (int i = 0; i < items.size(); i++) {
                if (i == items.size() - 1) {
                    if (items.get(i) instanceof String) {
                        uselessItems.add((String) items.get(i));
                    }
                    break;
                }
                if (items.get(i) instanceof String) {
                    if (items.get(i + 1) instanceof String) {
                        uselessItems.add((String) items.get(i));
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("letter", (String) items.get(i));
                        letterMaps.add(map);
                    }
                }
            }
            // Headers are the only strings in items and each appears once, so this removes exactly
            // the collected headers.
            items.removeAll(uselessItems);

            Logger.logError("SearchTxtActivity", System.currentTimeMillis() + " finish rank");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty list shows the empty-state view, and hides the search box if the
                    // menu was already created.
                    if (items.size() == 0) {
                        findViewById(R.id.ch).setVisibility(View.VISIBLE);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                        hideBottomBar();
                    }

                    // The adapter is created with items itself; searching and deletion later put
                    // lists into it with setItems.
                    recyclerView.setAdapter(adapter = new BookListAdapter(items, recyclerView, SearchTxtActivity.this));
                    adapter.setItemTouchListener(new BookListAdapter.ItemTouchListener() {
                        @Override
                        public boolean onItemTouch(View v, MotionEvent event) {
                            // Touching a row while the index is visible hides it at once.
                            if (letterList.getVisibility() == View.VISIBLE) {
                                scheduleHideLetters(0);
                            }
                            return false;
                        }
                    });
                    adapter.setModeListener(new BookListAdapter.ChangeModeListener() {
                        @Override
                        public void onModeChanged(int curMode) {
                            // Mode 1 is selection mode: the bottom bar is shown for it and hidden
                            // for any other mode.
                            if (curMode == 1) {
                                showBottomBar();
                            } else {
                                hideBottomBar();
                            }
                        }
                    });

                    adapter.setActionListener(new BookListAdapter.ContentActionListener() {
                        @Override
                        public boolean onItemRemoved(int itemCount) {
                            return false;
                        }

                        @Override
                        public void onEmpty() {
                            // An empty adapter while items still holds books means every search
                            // result was removed, so the full list comes back. Otherwise the whole
                            // list is empty and the empty-state view is shown.
                            if (items.size() > 0 && adapter.getItems().size() == 0) {
                                // 当前搜索结果全部删除，恢复原列表
                                removeSearchedOut();
                                adapter.setItems(items);
                                adapter.notifyDataSetChanged();
                                searchView.onActionViewCollapsed();
                            } else {
                                findViewById(R.id.ch).setVisibility(View.VISIBLE);
                                hideBottomBar();
                            }
                        }

                        @Override
                        public void onFolderRemoved(final String folderName) {
                            // This callback may arrive on any thread, while the letter index
                            // adapter must be notified on the UI thread.
                            if (Looper.myLooper() != Looper.getMainLooper()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeLetterItem(folderName);
                                    }
                                });
                            } else {
                                removeLetterItem(folderName);
                            }
                        }
                    });

                    // Each index row shows the "letter" value of one map in the text view es.
                    SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), letterMaps, R.layout.ao,
                            new String[]{"letter"}, new int[]{R.id.es});
                    letterList.setAdapter(simpleAdapter);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    private void hideBottomBar() {
        // Does nothing when the bar is already hidden; otherwise the bar slides down by its own
        // height over 500 ms.
        if (bottomBar.getVisibility() == View.VISIBLE) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, bottomBar.getHeight());
            translateAnimation.setDuration(500);
            bottomBar.startAnimation(translateAnimation);
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void showBottomBar() {
        // The bar slides up from its own height over 500 ms and becomes VISIBLE only when the
        // animation ends. A hideBottomBar call during the slide therefore sees the bar hidden and
        // does nothing.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, bottomBar.getHeight(), 0);
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                bottomBar.setVisibility(View.VISIBLE);
            }
        });
        bottomBar.startAnimation(translateAnimation);
    }

    private void returnResult() {
        Intent intent = new Intent();
        // The flag is true only when an adapter exists and its hasChanged returns true; the result
        // code is RESULT_OK in every case.
        intent.putExtra("searchtxt_notify_update", adapter != null && adapter.hasChanged());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the states in order: selection mode (1) first, then search, then the screen.
        // Before the list has loaded there is no adapter, and back leaves the screen.
        if (adapter == null) {
            returnResult();
        } else if (adapter.getMode() == 1) {
            // Leaving selection mode keeps the search results on screen; a second back press
            // leaves the search.
            adapter.setMode(0);
            adapter.notifyDataSetChanged();
            if (bottomBar.getVisibility() == View.VISIBLE) {
                hideBottomBar();
            }
        } else if (searching) {
            searching = false;
            // Only the results that left the adapter during the search leave the full list.
            removeSearchedOut();
            searchResults.clear();
            // The full list returns with the letter index, shown here without the slide-in and
            // with no hide scheduled.
            adapter.setItems(items);
            letterList.setVisibility(View.VISIBLE);
            searchView.onActionViewCollapsed();
            adapter.notifyDataSetChanged();
        } else {
            returnResult();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ck:
                TextView textView = (TextView) v;
                // The button text carries the state. While it still shows string z, everything is
                // selected and the text becomes string af; otherwise the selection is cleared and
                // the text goes back to z.
                if (TextUtils.equals(textView.getText().toString(), getString(R.string.z))) {
                    adapter.selectAll();
                    textView.setText(R.string.af);
                } else {
                    adapter.clearSelection();
                    textView.setText(R.string.z);
                }
                break;
            case R.id.cl:
                // With nothing selected only a toast appears. Otherwise a dialog themed for day or
                // night asks for confirmation, with the selected count formatted into its message.
                if (adapter.getSelected().size() == 0) {
                    Toast.makeText(this, R.string.ak, Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(this, !isNightMode ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar : android.R.style.Theme_Holo_Dialog_NoActionBar)
                            .setMessage(String.format(getString(R.string.b7), adapter.getSelected().size()))
                            .setPositiveButton(R.string.b4, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The deletion runs in doInBackground. onPreExecute and
                                    // onPostExecute run on the UI thread, so the non-cancelable
                                    // loading dialog is shown before the work and dismissed after
                                    // it.
                                    new AsyncTask() {
                                        LoadingDialog dialog;

                                        @Override
                                        protected Object doInBackground(Object[] params) {
                                            adapter.deleteSelected();
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            super.onPostExecute(o);
                                            // The dialog is dismissed only while the activity is
                                            // not finishing.
                                            if (!isFinishing()) {
                                                dialog.dismiss();
                                            }
                                            adapter.notifyDataSetChanged();
                                            // When both lists are empty, no books are left at all:
                                            // selection mode ends and the empty-state view is
                                            // shown. Otherwise removeSearchedOut drops the removed
                                            // search results and emptied headers from items, and
                                            // the adapter goes back to the full list. When
                                            // searchResults is empty, that call only prunes
                                            // headers left without books.
                                            if (adapter.getItemCount() == 0 && items.size() == 0) {
                                                adapter.setMode(0);
                                                findViewById(R.id.ch).setVisibility(View.VISIBLE);
                                                hideBottomBar();
                                            } else {
                                                removeSearchedOut();
                                                adapter.setItems(items);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            dialog = new LoadingDialog(SearchTxtActivity.this, R.style.ft);
                                            dialog.setCancelable(false);
                                            dialog.show();
                                        }
                                    }.execute();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    break;
                }
                break;
            case R.id.cm:
                if (adapter.getSelected().size() == 0) {
                    Toast.makeText(this, R.string.ak, Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(this, !isNightMode ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar : android.R.style.Theme_Holo_Dialog_NoActionBar)
                            .setMessage(String.format(getString(R.string.bq), adapter.getSelected().size()))
                            .setPositiveButton(R.string.bp, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same flow as the delete button, except that the background
                                    // step is adapter.updateSelectedBooks and the dialog uses
                                    // strings bq and bp.
                                    new AsyncTask() {
                                        LoadingDialog dialog;

                                        @Override
                                        protected Object doInBackground(Object[] params) {
                                            adapter.updateSelectedBooks();
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            super.onPostExecute(o);
                                            if (!isFinishing()) {
                                                dialog.dismiss();
                                            }
                                            adapter.notifyDataSetChanged();
                                            // Handles the outcome the same way as after deletion.
                                            if (adapter.getItemCount() == 0 && items.size() == 0) {
                                                adapter.setMode(0);
                                                findViewById(R.id.ch).setVisibility(View.VISIBLE);
                                                hideBottomBar();
                                            } else {
                                                removeSearchedOut();
                                                adapter.setItems(items);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            dialog = new LoadingDialog(SearchTxtActivity.this, R.style.ft);
                                            dialog.setCancelable(false);
                                            dialog.show();
                                        }
                                    }.execute();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the index postpones its hide to 2 seconds later.
        if (v == letterList) {
            scheduleHideLetters(2000);
            float y = event.getY();
            // Finds the visible row whose vertical span contains the touch. getChildAt returns
            // null past the visible rows, so those are skipped.
            for (int i = 0; i < letterList.getCount(); i++) {
                TextView textView = (TextView) letterList.getChildAt(i);
                if (textView != null && y >= textView.getY() && y <= textView.getY() + textView.getHeight()) {
                    // Headers are unique strings in items, so this gives the position of the
                    // header for the touched letter.
                    int index = items.indexOf(textView.getText().toString());
                    // 目标在可见范围之后时直接跳到该位置并置顶，否则平滑滚动到该位置
                    if (index > layoutManager.findLastVisibleItemPosition()) {
                        layoutManager.scrollToPositionWithOffset(index, 0);
                    } else {
                        recyclerView.smoothScrollToPosition(index);
                    }
                    // The large hint shows the letter while the finger is down or moving, and
                    // disappears on any other action, such as lifting.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        letterHint.setVisibility(View.VISIBLE);
                        letterHint.setText(textView.getText().toString());
                    } else {
                        letterHint.setVisibility(View.GONE);
                    }
                }
            }
            // Consuming every event keeps the ListView from scrolling or clicking on its own.
            return true;
        }
        return false;
    }

    private void scheduleHideLetters(long delayTime) {
        // The first call creates the runnable; later calls cancel the pending one before
        // re-posting, so only the latest delay counts. For example, a scroll schedules 3000 ms and
        // a touch one second later replaces it, so the index hides 2000 ms after that touch.
        if (hideLetterRunnable == null) {
            hideLetterRunnable = new Runnable() {
                @Override
                public void run() {
                    // The hide goes through a message so that HideHandler, which holds the
                    // activity weakly, does the view work.
                    handler.sendEmptyMessage(0);
                }
            };
        } else {
            handler.removeCallbacks(hideLetterRunnable);
        }
        handler.postDelayed(hideLetterRunnable, delayTime);
    }

    private static class HideHandler extends Handler {
        /**
         * The activity is held weakly, so the handler and its queued messages do not keep it
         * reachable.
         */
        private final WeakReference<Activity> activityRef;

        public HideHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SearchTxtActivity activity = (SearchTxtActivity) activityRef.get();
            if (msg.what == 0) {
                // Slides the index 100 pixels to the left over 200 ms, the reverse of the slide-in
                // in the scroll listener.
                TranslateAnimation animation = new TranslateAnimation(0, -100, 0, 0);
                animation.setDuration(200);
                activity.letterList.startAnimation(animation);
                activity.letterList.setVisibility(View.GONE);
                if (activity.letterHint.getVisibility() == View.VISIBLE) {
                    activity.letterHint.setVisibility(View.GONE);
                }
                // Clearing the runnable makes the next scheduleHideLetters create a fresh one
                // instead of removing one that has already run.
                this.removeCallbacks(activity.hideLetterRunnable);
                activity.hideLetterRunnable = null;
            }
        }

    }

    /**
     * Whatever is still in the adapter is taken out of searchResults first. The remainder is the
     * results that left the list during the search, and only those are removed from the full
     * list; headers left without books go too, with their letter-index entries.
     */
    private void removeSearchedOut() {
        searchResults.removeAll(adapter.getItems());
        items.removeAll(searchResults);
        // Walks backward so a removal does not shift the indices still to be visited, and so
        // emptied headers cascade. For ["A","B"], "B" is last and goes first, which leaves "A"
        // last, and it is removed on the next step.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof String && (i == items.size() - 1 || items.get(i + 1) instanceof String)) {
                removeLetterItem((String) items.remove(i));
            }
        }
    }

    private void removeLetterItem(String folderName) {
        // 从字母索引中移除该分组
        if (!TextUtils.isEmpty(folderName)) {
            // Null or empty names are ignored. This map is built like the entries in loadBooks,
            // and HashMap equality compares contents, so the entry with the same letter is
            // removed.
            HashMap<String, String> map = new HashMap<>();
            map.put("letter", folderName);
            letterMaps.remove(map);
            ((SimpleAdapter) letterList.getAdapter()).notifyDataSetChanged();
        }
    }
}
