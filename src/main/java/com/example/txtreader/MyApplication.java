/*
 * Installs the CustomActivityOnCrash handler at start, with the launcher icon as its error image.
 * It also opens the reader_settings preferences, which FileSelectActivity reads its length filter
 * from, and exposes them through a static instance.
 */
package com.example.txtreader;

import android.app.Application;
import android.content.SharedPreferences;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

public class MyApplication extends Application{
    private static MyApplication instance;
    private SharedPreferences preferences;
    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance(){
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CustomActivityOnCrash.install(this);
        CustomActivityOnCrash.setDefaultErrorActivityDrawable(R.mipmap.ic_launcher);
        preferences = getSharedPreferences("reader_settings",MODE_PRIVATE);
        instance = this;
    }

}
