/*
 * Lists the paths of mounted storage volumes on the device. getStoragePaths first asks
 * StorageManager for its volume paths through reflection and, if that call fails, falls back to
 * listMountedStorage, which runs the mount command and filters its output.
 * isExternalStorageMounted separately reports whether primary external storage is mounted.
 */
package com.example.txtreader.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * @Title： 外部存储器
 * Package com.example.txtreader.util
 */
public class StorageUtils {

	/**
	 * check external storage is mounted
	 */
	public static boolean isExternalStorageMounted() {

		String state = Environment.getExternalStorageState();

		return TextUtils.equals(state, Environment.MEDIA_MOUNTED);
	}
	/**
	 * get all storage volume paths on device
	 *
	 * @return storage volume paths
	 */
	public static String[] getStoragePaths(Context mContext) {
		StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		String[] paths = null;
		try {
			// getVolumePaths is looked up by reflection; any failure, including a missing method,
			// drops to the mount-output fallback.
			Method getVolumePathsMethod = sm.getClass().getMethod("getVolumePaths");
			paths = (String[]) getVolumePathsMethod.invoke(sm);
		} catch (Exception e) {
			e.printStackTrace();

			// parser shell cmd output
			List<String> results = listMountedStorage();
			paths = new String[results.size()];
			for (int i = 0; i < results.size(); i++) {
				paths[i] = results.get(i);
			}
		}
		return paths;
	}

	private static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	private static List<String> listMountedStorage() {
		List<String> results = new ArrayList<>();
		String primaryPath = getExternalStoragePath();

		try {
			Process p = Runtime.getRuntime().exec("mount");
			InputStream is = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				// A line is dropped if it contains any of these words anywhere in it, not just in
				// the mount point.
				if (line.contains("secure")) continue;
				if (line.contains("asec")) continue;
				if (line.contains("media")) continue;
				if (line.contains("system")) continue;
				if (line.contains("cache")) continue;
				if (line.contains("sys")) continue;
				if (line.contains("data")) continue;
				if (line.contains("tmpfs")) continue;
				if (line.contains("shell")) continue;
				if (line.contains("root")) continue;
				if (line.contains("acct")) continue;
				if (line.contains("proc")) continue;
				if (line.contains("misc")) continue;
				if (line.contains("obb")) continue;


				// Of the remaining lines, only those mentioning fat, fuse or ntfs are kept. The
				// second space-separated field is taken as the mount point and kept only if it
				// contains sd and is not yet listed, so /dev/x /storage/sdcard1 vfat rw gives
				// /storage/sdcard1.
				if (line.contains("fat")
						|| line.contains("fuse")
						|| line.contains("ntfs")) {
					String column[] = line.split(" ");
					if (column != null && column.length > 1) {
						String mountPoint = column[1];
						if (mountPoint != null
								&& !results.contains(mountPoint)) {
							if(mountPoint.contains("sd")) {
								results.add(column[1]);
							}
						}
					}

				}
			}
			br.close();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The primary external storage path is added last when absent, so even a failed mount read
		// returns at least one path.
		if (!results.contains(primaryPath)) results.add(primaryPath);

		return results;
	}


}
