/*
 * Shows a mixed list of section titles (String), folder entries (BookData) and found text files
 * (BookInfo) in a RecyclerView, and handles adding those books to the shelf database, deleting
 * them, or opening them. Each row's adapter position is stored as its view tag, and the click,
 * long-click and checkbox callbacks read it back to find the item. A long press switches between
 * normal mode (0), with per-row add and open buttons, and batch mode (1), where checkboxes fill
 * selectedPositions. The batch actions and single-row actions all go through removeItem, which
 * also drops a section title once it has no books left under it. The hasChanged flag records
 * whether any book has left the list.
 */
package com.example.txtreader.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.R;
import com.example.txtreader.ReadActivity;
import com.example.txtreader.SearchTxtActivity;
import com.example.txtreader.model.BookData;
import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.util.BookRepository;
import com.example.txtreader.util.ChapterSplitter;
import com.example.txtreader.util.FileUtil;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.UiUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookListAdapter extends RecyclerView.Adapter implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds titles, folders and books together; getItemViewType tells them apart by runtime type.
     */
    private List<Object> items;
    private Context context;
    private ContentResolver resolver;
    //正常模式：0;批量模式：1
    private int mode = 0;
    /**
     * Adapter positions of the checked books; they are only valid until the list changes, so each
     * batch action clears them when done.
     */
    private List<Integer> selectedPositions;
    /**
     * Set while updateSelectedBooks runs, so a second call in that time only shows a toast.
     */
    private boolean batchRunning = false;
    /**
     * Becomes true once any book has been removed from the list and is never reset here; callers
     * read it through hasChanged().
     */
    private boolean hasChanged = false;
    //书籍文件不存在时已弹出过提示，跳过随后的添加成功提示
    private boolean skipToast = false;

    private ContentActionListener contentActionListener;
    private RecyclerView recyclerView;

    /**
     * onItemRemoved gets the position of a single removed row, onFolderRemoved gets the title text
     * when a title goes with its last book, and onEmpty is called from onClick once the list is
     * empty.
     */
    public interface ContentActionListener {
        boolean onItemRemoved(int pos);

        void onFolderRemoved(String prefix);

        void onEmpty();
    }

    /**
     * Receives the new mode, 0 for normal or 1 for batch.
     */
    public interface ChangeModeListener {
        void onModeChanged(int mode);
    }

    private ChangeModeListener modeListener;
    private ItemClickListener itemClickListener;
    private ItemTouchListener itemTouchListener;

    public interface ItemClickListener {
        void onClick(View v, int pos, Object object);
    }


    public interface ItemTouchListener {
        boolean onItemTouch(View v, MotionEvent event);
    }

    public BookListAdapter(List<Object> items, RecyclerView recyclerView, Context context) {
        this.items = items;
        this.context = context;
        // The resolver is kept for the shelf inserts, deletes and batch operations below.
        resolver = context.getContentResolver();
        this.recyclerView = recyclerView;
        selectedPositions = new ArrayList<>();
    }

    public BookListAdapter(List<Object> items, RecyclerView recyclerView, Context context, ItemClickListener clickListener) {
        this(items, recyclerView, context);
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a title, 2 is a folder, and any other object is treated as a book row (1).
        if (items.get(position) instanceof String) {
            return 0;
        }
        if (items.get(position) instanceof BookData) {
            return 2;
        }
        return 1;
    }

    public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        switch (viewType) {
            case 0:
                layoutId = R.layout.b4;
                break;
            case 1:
            default:
                layoutId = R.layout.b5;
                break;
            case 2:
                layoutId = R.layout.an;
        }
        // Inflated with attachToRoot false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void setModeListener(ChangeModeListener listener) {
        this.modeListener = listener;
    }

    public void setActionListener(ContentActionListener listener) {
        contentActionListener = listener;
    }

    public void setItemTouchListener(ItemTouchListener listener) {
        this.itemTouchListener = listener;
    }

    /**
     * Each type only touches the views its layout holds; the holder's other fields are null for
     * that layout.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.nameTitleView.setText((String) items.get(position));
        } else if (getItemViewType(position) == 2) {
            BookData data = (BookData) items.get(position);
            holder.nameText.setText(data.note);
            // Counts books recursively, so a folder holding another folder shows the total of
            // both.
            int count = countItems(data.items);
            holder.folderCountText.setText(String.format(context.getString(R.string.dw), count));
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
        } else {
            BookInfo bookInfo = (BookInfo) items.get(position);

            holder.nameText.setText(bookInfo.getBookName());
            holder.tsText.setText(bookInfo.getModifiedDate());
            String sizeStr;
            // Below 1024 bytes the raw count is shown; otherwise the size becomes KB, and MB only
            // when strictly over 1024 KB. For example 1536 bytes gives "1.50 KB", 3145728 bytes
            // gives "3.00 MB", and exactly 1048576 bytes stays "1024.00 KB".
            if (bookInfo.getFileSize() < 1024) {
                sizeStr = bookInfo.getFileSize() + " B";
            } else {
                float sizeFloat = bookInfo.getFileSize() * 1.0f / 1024;
                String unit;
                if (sizeFloat > 1024) {
                    sizeFloat = sizeFloat / 1024;
                    unit = " MB";
                } else {
                    unit = " KB";
                }
                sizeStr = new BigDecimal(sizeFloat).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString() + unit;
            }
            holder.sizeText.setText(sizeStr);

            //1.最后一项不显示divider
            if (position == this.getItemCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                //2.后一项为标题项时不显示divider
                if (getItemViewType(position + 1) == 0) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }

            if(context instanceof SearchTxtActivity){
                String path = bookInfo.getFilePath();
                // Keeps everything up to and including the last slash, so "/sdcard/books/a.txt"
                // shows "/sdcard/books/"; a path without a slash gives an empty string.
                String subPath = path.substring(0, path.lastIndexOf("/")+1);
                holder.pathText.setText(subPath);
            } else {
                holder.pathText.setVisibility(View.GONE);
            }

            // In normal mode the add and open buttons carry the position for onClick; in batch
            // mode the checkbox carries it instead.
            if (mode == 0) {
                holder.checkBox.setVisibility(View.GONE);
                holder.removeButton.setTag(position);
                holder.openButton.setTag(position);
                holder.removeButton.setOnClickListener(this);
                holder.openButton.setOnClickListener(this);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The tag is set before setChecked, so any listener left from an earlier bind sees
                // the new position; because the checked state mirrors selectedPositions, that
                // callback changes nothing.
                holder.checkBox.setTag(position);
                if (selectedPositions.contains(position)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                holder.checkBox.setOnCheckedChangeListener(this);
            }
            holder.itemView.setTag(position);
            holder.itemView.setOnLongClickListener(this);
            // Book rows get long-click and touch handlers only; folder rows get a plain click
            // handler above.
            holder.itemView.setOnTouchListener(this);
        }
    }

    /**
     * All views are looked up for every layout; findViewById returns null for ids the inflated
     * layout does not contain.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView folderCountText;

        TextView nameText;
        TextView tsText;
        TextView sizeText;

        TextView pathText;

        TextView removeButton;
        TextView openButton;

        CheckBox checkBox;

        TextView dividerView;
        TextView nameTitleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameTitleView = (TextView) itemView.findViewById(R.id.fd);
            nameText = (TextView) itemView.findViewById(R.id.bf);
            sizeText = (TextView) itemView.findViewById(R.id.fe);
            tsText = (TextView) itemView.findViewById(R.id.ff);
            dividerView = (TextView) itemView.findViewById(R.id.er);
            pathText =  (TextView) itemView.findViewById(R.id.fg);

            removeButton = (TextView) itemView.findViewById(R.id.fi);
            checkBox = (CheckBox) itemView.findViewById(R.id.bu);
            openButton = (TextView) itemView.findViewById(R.id.fh);
            folderCountText = (TextView) itemView.findViewById(R.id.eq);
        }
    }

    public void setItems(List<Object> items) {
        // Only swaps the list reference; the caller must notify the adapter to redraw.
        this.items = items;
    }

    public List<Object> getItems() {
        return this.items;
    }

    public List<Integer> getSelected() {
        return selectedPositions;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns to normal mode only when no book rows remain and a mode listener is set; otherwise
     * the mode is left as is.
     */
    public void cancelMode() {
        boolean hasBooks = false;
        for (Object object : items) {
            if (object instanceof BookInfo) {
                hasBooks = true;
                break;
            }
        }
        if (!hasBooks) {
            if (modeListener != null) {
                mode = 0;
                modeListener.onModeChanged(mode);
            }
        }
    }

    public void selectAll() {
        selectedPositions.clear();
        for (int i = 0; i < items.size(); i++) {
            // Only book rows are selectable, so titles and folders are skipped.
            if (items.get(i) instanceof BookInfo) {
                selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        this.selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void updateSelectedBooks() {
        if (batchRunning) {
            UiUtil.showToast(context, R.string.bt, Toast.LENGTH_SHORT);
        } else {
            long start = System.currentTimeMillis();
            batchRunning = true;

            // Sorting ascending is what makes the offset trick below work: each removal shifts
            // every later row down by the number of rows removed.
            Collections.sort(selectedPositions);
            List<BookInfo> bookInfoList = new ArrayList<>();

            for (Integer i : selectedPositions) {
                int index = i;
                if (items.get(index) instanceof String) {
                    continue;
                }
                // Reads the preview text, charset and character count for each selected book
                // before the single bulk insert.
                if (items.get(index) instanceof BookInfo) {
                    BookInfo bookInfo = (BookInfo) items.get(index);
                    String[] preview = FileUtil.readPreview(bookInfo.getFilePath());
                    bookInfo.setSummary(preview[0]);
                    bookInfo.setCharset(preview[1]);
                    bookInfo.setWordCount(String.valueOf(ChapterSplitter.countChars(bookInfo)));
                    bookInfoList.add(bookInfo);
                }
            }
            // Rows are removed from the list only when the insert succeeds; on failure the list is
            // left as is but the selection is still cleared.
            if (BookRepository.insertBooks(bookInfoList, resolver)) {

                int offset = 0;
                for (Integer i : selectedPositions) {
                    // For example, with [title, b1, b2, b3] and selection [1, 3], removing b1
                    // returns 1, so the second pass looks at 3 - 1 = 2, where b3 now sits.
                    Integer index = i - offset;

                    if (items.get(index) instanceof String) {
                        continue;
                    }
                    if (items.get(index) instanceof BookInfo) {
                        int count = removeItem(index);
                        if (!hasChanged) {
                            hasChanged = count != -1;
                        }
                        if (count != -1) {
                            offset = offset + count;
                        }
                    }
                }
                UiUtil.showToast(context, R.string.br, Toast.LENGTH_LONG);
            }

            Logger.logDebug("DEV", selectedPositions.size() + "books cost time:" + (System.currentTimeMillis() - start));
            batchRunning = false;
            selectedPositions.clear();
        }
    }

    public void deleteSelected() {
        // Same ascending order and offset bookkeeping as updateSelectedBooks, so later selected
        // positions stay correct after earlier rows, and sometimes their titles, are removed.
        Collections.sort(selectedPositions);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int offset = 0;
        for (Integer i : selectedPositions) {
            Integer index = i - offset;

            if (items.get(index) instanceof String) {
                continue;
            }
            if (items.get(index) instanceof BookInfo) {
                BookInfo bookInfo = (BookInfo) items.get(index);
                ContentProviderOperation operation = ContentProviderOperation.newDelete(TxtReaderContentProvider.AllBookListUri.CONTENT_URI)
                        .withSelection("book_path = ?",
                                new String[]{bookInfo.getFilePath()}).build();
                operations.add(operation);
                // Pending deletes are sent in chunks of 400 and the list cleared; whatever is left
                // after the loop goes in the final applyBatch call below.
                if (operations.size() >= 400) {
                    try {
                        resolver.applyBatch("com.example.txtreader", operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    operations.clear();
                }
                int count = removeItem(index);
                if (!hasChanged) {
                    hasChanged = count != 0;
                }
                offset = offset + count;

                //删除文件
                File file = new File(bookInfo.getFilePath());
                file.delete();
            }
        }

        try {
            resolver.applyBatch("com.example.txtreader", operations);
            // The toast only appears if the final batch call does not throw.
            UiUtil.showToast(context, R.string.bd, Toast.LENGTH_LONG);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        selectedPositions.clear();
    }

    /**
     * Descends into nested BookData folders and counts every other entry as one.
     */
    private int countItems(List<Object> books) {
        int count = 0;
        for (Object object : books) {
            if (object instanceof BookData) {
                count = count + countItems(((BookData) object).items);
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * 从列表中移除对应项，必要时连同其上方的标题项一起移除，返回移除的项数
     */
    private int removeItem(int pos) {

        int count = 0;
        boolean skipRemoveTitle = false;
        //仅在SearchTxtActivity中处理前后均为标题项的情况
        try {
            // The cast throws for any other context, which turns off the "title on both sides"
            // case below.
            SearchTxtActivity activity = (SearchTxtActivity) context;
        } catch (Exception exp) {
            skipRemoveTitle = true;
        }

        //前一项为标题，且后一项也为标题或当前为最后一项时，连同标题项一起移除
        if (pos != 0 && ((!skipRemoveTitle && pos != getItemCount() - 1
                && items.get(pos - 1) instanceof String && items.get(pos + 1) instanceof String)
        || (pos==getItemCount()-1 && items.get(pos-1) instanceof String))) {
            if (contentActionListener != null) {
                // Called before removal so the title text is still at pos - 1.
                contentActionListener.onFolderRemoved((String) items.get(pos - 1));
            }
            // The higher index is removed first so pos - 1 still points at the title.
            items.remove(pos);
            items.remove(pos - 1);
            //移除后只剩一个标题项时清空列表
            if(items.size()==1 && items.get(0) instanceof String){
                items.clear();
            }
            count = 2;
        } else {
            items.remove(pos);
            if(items.size()==1 && items.get(0) instanceof String){
                items.clear();
            }
            if (contentActionListener != null) {
                // The listener is told the position of the single removed row; its boolean result
                // is not used here.
                contentActionListener.onItemRemoved(pos);
            }
            count = 1;
        }
        return count;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int pos = (Integer) buttonView.getTag();
        if (isChecked) {
            if (!this.selectedPositions.contains(pos)) {
                this.selectedPositions.add(pos);
            }
        } else {
            if (this.selectedPositions.contains(pos)) {
                // Cast to Integer so List.remove removes by value rather than by index.
                this.selectedPositions.remove((Integer) pos);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        // Guards positions past the end; the tag may be stale if the list shrank without
        // a refresh.
        if (pos >= getItemCount()) {
            return;
        }
        if (items.get(pos) instanceof BookInfo) {
            BookInfo bookInfo = (BookInfo) items.get(pos);
            // The remove button adds the book to the shelf and takes it off this list; removeBook
            // returns 1 or 2 rows removed.
            if (v.getId() == R.id.fi) {
                int offset = removeBook(bookInfo, pos);
                notifyDataSetChanged();
                if (offset > 0) {
                    // When removeBook found the file missing it has already shown a toast, so the
                    // success toast is skipped once and the flag reset.
                    if (!skipToast) {
                        Toast.makeText(context, R.string.br, Toast.LENGTH_LONG).show();
                    } else {
                        skipToast = false;
                    }
                    if (contentActionListener != null && items.size()==0) {
                        contentActionListener.onEmpty();
                    }
                }
            } else if (v.getId() == R.id.fh) {

                File file = new File(bookInfo.getFilePath());

                // A missing file has its shelf record deleted and its row removed without opening
                // anything.
                if (!file.exists()) {
                    String missingFormat = context.getResources().getString(R.string.cf);
                    Toast.makeText(context, String.format(missingFormat, bookInfo.getBookName()),
                            Toast.LENGTH_LONG).show();
                    resolver.delete(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                            "book_path = ?",
                            new String[]{bookInfo.getFilePath()});

                    removeItem(pos);
                    notifyDataSetChanged();
                    if (!hasChanged) {
                        hasChanged = true;
                    }
                } else {
                    // The row leaves the list before the reader starts, so returning here does not
                    // show the opened book again.
                    removeItem(pos);
                    notifyDataSetChanged();
                    if (!hasChanged) {
                        hasChanged = true;
                    }
                    Intent intent = new Intent(context, ReadActivity.class);

                    intent.putExtra("txt_info", bookInfo);
                    // NEW_TASK lets the activity start from a context that may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (contentActionListener != null && items.size()==0) {
                        contentActionListener.onEmpty();
                    }
                }
            }
        } else if (items.get(pos) instanceof BookData) {
            // Folder rows are handed to the outside click listener with their position and
            // BookData.
            if (itemClickListener != null) {
                itemClickListener.onClick(v, pos, items.get(pos));
            }
        }
    }

    //书籍未保存过时写入数据库，然后从列表中移除；文件不存在时只删除其记录，不加入书架
    private int removeBook(BookInfo bookInfo, int pos) {
        File file = new File(bookInfo.getFilePath());
        // The missing-file branch sets skipToast so onClick shows only this warning.
        if (!file.exists()) {
            String missingFormat = context.getResources().getString(R.string.cf);
            Toast.makeText(context, String.format(missingFormat, bookInfo.getBookName()), Toast.LENGTH_LONG).show();
            resolver.delete(TxtReaderContentProvider.AllBookListUri.CONTENT_URI,
                    "book_path = ?",
                    new String[]{bookInfo.getFilePath()});

            skipToast = true;
        } else if (!BookRepository.bookExists(bookInfo.getFilePath(), resolver)) {
            String[] result = FileUtil.readPreview(bookInfo.getFilePath());
            bookInfo.setSummary(result[0]);
            bookInfo.setCharset(result[1]);
            BookRepository.saveBook(bookInfo, resolver);
        } else {
            Toast.makeText(context, R.string.a0, Toast.LENGTH_LONG).show();
        }
        if (!hasChanged) {
            hasChanged = true;
        }

        return removeItem(pos);
    }

    @Override
    public boolean onLongClick(View v) {
        int pos = (int) v.getTag();
        // Entering batch mode preselects the pressed book; leaving it drops the whole selection.
        if (mode == 0) {
            mode = 1;
            if (selectedPositions == null) {
                selectedPositions = new ArrayList<>();
            } else {
                selectedPositions.clear();
            }
            selectedPositions.add(pos);
        } else {
            mode = 0;
            selectedPositions.clear();
        }
        if (modeListener != null) {
            modeListener.onModeChanged(mode);
        }
        // A full refresh is needed because every row switches between buttons and checkboxes.
        notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (itemTouchListener != null) {
            itemTouchListener.onItemTouch(v, event);
        }
        // Returning false leaves the event unconsumed, so the view still detects long clicks after
        // the touch listener has seen it.
        return false;
    }
}
