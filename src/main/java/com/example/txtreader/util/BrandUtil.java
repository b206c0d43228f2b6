/*
 * Tells whether the device's Build.MANUFACTURER or Build.BRAND equals a given name, ignoring case;
 * each public check passes one fixed name.
 */
package com.example.txtreader.util;

import android.os.Build;

public class BrandUtil {

    private static boolean isBrand(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isMeizu() {
        return isBrand("Meizu");
    }

    public static boolean isXiaomi() {
        return isBrand("Xiaomi");
    }
}
