/*
 * Exposes two SQLite tables, the bookshelf and the index of found text files, through a content
 * provider whose Uris each name one table. Every CRUD call maps its Uri to a table name with
 * getTable and passes selection, projection and values straight to SQLiteDatabase, so callers
 * write raw column names and where clauses. One DatabaseHelper, made in onCreate, owns the
 * database, and applyBatch wraps the inherited per-operation dispatch in one transaction on that
 * same connection.
 */
package com.example.txtreader.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Provider for the two tables of the "TXTReader" database: bookList (the shelf) and allBookList
 * (every .txt found on storage).
 */
public class TxtReaderContentProvider extends ContentProvider {
    /**
     * Both content Uris are built from this value, and BookRepository passes the same literal to
     * applyBatch, so the two must stay equal.
     */
    private static final String AUTHORITY = "com.example.txtreader";

    private static final String TABLE_BOOK_LIST = "bookList";
    private static final String TABLE_ALL_BOOK_LIST = "allBookList";

    /**
     * Match codes returned by uriMatcher; any other Uri yields NO_MATCH (-1).
     */
    private static final int BOOK_LIST = 1;
    private static final int ALL_BOOK_LIST = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the bare table paths are registered, so a Uri with an id appended, like the one
        // insert returns, falls to the default branch of getTable.
        uriMatcher.addURI(AUTHORITY, TABLE_BOOK_LIST, BOOK_LIST);
        uriMatcher.addURI(AUTHORITY, TABLE_ALL_BOOK_LIST, ALL_BOOK_LIST);
    }

    public static final class BookListUri {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BOOK_LIST);
    }

    public static final class AllBookListUri {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ALL_BOOK_LIST);
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "TXTReader";
        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet; in allBookList, if_opened starts at
         * 0 and BookRepository sets it to 1 when a book goes on the shelf.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The backup restore reads bookList by column index, so this order must not change.
            db.execSQL("CREATE TABLE " + TABLE_BOOK_LIST + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "book_name TEXT, "
                    + "book_path TEXT, "
                    + "book_length INTEGER, "
                    + "book_summary TEXT, "
                    + "book_chapters TEXT, "
                    + "current_chapter_title TEXT, "
                    + "book_progress REAL DEFAULT 0, "
                    + "last_read_time INTEGER, "
                    + "book_buf_begin INTEGER DEFAULT 0, "
                    + "book_buf_end INTEGER DEFAULT 0, "
                    + "book_marks TEXT, "
                    + "book_search_history TEXT, "
                    + "book_place1 TEXT, "
                    + "book_place2 TEXT, "
                    + "book_place3 TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_ALL_BOOK_LIST + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "book_path TEXT, "
                    + "book_name TEXT, "
                    + "book_length INTEGER, "
                    + "book_name_firstletter TEXT, "
                    + "last_modify_time INTEGER, "
                    + "parent_path TEXT, "
                    + "sd_root TEXT, "
                    + "if_opened INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper dbHelper;

    /**
     * The helper opens no file here; the database is created or opened on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Resolves a Uri to its table name; an unmatched Uri throws IllegalArgumentException, which
     * query, insert, update, delete and getType all let propagate.
     */
    private static String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case BOOK_LIST:
                return TABLE_BOOK_LIST;
            case ALL_BOOK_LIST:
                return TABLE_ALL_BOOK_LIST;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // groupBy and having are null; projection, selection and sortOrder pass through unchanged,
        // so a null projection returns every column.
        return db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // For bookList this gives vnd.android.cursor.dir/vnd.com.example.txtreader.bookList.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the returned Uri
        // then ends in -1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(getTable(uri), values, selection, selectionArgs);
    }

    /**
     * Runs the whole batch inside one database transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // getWritableDatabase returns the same connection that the inherited applyBatch later
        // reaches through insert, update and delete, so every operation joins this transaction.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only if no operation threw; otherwise endTransaction rolls back every change
            // the batch made.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
