package com.example.txtreader.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Vendor notch heights in px, for devices where the platform reports no cutout.
 */
public class NotchUtil {

    public static int getNotchHeight(Context context) {
        if (BrandUtil.isXiaomi()) {
            int resId = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (resId > 0) {
                return context.getResources().getDimensionPixelSize(resId);
            }
        }
        return 0;
    }

    public static int getVivoNotchHeight(Context context) {
        try {
            Class<?> featureClass = Class.forName("android.util.FtFeature");
            Method method = featureClass.getMethod("isFeatureSupport", int.class);
            if ((Boolean) method.invoke(null, 0x20)) {
                return DisplayUtil.dpToPx(context, 27);
            }
        } catch (Throwable e) {
            // Not a Vivo device, or the feature class is not available.
        }
        return 0;
    }
}
