/*
 * Lists the text books recorded in the allBookList table as a folder tree, and lets the user act
 * on several of them at once. onCreate builds the views and starts a background thread that runs
 * loadFileTree. loadFileTree queries each storage root, nests the books into folders built from
 * each parent_path, merges folders with the same name and then, on the UI thread, hands the tree
 * to a BookListAdapter. Tapping a folder pushes its position onto positionStack and shows its
 * items. navigateBack pops that stack and walks folderTree again to rebuild the level shown. In
 * mode 1 the bottom bar's buttons run adapter.deleteSelected or adapter.updateSelectedBooks in an
 * AsyncTask, and leaving uses finishWithResult, which sets RESULT_OK.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AnimationEndListener;
import com.example.txtreader.model.BookData;
import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.BookListAdapter;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.ui.StatusBarUtil;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileSelectActivity extends BoboboAy implements View.OnClickListener
{
    /**
     * Top level of the loaded tree: one BookData per storage root or, when there is only one root,
     * that root's folders. Folder items mix sub-folders (BookData) and books (BookInfo).
     */
    private List<Object> folderTree;
    private RecyclerView recyclerView;
    private ContentResolver contentResolver;
    /**
     * Stays null until the UI-thread block in loadFileTree creates it, so navigateBack finishes
     * the activity while it is null.
     */
    private BookListAdapter adapter;
    private Context context;
    private Toolbar toolbar;
    private LinearLayout bottomLayout;
    private TextView selectAllText;
    /**
     * Adapter positions tapped at each folder level, outermost first. Its size is the current
     * depth below folderTree, and replaying it from folderTree rebuilds the list shown.
     */
    private List<Integer> positionStack;
    private View emptyView;
    /**
     * Set in onCreate from night mode. It picks the Holo dialog theme for the confirmation
     * dialogs.
     */
    private boolean darkTheme;
    /**
     * Shown in initViews while the tree loads; dismissed once the adapter is set, or in onDestroy.
     */
    private LoadingDialog loadingDialog;
    // title of the top level, set once the tree has loaded
    private String rootTitle;

    /**
     * Merges sibling folders that share the same note, recursively. Scans from the end so that
     * removing index j below i only shifts entries already passed; i is decremented on each
     * removal to keep pointing at the same item. Non-BookData entries such as books are skipped,
     * never merged. A merged folder's items are sorted again by name.
     */
    private void mergeFolders(List<Object> folderList, Comparator comparator) {
        for (int i = folderList.size() - 1; i > 0; i--) {
            Object item = folderList.get(i);
            for (int j = i - 1; j >= 0; j--) {
                if(!(item instanceof BookData) || !(folderList.get(j) instanceof BookData))
                    continue;
                BookData folder1 = (BookData)item;
                BookData folder2 = (BookData)folderList.get(j);
                // Example: the rows 'a/b' and 'a/c' each build their own 'a' folder. Here the
                // later 'a' takes the earlier one's items and the earlier one is removed, so one
                // 'a' holds both b and c.
                if (folder1.note.equals(folder2.note)) {
                    folder1.items.addAll(folder2.items);
                    Collections.sort(folder1.items, comparator);
                    folderList.remove(j);
                    i--;
                }
            }
            if(item instanceof BookData){
                BookData folder1 = (BookData)item;
                // Recursing after the merges lets the children that were just combined, such as
                // the two 'b' entries of two 'a/b/...' chains, merge in turn.
                mergeFolders(folder1.items, comparator);
            }
        }
    }

    private void initViews()
    {
        // Outside taps do not dismiss this dialog, so it covers the list until loadFileTree
        // dismisses it.
        loadingDialog = new LoadingDialog(this,R.style.ft);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        toolbar = (Toolbar) findViewById(R.id.cg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title stays empty until the tree has loaded and the top-level title is known.
        getSupportActionBar().setTitle("");
        // 设置列表方式
        recyclerView = (RecyclerView) findViewById(R.id.ci);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // 设置自定义动画
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder holder) {
                adapter.notifyDataSetChanged();
                super.onAnimationFinished(holder);
            }
        };
        recyclerView.setItemAnimator(itemAnimator);
        //底部按钮
        selectAllText = (TextView) findViewById(R.id.ck);
        TextView positiveText = (TextView) findViewById(R.id.cl);
        TextView negativeText = (TextView) findViewById(R.id.cm);
        bottomLayout = (LinearLayout) findViewById(R.id.cj);
        emptyView = findViewById(R.id.ch);
        // All three bottom bar buttons share the activity's onClick, which switches on the view
        // id.
        selectAllText.setOnClickListener(this);
        positiveText.setOnClickListener(this);
        negativeText.setOnClickListener(this);
    }

    /**
     * set the activity "finished correctly"
     */
    private void finishWithResult()
    {
        // The result Intent carries no extras; the caller only learns that the result is
        // RESULT_OK.
        Intent intentResult = new Intent();
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    /**
     * hide the bottom bar
     */
    private void hideBottomBar()
    {
        if (bottomLayout.getVisibility() == View.VISIBLE)
        {//移动出屏幕外，再隐藏VISIBLE
            // Slides the bar down by its own height over 500 ms. The visibility check skips the
            // animation when the bar is already hidden.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, bottomLayout.getHeight());
            anim.setDuration(500);
            bottomLayout.startAnimation(anim);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * show the bottom bar
     */
    private void showBottomBar()
    {
        // Starts the bar one height below its place and slides it up. Visibility becomes VISIBLE
        // only in onAnimationEnd.
        TranslateAnimation anim = new TranslateAnimation(0, 0, bottomLayout.getHeight(), 0);
        anim.setDuration(500);
        anim.setAnimationListener(new AnimationEndListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                super.onAnimationEnd(animation);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        });
        bottomLayout.startAnimation(anim);
    }

    /**
     * navigate back depending on the current view level
     */
    private void navigateBack()
    {
        // Before the tree has loaded there is no level to leave, so back simply finishes.
        if (adapter == null)
        {
            finishWithResult();
        }else
        {
            // Mode 1 is multiselection. Back first drops to mode 0 and redraws the rows instead of
            // changing level.
            if (adapter.getMode() == 1)
            {// cancel multiselection mode
                adapter.setMode(0);
                adapter.notifyDataSetChanged();
                if (bottomLayout.getVisibility() == View.VISIBLE)
                    hideBottomBar();
            } else
            {
                // At the top level, back finishes the activity.
                if (positionStack.size() == 0)
                {// finishing activity
                    finishWithResult();
                    super.onBackPressed();
                    return;
                }
                // go up one level
                positionStack.remove(positionStack.size() - 1);

                // set up views accordingly
                List<Object> folders = new ArrayList<>(folderTree);
                // Stays empty only if no BookData is met while walking the stack.
                String title = "";
                if (positionStack.size() == 0)
                {
                    // At the root the title is the one set when the tree loaded.
                    title = rootTitle;
                } else
                {
                    // navigating to the next level must take place in both folder levels (BookData b) and uplevels (positionStack)
                    for (int i = 0; i < positionStack.size(); i++)
                    {
                        // Example: a stack of [2, 0] pops to [2]. The loop then takes
                        // folderTree[2], shows its items and, because i is the last index, uses
                        // its note as the title.
                        int txtPosition = (positionStack.get(i));
                        if(!(folders.get(txtPosition) instanceof BookData))
                            continue;
                        BookData b = (BookData)(folders.get(txtPosition));
                        folders = b.items;

                        if (i == positionStack.size() - 1)
                            title = b.note;
                    }
                }
                // At depth 0 the adapter gets a copy of folderTree; at deeper levels it gets the
                // folder's own items list.
                adapter.setItems(folders);
                adapter.notifyDataSetChanged();
                getSupportActionBar().setTitle(title);
            }

            // The empty view follows the item count of whatever level is now shown, including
            // after leaving mode 1.
            if (adapter.getItemCount() == 0)
            {
                if((emptyView.getVisibility() == View.GONE))
                    emptyView.setVisibility(View.VISIBLE);
            } else
            {
                if(emptyView.getVisibility() == View.VISIBLE)
                    emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the thread started in onCreate and builds folderTree from the database. It lists
     * only books with if_opened != 1 and a book_length above the filter, then posts the adapter
     * setup to the UI thread.
     */
    private void loadFileTree()
    {
        List<Object> rootFolders;

        // The filter is in thousands: the default of 10 keeps books with book_length > 10000, and
        // that product is placed into every query below.
        int length = getSharedPreferences("reader_settings", MODE_PRIVATE)
                .getInt("filter_length_setting", 10);
        SQLiteDatabase db = new TxtReaderContentProvider.DatabaseHelper(context).getReadableDatabase();
        Cursor folderCursor, bookCursor = null;
        // Each distinct sd_root that has a book over the length filter becomes one top-level
        // BookData.
        Cursor rootCursor = db.rawQuery("select distinct sd_root FROM allBookList WHERE book_length > " + length * 1000, null);
        // Book paths already placed in a folder, shared across all roots and folder rows, so a
        // book reached again through another row is not added twice.
        List<String> nameList = new ArrayList<>();

        // Orders books by name and folders by note with a Chinese-locale Collator. A book compared
        // with a folder counts as equal.
        Comparator comparator = new Comparator<Object>() {
            Collator collator = Collator.getInstance(Locale.CHINA);
            @Override
            public int compare(Object object1, Object object2) {
                if (object1 instanceof BookInfo && object2 instanceof BookInfo)
                    return collator.compare(((BookInfo) object1).getBookName(), ((BookInfo) object2).getBookName());
                if (object1 instanceof BookData && object2 instanceof BookData)
                    return collator.compare(((BookData) object1).note, ((BookData) object2).note);
                return 0;
            }
        };

        while (rootCursor != null && rootCursor.moveToNext())
        {
            BookData bookData = new BookData();
            // Gets a fresh list for each root, so folders never leak from one root into the next.
            rootFolders = new ArrayList<>();
            String sd = rootCursor.getString(0);
            // Distinct parent paths under this root, sorted; each row produces one folder chain.
            folderCursor = db.rawQuery
                    (
                            "select distinct parent_path FROM allBookList WHERE  sd_root = ? AND if_opened != 1 AND book_length > " +
                                    length * 1000 + " ORDER BY parent_path" , new String[]{sd}
                    );
            while (folderCursor != null && folderCursor.moveToNext())
            {
                BookData subFolder = new BookData();
                subFolder.path = sd;
                subFolder.items = new ArrayList<>();
                String path = folderCursor.getString(0);
                // An empty parent_path means the books sit directly in sd_root; they form one
                // folder named after the root.
                if (TextUtils.isEmpty(path))
                {// sd root books
                    subFolder.note = sd;
                    // Books in this branch are queried with the empty parent_path itself and,
                    // unlike folder books, are not checked against nameList.
                    bookCursor = contentResolver.query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI, new String[]{"book_path", "book_name", "book_length", "book_name_firstletter"}, "if_opened != ? AND parent_path = ? AND sd_root = ? AND book_length > ? ", new String[]{"1", path, sd, length * 1000 + ""}, "book_name");
                    while (bookCursor != null && bookCursor.moveToNext())
                    {
                        BookInfo bookInfo = new BookInfo();
                        bookInfo.setFilePath(bookCursor.getString(0));
                        bookInfo.setBookName(bookCursor.getString(1));
                        bookInfo.setFileSize(bookCursor.getLong(2));
                        subFolder.items.add(bookInfo);
                    }
                    // A root-level folder with no qualifying books is dropped.
                    if (subFolder.items.size() > 0)
                        rootFolders.add(subFolder);
                    if(bookCursor != null)
                        bookCursor.close();
                } else
                {// books folders

                    // Example: the parent_path 'a/b/c' gives items [a, b, c] and three folders,
                    // queried for books directly under 'a', 'a/b' and 'a/b/c'.
                    String [] items = path.split("/");
                    BookData [] mainTree = new BookData[items.length];
                    for (int j = 0; j < items.length; j++)
                    {
                        String folderName = items[j];
                        BookData treeFolder = new BookData();
                        treeFolder.path = sd;
                        treeFolder.note = folderName;
                        treeFolder.items = new ArrayList<>();

                        StringBuilder searchedPath = new StringBuilder();
                        // Rebuilds the path down to level j: for j = 1 of 'a/b/c' it is 'a/b'.
                        for (int n = 0; n < j; n++) searchedPath.append(items[n] + "/");
                        searchedPath.append(folderName);

                        bookCursor = contentResolver.query(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                                new String[]{"book_path", "book_name", "book_length", "book_name_firstletter"},
                                "if_opened != ? AND parent_path = ? AND sd_root = ? AND book_length > ? ",
                                new String[]{"1", searchedPath.toString(), sd, length * 1000 + ""},
                                "book_name");

                        while (bookCursor != null && bookCursor.moveToNext())
                        {
                            String bookPath = bookCursor.getString(0);
                            // A book already taken by an earlier row is skipped here, such as one
                            // in the 'a' level shared by 'a/b' and 'a/c'.
                            if (nameList.contains(bookPath))
                                continue;
                            BookInfo bookInfo = new BookInfo();
                            bookInfo.setFilePath(bookPath);
                            bookInfo.setBookName(bookCursor.getString(1));
                            bookInfo.setFileSize(bookCursor.getLong(2));
                            treeFolder.items.add(bookInfo);
                            nameList.add(bookPath);
                        }
                        Collections.sort(treeFolder.items, comparator);
                        if(bookCursor != null)
                            bookCursor.close();

                        mainTree[j] = treeFolder;
                    }
                    // Chains the levels so that a holds b and b holds c. The deepest folder holds
                    // only books.
                    for (int m = 0; m < mainTree.length - 1; m++) mainTree[m].items.add(mainTree[m + 1]);

                    // Sorts again because the child folder was appended after the books in a.
                    Collections.sort(mainTree[0].items, comparator);
                    // Only the top of the chain goes into rootFolders; the deeper levels hang
                    // below it.
                    rootFolders.add(mainTree[0]);
                }
            }

            bookData.note = sd;
            bookData.path = sd;

            // Sorting before mergeFolders leaves the top level in name order, since merging only
            // removes entries from this list.
            Collections.sort(rootFolders, comparator);

            mergeFolders(rootFolders, comparator);

            bookData.items = new ArrayList<>(rootFolders);
            folderTree.add(bookData);

            // folderCursor is created once per root and closed at the end of each iteration.
            if(folderCursor != null)
                folderCursor.close();
        }

        if(rootCursor != null)
            rootCursor.close();
        // The database is closed once every root has been read; the cursors were closed inside the
        // loop.
        db.close();

        Logger.logDebug("FileSelectActivity", "end typing");
        // Views may only be touched on the UI thread, so the title, adapter and dialog work runs
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update interface
                // removing root folder
                if (folderTree.size() == 1)
                {

                    folderTree = ((BookData)folderTree.get(0)).items;
                    if (folderTree != null && folderTree.size() > 0 && ((BookData)folderTree.get(0)).path != null)
                        getSupportActionBar().setTitle(((BookData)folderTree.get(0)).path);
                } else
                    getSupportActionBar().setTitle("sdcard");
                // Saves the top-level title so navigateBack can restore it when it returns to
                // depth 0.
                rootTitle = String.valueOf(getSupportActionBar().getTitle());
                // The adapter gets a copy, so edits to its list do not reach folderTree's top
                // level.
                ArrayList<Object> items = new ArrayList<>(folderTree);
                recyclerView.setAdapter(adapter = new BookListAdapter(items, recyclerView, context, itemClickListener));
                // Only onEmpty acts: it shows the empty view and hides the bottom bar.
                adapter.setActionListener(new BookListAdapter.ContentActionListener() {
                    @Override
                    public boolean onItemRemoved(int item)
                    {
                        return false;
                    }

                    @Override
                    public void onFolderRemoved(String folderParent)
                    {
                    }

                    @Override
                    public void onEmpty()
                    {
                        findViewById(R.id.ch).setVisibility(View.VISIBLE);
                        hideBottomBar();
                    }
                });
                // Mode 1 slides the bottom bar in; any other mode slides it out.
                adapter.setModeListener(new BookListAdapter.ChangeModeListener() {
                    @Override
                    public void onModeChanged(int newMode)
                    {
                        if (newMode == 1)
                        {
                            showBottomBar();
                        } else
                        {
                            hideBottomBar();
                        }
                    }
                });

                if (adapter.getItemCount() == 0)
                    emptyView.setVisibility(View.VISIBLE);

                // Dismissed last, once the adapter and empty view are in place.
                if(loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // The hardware back key and the toolbar arrow share navigateBack, which calls
        // super.onBackPressed only when it finishes from the top level.
        navigateBack();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The label's text holds the toggle state. If it shows string z, everything is
            // selected and the label switches to string af; otherwise the selection is cleared and
            // the label switches back.
            case R.id.ck:
                TextView selectAllText = (TextView) v;
                if (TextUtils.equals(selectAllText.getText().toString(), getString(R.string.z)))
                {
                    adapter.selectAll();
                    selectAllText.setText(R.string.af);
                } else
                {
                    adapter.clearSelection();
                    selectAllText.setText(R.string.z);
                }
                break;
            case R.id.cl:
                // With nothing selected a toast appears and no dialog opens.
                if (adapter.getSelected().size() == 0)
                {
                    Toast.makeText(this, R.string.ak, Toast.LENGTH_LONG).show();
                    return;
                }
                // Declared in this case and reused by case cm, which assigns it before use.
                int dialogTheme;
                if(!darkTheme)
                    dialogTheme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
                else
                    dialogTheme = android.R.style.Theme_Holo_Dialog_NoActionBar;
                // The message is formatted with the selected count. Only the positive button
                // starts the work.
                new android.support.v7.app.AlertDialog.Builder(this, dialogTheme)
                .setMessage(String.format(getString(R.string.b7), adapter.getSelected().size()))
                .setPositiveButton(R.string.b4, new DialogInterface.OnClickListener()
                {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                // deleteSelected runs in doInBackground. onPreExecute and
                                // onPostExecute run on the UI thread, so the progress dialog and
                                // the adapter refresh happen there.
                                new AsyncTask()
                                {
                                    LoadingDialog progressDialog;

                                    @Override
                                    protected Object doInBackground(Object[] params)
                                    {
                                        adapter.deleteSelected();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o)
                                    {
                                        super.onPostExecute(o);
                                        if(!isFinishing())
                                            progressDialog.dismiss();
                                        // If the action emptied the list, mode is forced to 0 and
                                        // the bar is hidden at once without animation; otherwise
                                        // cancelMode on the adapter leaves selection mode.
                                        adapter.notifyDataSetChanged();
                                        if(adapter.getItemCount() == 0)
                                        {
                                            adapter.setMode(0);
                                            emptyView.setVisibility(View.VISIBLE);
                                            if(bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE)
                                                bottomLayout.setVisibility(View.GONE);
                                        }else
                                            adapter.cancelMode();
                                    }

                                    @Override
                                    protected void onPreExecute()
                                    {
                                        super.onPreExecute();
                                        progressDialog = new LoadingDialog(context,R.style.ft);
                                        // Back cannot dismiss the progress dialog while the task
                                        // runs.
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            // Follows the same confirm-then-background flow as case cl, but uses strings bq and bp
            // and calls updateSelectedBooks.
            case R.id.cm:
                if (adapter.getSelected().size() == 0)
                {
                    Toast.makeText(this, R.string.ak, Toast.LENGTH_LONG).show();
                    return;
                }
                if(!darkTheme)
                    dialogTheme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
                else
                    dialogTheme = android.R.style.Theme_Holo_Dialog_NoActionBar;
                new android.support.v7.app.AlertDialog.Builder(this, dialogTheme)
                        .setMessage(String.format(getString(R.string.bq), adapter.getSelected().size()))
                        .setPositiveButton(R.string.bp, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                new AsyncTask()
                                {
                                    LoadingDialog progressDialog;

                                    @Override
                                    protected Object doInBackground(Object[] params)
                                    {

                                        adapter.updateSelectedBooks();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o)
                                    {
                                        super.onPostExecute(o);
                                        if(!isFinishing())
                                            progressDialog.dismiss();
                                        adapter.notifyDataSetChanged();
                                        if(adapter.getItemCount() == 0)
                                        {
                                            adapter.setMode(0);
                                            emptyView.setVisibility(View.VISIBLE);
                                            if(bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE)
                                                bottomLayout.setVisibility(View.GONE);
                                        }else
                                            adapter.cancelMode();
                                    }

                                    @Override
                                    protected void onPreExecute()
                                    {
                                        super.onPreExecute();
                                        progressDialog = new LoadingDialog(context,R.style.ft);
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 更换主题
        if(DayNightUtil.isNightMode(this)) {
            // The theme is set before setContentView, so the chosen style applies to the inflated
            // layout.
            setTheme(R.style.dt);
            StatusBarUtil.setStatusBarColor(FileSelectActivity.this, ContextCompat.getColor(this, R.color.au));
            darkTheme = true;
        } else {
            setTheme(R.style.dr);
            StatusBarUtil.setStatusBarColor(FileSelectActivity.this, ContextCompat.getColor(this, R.color.w));
            darkTheme = false;
        }

        // positionStack and context must exist before initViews and before any click uses them.
        positionStack = new ArrayList<>();
        context = this;
        this.setContentView(R.layout.a0);
        initViews();

        // The toolbar arrow behaves the same as back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {// back arrow icon tapped
                navigateBack();
            }
        });

        // Any menu item finishes with RESULT_OK. Returning false leaves the event unconsumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                finishWithResult();
                return false;
            }
        });

        contentResolver = getContentResolver();

        folderTree = new ArrayList<>();

        Logger.logDebug("FileSelectActivity", "start typing");
        // load items in a new thread
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadFileTree();
            }
        });
        // Loading runs off the UI thread; loadFileTree posts its results back through
        // runOnUiThread.
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.c, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Opens a tapped folder one level down. In mode 1 it only shows a toast asking the user to
     * leave batch mode first.
     */
    private final BookListAdapter.ItemClickListener itemClickListener = new BookListAdapter.ItemClickListener()
    {
        @Override
        public void onClick(View caller, final int position, Object bookInfo)
        {
            if (adapter.getMode() == 1)
            {
                Toast.makeText(context, "请先退出批量模式", Toast.LENGTH_LONG).show();
            } else
            {
                // tapped item is not a book so we load its items
                final BookData item = (BookData) bookInfo;
                // Pushing the position keeps positionStack in step with the level shown, which
                // navigateBack relies on.
                positionStack.add(position);

                // set up views accordingly
                adapter.setItems(item.items);
                adapter.notifyDataSetChanged();
                // A folder with an empty note keeps the previous title.
                if(!TextUtils.isEmpty(item.note))
                    getSupportActionBar().setTitle(item.note);
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // If the activity is destroyed before loading ends, dismissing here keeps the dialog from
        // outliving the activity's window.
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }
}
