/*
 * Colors the status bar and switches its icons between dark and light to match. On Lollipop and
 * later, the window is set to draw behind the status bar and its color is set directly. On KitKat,
 * a plain view of status bar height is added to the end of the content view, or recolored there.
 * Icon tone follows the luminance of the chosen color, using the platform flag on M and later and,
 * below that, vendor-specific window fields found by reflection. White is treated as a request for
 * a transparent bar.
 */
package com.example.txtreader.ui;

import android.graphics.Color;

public class StatusBarUtil {

    /**
     * Looks up the platform's status_bar_height dimen by name and returns 0 when that resource is
     * absent.
     */
    private static int getStatusBarHeight(android.content.Context context) {
        int result = 0;
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = context.getResources().getDimensionPixelSize(resId);
        }
        return result;
    }

    public static void setStatusBarColor(android.app.Activity activity) {
        // Because white maps to transparent in the two-argument version, this overload gives a
        // transparent bar.
        setStatusBarColor(activity, Color.WHITE);
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(android.app.Activity activity, int statusBarColor) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.view.Window window = activity.getWindow();
            // The translucent flags are cleared because setStatusBarColor has no effect while
            // translucent status is set, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the
            // window to paint the bar at all; the layout flags let content extend under the status
            // and navigation bars.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color;
            // White skips the icon-tone update, so the icons keep whatever tone was set before.
            if (statusBarColor == Color.WHITE) {
                color = Color.TRANSPARENT;
            } else {
                setLightStatusBarForColor(activity, statusBarColor);
                color = statusBarColor;
            }
            activity.getWindow().setStatusBarColor(color);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.view.ViewGroup contentView = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
            int color;
            if (statusBarColor == Color.WHITE) {
                color = Color.TRANSPARENT;
            } else {
                color = statusBarColor;
            }
            android.view.View statusBarCustomView = contentView.getChildAt(contentView.getChildCount() - 1);
            // If a view of exactly the status bar height is already the last child, it is taken to
            // be the view added earlier and is recolored, so repeated calls do not stack new
            // views.
            if (statusBarCustomView != null && statusBarCustomView.getMeasuredHeight() == getStatusBarHeight(activity)) {
                statusBarCustomView.setBackgroundColor(color);
                return;
            }
            statusBarCustomView = new android.view.View(activity);
            android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
            statusBarCustomView.setBackgroundColor(color);
            contentView.addView(statusBarCustomView, params);
        }
    }

    /**
     * A true dark sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark icons for a light bar.
     * The current visibility bits are read first so only that one flag changes. Below M it falls
     * back to two vendor-specific methods, and on other devices it does nothing.
     */
    public static void setLightStatusBar(android.app.Activity activity, boolean dark) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int vis = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (dark) {
                activity.getWindow().getDecorView().setSystemUiVisibility(vis | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(vis & ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else if (com.example.txtreader.util.BrandUtil.isMeizu()) {
            setMeizuStatusBarDarkIcon(activity.getWindow(), dark);
        } else if (com.example.txtreader.util.BrandUtil.isXiaomi()) {
            setMiuiStatusBarDarkMode(activity, dark);
        }


    }

    /**
     * Uses relative luminance from 0 to 1: white gives 1.0 and counts as light, while mid grey
     * 0x808080 gives about 0.22 and does not.
     */
    public static boolean isLightColor(int color) {
        return android.support.v4.graphics.ColorUtils.calculateLuminance(color) >= 0.5f;
    }

    /**
     * Reads a static flag bit and a per-window flags field by reflection, sets or clears the bit,
     * then writes the attributes back with setAttributes, which is what applies the change. A null
     * window, or any reflection failure such as a missing field, returns false.
     */
    public static boolean setMeizuStatusBarDarkIcon(android.view.Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                android.view.WindowManager.LayoutParams lp = window.getAttributes();
                java.lang.reflect.Field darkFlag = android.view.WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                java.lang.reflect.Field meizuFlags = android.view.WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static void setLightStatusBarForColor(android.app.Activity activity, int statusBarColor) {
        setLightStatusBar(activity, isLightColor(statusBarColor));
    }

    /**
     * Loads a class and a flag by name and calls the window's setExtraFlags(value, mask): passing
     * the flag as both arguments sets the bit, and passing 0 with the flag as mask clears it. Any
     * failure here returns false at once and skips the block below.
     */
    public static boolean setMiuiStatusBarDarkMode(android.app.Activity activity, boolean darkmode) {
        boolean result = false;
        android.view.Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                java.lang.reflect.Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                java.lang.reflect.Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkmode) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception ignored) {
                return false;
            }
            // On M and later, the decor visibility is replaced outright rather than merged: dark
            // sets the light-status-bar and fullscreen-layout flags, and otherwise every flag is
            // cleared; a failure here still leaves the result true.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    //小米状态栏字体颜色的文字颜色设置
                    if (darkmode) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

}
