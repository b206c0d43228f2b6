package com.example.txtreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class DayNightUtil {

    /**
     * A manual switch (time_mode: 1 = day, 2 = night) holds for the day of the month it was made
     * on; otherwise night runs from 22:00 to 06:00.
     */
    public static boolean isNightMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        if (prefs.getInt("last_time_mode_change_date", -1) == now.get(Calendar.DAY_OF_MONTH)) {
            return prefs.getInt("time_mode", 1) == 2;
        }
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return hour >= 22 || hour < 6;
    }
}
