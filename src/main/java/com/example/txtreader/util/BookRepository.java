/*
 * Stores books and their bookmarks in the bookList table through the content provider, and flags
 * the matching allBookList row as opened. insertBooks and saveBook share the column mapping of
 * toValues; insertBooks builds one batch that the provider runs in a single transaction, checking
 * bookExists for each book before the batch is applied. Bookmarks live as one delimited string in
 * book_marks, written by saveBookMarkList and split back by loadBookMarkList, so both rely on the
 * same two separators.
 */
package com.example.txtreader.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.example.txtreader.model.BookInfo;
import com.example.txtreader.model.TxtReaderContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes books and bookmarks to the shelf (table bookList).
 */
public class BookRepository {
    /**
     * Both separators go through String.split as regular expressions; neither contains a regex
     * metacharacter, so they match literally.
     */
    private static final String MARK_FIELD_SEPARATOR = "%%%%%%";
    private static final String MARK_SEPARATOR = "~~~~~~";

    /**
     * book_place1 holds the charset and book_place2 the word count; last_read_time is stamped with
     * the time of each call.
     */
    private static ContentValues toValues(BookInfo book) {
        ContentValues values = new ContentValues();
        values.put("book_name", book.getBookName());
        values.put("book_path", book.getFilePath());
        values.put("book_length", book.getFileSize());
        values.put("book_summary", book.getSummary());
        values.put("book_place1", book.getCharset());
        values.put("book_place2", book.getWordCount());
        values.put("book_progress", book.getReadProgress());
        values.put("book_buf_begin", book.startOffset);
        values.put("last_read_time", System.currentTimeMillis());
        return values;
    }

    /**
     * Shared by both save paths; only if_opened is written, so the update touches no other
     * allBookList column.
     */
    private static ContentValues openedValues() {
        ContentValues values = new ContentValues();
        values.put("if_opened", 1);
        return values;
    }

    /**
     * Puts every book on the shelf in one batch and marks it as opened in allBookList. A book
     * already on the shelf is only marked as opened, so no second row is added for it.
     */
    public static boolean insertBooks(List<BookInfo> books, ContentResolver resolver) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (BookInfo book : books) {
            if (!bookExists(book.getFilePath(), resolver)) {
                operations.add(ContentProviderOperation
                        .newInsert(TxtReaderContentProvider.BookListUri.CONTENT_URI)
                        .withValues(toValues(book)).build());
            }
            // Added for every book, new or not; if no allBookList row has that path the update
            // changes no row, and since no expected count is set the batch still succeeds.
            operations.add(ContentProviderOperation
                    .newUpdate(TxtReaderContentProvider.AllBookListUri.CONTENT_URI)
                    .withValues(openedValues())
                    .withSelection("book_path = ?", new String[]{book.getFilePath()}).build());
        }
        // Any exception from the batch rolls back all of it in the provider and is reported only
        // as false.
        try {
            resolver.applyBatch("com.example.txtreader", operations);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts one book on the shelf and marks it as opened in allBookList.
     */
    public static void saveBook(BookInfo book, ContentResolver resolver) {
        resolver.insert(TxtReaderContentProvider.BookListUri.CONTENT_URI, toValues(book));
        resolver.update(TxtReaderContentProvider.AllBookListUri.CONTENT_URI, openedValues(),
                "book_path = ?", new String[]{book.getFilePath()});
    }

    /**
     * True when at least one bookList row has exactly this path; a null cursor counts as absent.
     */
    public static boolean bookExists(String path, ContentResolver resolver) {
        Cursor cursor = resolver.query(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                new String[]{"book_path"}, "book_path = ?", new String[]{path}, null);
        if (cursor == null) {
            return false;
        }
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Writes the bookmarks of a shelf book as "text%%%%%%offset" entries joined by "~~~~~~".
     * Only an existing bookList row is updated.
     */
    public static void saveBookMarkList(Context context, String path, List<String[]> bookmarks) {
        // Example: {"Ch1","120"} and {"Ch2","4096"} become Ch1%%%%%%120~~~~~~Ch2%%%%%%4096, and an
        // empty list writes an empty string. Each array needs at least two elements; extra ones
        // are ignored.
        StringBuilder text = new StringBuilder();
        for (String[] mark : bookmarks) {
            if (text.length() > 0) {
                text.append(MARK_SEPARATOR);
            }
            text.append(mark[0]).append(MARK_FIELD_SEPARATOR).append(mark[1]);
        }
        ContentValues values = new ContentValues();
        values.put("book_marks", text.toString());
        context.getContentResolver().update(TxtReaderContentProvider.BookListUri.CONTENT_URI, values,
                "book_path = ?", new String[]{path});
    }

    /**
     * Reads the bookmarks written by saveBookMarkList back into {text, offset} arrays.
     */
    public static List<String[]> loadBookMarkList(Context context, String path) {
        List<String[]> bookmarks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TxtReaderContentProvider.BookListUri.CONTENT_URI,
                new String[]{"book_marks"}, "book_path = ?", new String[]{path}, null);
        if (cursor == null) {
            return bookmarks;
        }
        String text = null;
        // Only the first matching row is read; a null or empty book_marks value returns the empty
        // list.
        if (cursor.moveToFirst()) {
            text = cursor.getString(0);
        }
        cursor.close();
        if (TextUtils.isEmpty(text)) {
            return bookmarks;
        }
        for (String entry : text.split(MARK_SEPARATOR)) {
            String[] mark = entry.split(MARK_FIELD_SEPARATOR);
            // An entry with no field separator or with more than one, such as text that itself
            // contains %%%%%% or an empty offset (split drops trailing empty parts), gives another
            // length and is dropped.
            if (mark.length == 2) {
                bookmarks.add(mark);
            }
        }
        return bookmarks;
    }
}
