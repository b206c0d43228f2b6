package com.example.txtreader.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class FileUtil {
    private static final int PREVIEW_LENGTH = 100;

    /**
     * Returns {the first non-blank line of the book, trimmed and cut to 100 characters, or "" when
     * there is none; the book's charset}.
     */
    public static String[] readPreview(String path) {
        String charset = ChapterSplitter.detectEncoding(new File(path));
        String summary = "";
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(path), charset);
            char[] buf = new char[4096];
            int count = reader.read(buf);
            if (count > 0) {
                for (String line : new String(buf, 0, count).split("\n")) {
                    // Besides ASCII white space, the full-width indent and a BOM are removed.
                    line = line.replaceAll("^[\\s\\u3000\\u00A0\\uFEFF]+|[\\s\\u3000\\u00A0]+$", "");
                    if (line.length() > 0) {
                        summary = line.length() > PREVIEW_LENGTH ? line.substring(0, PREVIEW_LENGTH) : line;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new String[]{summary, charset};
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyStream(new FileInputStream(src), dst);
    }

    /** Writes all of in to dst, and closes in. */
    public static void copyStream(InputStream in, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int count;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * File path of a "file" or "content" Uri; null for other schemes or when none is found.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            String path = null;
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                // a provider may have no such column (a FileProvider answers only name and size)
                if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            return path;
        }
        return null;
    }
}
