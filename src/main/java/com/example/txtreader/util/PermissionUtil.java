package com.example.txtreader.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionUtil {

    /**
     * Returns true when every permission is already granted. Otherwise shows the rationale when
     * the system asks for one, requests the permissions and returns false; the result arrives in
     * onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermission(Activity activity, String[] perms, int rationaleRes,
            int requestCode) {
        boolean granted = true;
        boolean showRationale = false;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    showRationale = true;
                }
            }
        }
        if (granted) {
            return true;
        }
        if (showRationale) {
            Toast.makeText(activity, rationaleRes, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
        return false;
    }
}
