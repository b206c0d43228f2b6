/*
 * Points storage at a folder, registers it as a matching primary volume and grants both storage
 * permissions, all before the launcher activity is built. After a fixed wait and a drained main
 * looper, it prints each book_path in the allBookList table and renders the window at 720 × 1280
 * into the PNG.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the application class, then the manifest's launcher activity)
 * with external storage at the folder -Dtxt.dir names and storage permission granted, lets its
 * start-up scan finish, and saves a picture of the screen to -Dpng (default target/screen.png).
 * It is the README's start command, not a test: surefire leaves it out unless -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // txt.dir defaults to the working directory.
        File storage = new File(System.getProperty("txt.dir", ".")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Registers the same folder as the primary mounted volume, for code that asks
        // StorageManager rather than Environment.
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder("primary", storage, "sdcard",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Takes the launcher from the manifest rather than naming a class, so the run starts
        // whichever activity the package declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // windowFocusChanged(true) gives the shown window focus as a device would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().windowFocusChanged(true).get();
        // the start-up scan runs on its own thread
        Thread.sleep(2000);
        // Runs any work posted to the main looper during the wait.
        ShadowLooper.idleMainLooper();

        // Lists every path the scan recorded, one line each.
        Cursor found = activity.getContentResolver().query(
                Uri.parse("content://com.example.txtreader/allBookList"), new String[]{"book_path"}, null, null, null);
        while (found.moveToNext()) {
            System.out.println("found book: " + found.getString(0));
        }
        found.close();

        View screen = activity.getWindow().getDecorView();
        // 720 × 1280 px is 360 × 640 dp at xhdpi's factor of 2, matching the @Config qualifiers;
        // the view is measured and laid out by hand before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        // Creates any missing parent folders, target by default.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the format ignores the quality of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved to " + png);
    }
}
