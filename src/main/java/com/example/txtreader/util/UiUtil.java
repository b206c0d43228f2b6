package com.example.txtreader.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UiUtil {
    /** Translucent colour painted over selected text. */
    public static final int HIGHLIGHT_COLOR = 0x5533B5E5;

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Shows a toast on the main thread, so it may be called from a worker thread.
     */
    public static void showToast(final Context context, final int resId, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, duration).show();
            }
        });
    }
}
